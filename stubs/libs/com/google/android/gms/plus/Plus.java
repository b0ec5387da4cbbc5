// Stand-in for Google+ sign-in (com.google.android.gms.plus.Plus), which can't be had.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * The Google account the device would sign in is set by whoever runs the app through
 * setSignedInAccount; with none, a client built with Plus.API fails to connect.
 */
public final class Plus {
    public static final Api API = new Api(true);
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    private static Person person;

    private Plus() {
    }

    /** Stand-in control: the signed-in Google account, or null email for none. */
    public static synchronized void setSignedInAccount(String email, String firstName, String lastName) {
        person = email == null ? null : new Person(email, new Person.Name(firstName, lastName));
    }

    private static synchronized Person current() {
        return person;
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            // Ignores the client, connected or not, and reads what setSignedInAccount set; the
            // real call needs a connected client.
            Person p = current();
            return p == null ? null : p.email;
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return current();
        }
    }

    /** The signed-in person's profile; it has no image. */
    public static final class Person {
        private final String email;
        private final Name name;

        Person(String email, Name name) {
            this.email = email;
            this.name = name;
        }

        public boolean hasName() {
            // Always true, even for null names; the real profile reports whether a name is set.
            return true;
        }

        public Name getName() {
            return name;
        }

        public boolean hasImage() {
            return false;
        }

        public Image getImage() {
            return null;
        }

        public static final class Name {
            private final String givenName, familyName;

            Name(String givenName, String familyName) {
                this.givenName = givenName;
                this.familyName = familyName;
            }

            public String getGivenName() {
                return givenName;
            }

            public String getFamilyName() {
                return familyName;
            }
        }

        public interface Image {
            String getUrl();
        }
    }
}
