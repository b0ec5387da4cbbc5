/*
 * Converts between the two app kinds and their int codes 1 and 2. fromInt maps any code other than
 * 2, such as 0 or 3, to ClientApp.
 */
package com.cyrelor.utils.entities;

public enum UserApplication {
  ClientApp,
  GeekApp;

  public static String toString(UserApplication x) {
    switch (x)
    {
      case GeekApp:
        return "GeekApp";
      default:
      case ClientApp:
        return "ClientApp";
    }
  }

  public static int toInt(UserApplication x) {
    switch (x)
    {
      case GeekApp:
        return 2;
      default:
      case ClientApp:
        return 1;
    }
  }

  public static UserApplication fromInt(int x) {
    switch (x)
    {
      case 2:
        return GeekApp;
      default:
      case 1:
        return ClientApp;
    }
  }
}
