/*
 * Maps request lifecycle states to server int codes and to display strings. fromInteger has no
 * case 10, so 10 and every other unmapped code yield Undefined. toString has no Undefined case and
 * falls through to the literal "Undefined".
 */
package com.cyrelor.utils.entities;

public enum RequestStatus {
  Requested(1),
  Accepted(2),
  Rejected(3),
  Started(4),
  Finished(5),
  Paused(6),
  Closed(7),
  Cancelled(8),
  Missed(9),
  Undefined(10),
  Failed(11),
  OrderTimeout(12),
  Resumed(13),
  /**
   * None uses -1, outside the 1..13 range, so it cannot collide with a real status code.
   */
  None(-1);
  // if you add new values look for "switch" and fix it !!!

  private final int value;

  private RequestStatus(int x) {
    value = x;
  }

  public int getValue() {
    return value;
  }

  /**
   * Example: 4 gives Started, while 0 or 14 gives Undefined.
   */
  public static RequestStatus fromInteger(int x) {
    switch (x) {
      case -1:
        return None;
      case 1:
        return Requested;
      case 2:
        return RequestStatus.Accepted;
      case 3:
        return Rejected;
      case 4:
        return Started;
      case 5:
        return Finished;
      case 6:
        return Paused;
      case 7:
        return Closed;
      case 8:
        return Cancelled;
      case 9:
        return Missed;
      case 11:
        return Failed;
      case 12:
        return OrderTimeout;
      case 13:
        return Resumed;
    }
    return Undefined;
  }

  public static String toString(RequestStatus x) {
    switch (x) {
      case None:
        return "None";
      case Requested:
        return "Requested";
      case Accepted:
        return "Accepted";
      case Rejected:
        return "Rejected";
      case Started:
        return "Started";
      case Finished:
        return "Finished";
      case Paused:
        return "Paused";
      case Closed:
        return "Closed";
      case Cancelled:
        return "Cancelled";
      case Missed:
        return "Missed";
      case Failed:
        return "Failed";
      case OrderTimeout:
        return "OrderTimeout";
      case Resumed:
        return "Resumed";
    }
    return "Undefined";
  }
}
