/*
 * Represents one past order as Gson-filled fields, with nested geek and customer detail types.
 * Status stays a private int that is exposed as a RequestStatus. The CreationDate string becomes a
 * Calendar only when prepareAfterDeserialization is called after parsing.
 */
package com.cyrelor.utils.entities;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class OrderHistoryItem implements Cloneable {
  public GeekDetails Geek;
  public CustomerDetails Customer;
  public String CreationDate;
  public String TargetAddress;
  public float CustomerRating;
  public float GeekRating;
  public String Description = null;
  public boolean IsRemoteWork;
  @SerializedName("Id")
  public long requestId;


  /**
   * Raw server code, read through getRequestStatus, where unknown values become Undefined.
   */
  private int Status;

  public static class GeekDetails {
    public long Id;
    public String FirstName;
    public String LastName;
    public String Email;
    public String ImageUrl;
  }

  public static class CustomerDetails {
    public long Id;
    public String FirstName;
    public String LastName;
    public String Email;
    public String CompanyName;
    public String ImageUrl;
  }

  public RequestStatus getRequestStatus() {
    return RequestStatus.fromInteger(Status);
  }

  /**
   * Transient, so Gson neither writes nor reads it; it stays null until
   * prepareAfterDeserialization runs.
   */
  public transient Calendar creationDate;

  @Override
  public Object clone() {
    Object orderHistoryItem = null;
    try {
      orderHistoryItem = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return orderHistoryItem;
  }

  @SuppressLint("SimpleDateFormat")
  public void prepareAfterDeserialization() {
    creationDate = Calendar.getInstance();
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      TimeZone utc = TimeZone.getTimeZone("UTC");
      sdf.setTimeZone(utc);
      // A format mismatch is swallowed, which leaves creationDate at the current time.
      creationDate.setTime(sdf.parse(this.CreationDate));
    } catch (ParseException e) {
    }
  }
}
