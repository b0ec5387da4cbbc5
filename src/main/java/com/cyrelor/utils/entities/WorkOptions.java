/*
 * Maps work location choices to int codes 1 to 3 and to display labels, in both directions.
 * fromInteger, fromString and both toString overloads fall back to Remote on unmatched input.
 */
package com.cyrelor.utils.entities;

public enum WorkOptions {
    Remote(1),
    OnSite(2),
    Both(3);

    private final int value;

    private WorkOptions(int value) { this.value = value; }

    public int getValue() { return value; }

    public static WorkOptions fromInteger(int x) {
        switch (x) {
            case 1:
                return Remote;
            case 2:
                return OnSite;
            case 3:
                return Both;
            default:
                return Remote;
        }
    }

    public static WorkOptions fromString(String x) {
        // Matches the exact labels produced by toString, so fromString(toString(x)) round-trips. A
        // null string throws from the switch.
        switch(x) {
            case "Remote":
                return Remote;
            case "On-Site":
                return OnSite;
            case "Both On-Site and Remote":
                return Both;
            default:
                return Remote;
        }
    }

    public static boolean isRemoteWork(int x) {
        // Both counts as remote: 1 and 3 give true, while 2 and unknown codes give false.
        return x == 1 || x == 3;
    }

    public static String toString(int x) {
        switch(x)
        {
            case 1:
                return "Remote";
            case 2:
                return "On-Site";
            case 3:
                return "Both On-Site and Remote";
            default:
                return "Remote";
        }
    }

    public static String toString(WorkOptions x) {
        switch(x)
        {
            case Remote:
                return "Remote";
            case OnSite:
                return "On-Site";
            case Both:
                return "Both On-Site and Remote";
            default:
                return "Remote";
        }
    }
}
