package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

/**
 * One issue of a publication: its date, and the number and sequence the publisher gave it (a
 * day may have several issues, told apart by the sequence). Two issue dates are equal when all
 * three are.
 */
public class IssueDate {
    public Date date;
    /** The publisher's issue number, or null. */
    public String issueNumber;
    /** The issue's place among those of the same day; 0 for the only one. */
    public int sequence;

    /**
     * Sequence stays 0 and issue number null, as for the only issue of that day.
     */
    public IssueDate(Date date) {
        this.date = date;
    }

    /** The issue that a catalog entry shows. */
    public IssueDate(CatalogIssue issue) {
        this.date = issue.issueDate;
        this.issueNumber = issue.issueNumber;
        this.sequence = issue.sequence;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IssueDate)) {
            return false;
        }
        IssueDate other = (IssueDate) o;
        return sequence == other.sequence
                && (date == null ? other.date == null : date.equals(other.date))
                && (issueNumber == null ? other.issueNumber == null : issueNumber.equals(other.issueNumber));
    }

    @Override
    public int hashCode() {
        // Leaves out issueNumber, which holds because equal dates have equal numbers. Don't change
        // a field while the object is a hash key.
        return (date == null ? 0 : date.hashCode()) * 31 + sequence;
    }
}
