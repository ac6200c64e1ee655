package com.evsanor.pressreader.android.core;

import java.util.Date;

/**
 * What the back end says of the account a service is used with: whether it may order, its trial
 * credits, its subscription, and the free access it has. OrderRequests.fetchStatus asks for it
 * (get-service-status); LocalResourceChecker keeps the last one of each service.
 */
public class ServiceStatus {
    /**
     * How the account gets issues: 0, through its subscription plan, which must be running
     * (subscribed) for an order; 1, one at a time (a free issue at once, a paid one bought), as
     * the issue order's reply says.
     */
    public int orderStatus;
    /** The issues the account may still take on its trial. */
    public int credits;
    /** The account has a subscription plan. */
    public boolean subscribed;
    /** When the plan or the trial ends; null when it does not. */
    public Date expirationDate;
    /** The address an issue opened without being ordered is read at, or null. */
    public String url;
    /** The account has free access to every issue now (a sponsored zone, a site licence). */
    public boolean active;
    /** The service's issues cost this account nothing. */
    public boolean freeAccess;
    /** How many issues the account may still read for free; 0 when it has no such limit. */
    public int remainingIssues;
    /** The server knows the account and accepts this device for it. */
    public boolean authorized;

    /** The plan or the trial has ended. */
    public boolean isExpired() {
        // With no end date the account never expires. The end date is compared with the device
        // clock, and a date equal to now is not yet expired.
        return expirationDate != null && expirationDate.getTime() < System.currentTimeMillis();
    }
}
