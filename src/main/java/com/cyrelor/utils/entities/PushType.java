/*
 * Maps push notification kinds to their server int codes. The codes skip 6, 9 and 14, and
 * fromInteger returns None for any code it does not map.
 */
package com.cyrelor.utils.entities;

public enum PushType {
  None(0), // 0
  OrderRequestedByUser(1), //1
  OrderAcceptedByGeek(2), //2
  OrderCanceledByUser(3), //3
  GeekStartedOrder(4), //4
  GeekFinishedOrder(5), //5
  /**
   * The value here is 7, not 6, so ordinal and value diverge from this constant on. Persist
   * getValue(), not ordinal().
   */
  OrderCanceledByGeek(7), //7
  GeekNotFoundIn5Min(8), //8
  GeekNotFound(10), //10
  OrderFailed(11), //11
  OrderPaused(12), //12
  OrderRequestTimeoutByGeek(13), //13
  GeekStatusActivated(15), // 15
  ManualServerPush(16); //16

  private final int value;

  private PushType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static PushType fromInteger(int x) {
    switch (x) {
      case 0:
        return None;
      case 1:
        return OrderRequestedByUser;
      case 2:
        return OrderAcceptedByGeek;
      case 3:
        return OrderCanceledByUser;
      case 4:
        return GeekStartedOrder;
      case 5:
        return GeekFinishedOrder;
      case 7:
        return OrderCanceledByGeek;
      case 8:
        return GeekNotFoundIn5Min;
      case 10:
        return GeekNotFound;
      case 11:
        return OrderFailed;
      case 12:
        return OrderPaused;
      case 13:
        return OrderRequestTimeoutByGeek;
      case 15:
        return GeekStatusActivated;
      case 16:
        return ManualServerPush;
    }
    // Reached for gap codes and out-of-range input alike, for example 9 or 42, so None also stands
    // for an unknown code.
    return None;
  }
}
