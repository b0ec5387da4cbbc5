/*
 * Readiness states with numeric codes 0 to 2, plus static converters between constants, names and
 * codes.
 */
package com.cyrelor.utils.entities;

public enum GeekReadyState {

    Ready(0),
    NotReady(1),
    NotApproved(2);

    private final int value;

    private GeekReadyState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the constant's name. A null status throws from the switch, and no constant reaches
     * the trailing null return.
     */
    public static String toString(GeekReadyState status) {

        switch (status) {
            case Ready:
                return "Ready";

            case NotReady:
                return "NotReady";

            case NotApproved:
                return "NotApproved";
        }

        return null;
    }

    /**
     * Ready takes the default 0, so the result equals getValue for every constant.
     */
    public static int toInt(GeekReadyState status) {

        int value = 0;

        switch (status) {

            case NotReady:
                value = 1;
                break;
            case NotApproved:
                value = 2;
                break;
        }

        return value;
    }

    /**
     * Any code other than 0, 1 or 2 gives null, so callers must check the result before using it.
     */
    public static GeekReadyState fromInt(int value) {

        switch (value) {

            case 0:
                return Ready;

            case 1:
                return NotReady;

            case 2:
                return NotApproved;
        }

        return null;
    }

}
