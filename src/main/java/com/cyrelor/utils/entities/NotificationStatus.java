/*
 * Maps notification states to int codes 0 to 4 and to display labels. fromInteger falls back to
 * NotDefined and the static toString falls back to "Undefined" on unmatched input.
 */
package com.cyrelor.utils.entities;

public enum NotificationStatus {
    NotDefined(0),
    Off(1),
    NotClicked(2),
    Clicked(3),
    On(4);

    private final int value;
    private NotificationStatus(int value) { this.value = value; }

    public int getValue() { return value; }

    public static NotificationStatus fromInteger(int x) {
        switch(x) {
            case 0:
                return NotDefined;
            case 1:
                return Off;
            case 2:
                return NotClicked;
            case 3:
                return Clicked;
            case 4:
                return On;
        }
        // Any code outside 0..4, for example -1 or 5, yields NotDefined.
        return NotDefined;
    }

    public static String toString(NotificationStatus x) {
        switch (x)
        {
            case NotDefined:
                return "Undefined";
            case Off:
                return "Off";
            case NotClicked:
                // NotClicked and Clicked are labelled as probable states rather than confirmed
                // ones.
                return "Probably Off";
            case Clicked:
                return "Probably On";
            case On:
                return "On";
        }
        return "Undefined";
    }
}
