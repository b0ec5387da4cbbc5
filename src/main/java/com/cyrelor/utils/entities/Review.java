/*
 * Holds one review as Gson fields. Date is kept as a string and parsed on each getDate call as UTC
 * yyyy-MM-dd'T'HH:mm:ss. toString shows a subset of the fields, and clone gives a shallow copy.
 */
package com.cyrelor.utils.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Review implements Cloneable {
  public String Date;
  public String GeekFirstName;
  public String GeekLastName;
  public String Company;
  public String ReviewComments;
  public float Stars;
  public String ReviewerImageUrl;
  public String JobDescription;
  public ArrayList<Skills> Skills;

  public static class Skills {
    public String Id;
    public String Name;
  }

  /**
   * Builds a fresh Calendar on every call. A string that does not match the pattern returns null,
   * whereas the order and request parsers keep the current time instead.
   */
  public Calendar getDate() {
    Calendar result = null;
    try {
      result = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      TimeZone utc = TimeZone.getTimeZone("UTC");
      sdf.setTimeZone(utc);
      result.setTime(sdf.parse(this.Date));
    } catch (ParseException e) {
      result = null;
    }
    return result;
  }

  @Override
  public String toString() {
    // LastName, image URL, job description and skills are left out of this text.
    return "Review{" +
        "Date='" + Date + '\'' +
        ", GeekFirstName='" + GeekFirstName + '\'' +
        ", Company='" + Company + '\'' +
        ", Stars='" + Stars + '\'' +
        ", ReviewComments='" + ReviewComments + '\'' +
        '}';
  }

  @Override
  public Object clone() {
    Object review = null;
    try {
      review = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return review;
  }
}
