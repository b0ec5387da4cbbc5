/*
 * Converts between the two user roles and role codes 3 and 4. fromInt maps any code other than 4,
 * such as 1, to Client.
 */
package com.cyrelor.utils.entities;

public enum UserRole {
  Client,
  Geek;

  public static String toString(UserRole x) {
    switch (x)
    {
      case Geek:
        return "Geek";
      default:
      case Client:
        return "Client";
    }
  }

  public static int toInt(UserRole x) {
    switch (x)
    {
      case Geek:
        return 4;
      default:
      case Client:
        return 3;
    }
  }

  public static UserRole fromInt(int x) {
    switch (x)
    {
      case 4:
        return Geek;
      default:
      case 3:
        return Client;
    }
  }
}
