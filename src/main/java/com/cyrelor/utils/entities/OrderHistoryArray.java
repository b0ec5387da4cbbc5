/*
 * Holds order history entries plus canceled and completed ride counts.
 */
package com.cyrelor.utils.entities;

import java.util.ArrayList;

public class OrderHistoryArray {
    public ArrayList<OrderHistoryItem> Orders;
    public int CanceledRidesCount;
    public int CompletedRidesCount;
}
