/*
 * Plain holder for an authentication token and a Twilio token string.
 */
package com.cyrelor.utils.entities;

public class LoginResponce {
  public String AuthenticationToken;
  public String TwilioToken;
}
