/*
 * Stand-in for Google Play services' Google+ entry point (Plus). The Google+ service no longer
 * exists and Play services can't be had here: a client never connects (see GoogleApiClient), so
 * there is no signed-in person and no account name.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        /** The signed-in person: none, as no client connects. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class Account {
        /** The e-mail of the signed-in account: none, as no client connects. */
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }
}
