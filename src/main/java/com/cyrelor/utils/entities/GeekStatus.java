/*
 * Availability states with numeric codes 0 to 3.
 */
package com.cyrelor.utils.entities;

public enum GeekStatus {
    NonAvailable(0),
    AvailableOnDemand(1),
    AvailableForHiring(2),
    Available(3);

    private final int value;

    private GeekStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Finds the constant by its code. An unknown code falls back to NonAvailable rather than null.
     */
    public static GeekStatus getStatus(int val) {
        for (GeekStatus o : GeekStatus.values()) {
            if (o.getValue() == val) return o;
        }
        return GeekStatus.NonAvailable;
    }
}
