/*
 * Describes one service request as received through Gson: price estimate, pickup place, skills,
 * certificates and optional filters. Status and pickup time are private raw fields.
 * getRequestStatus maps Status through RequestStatus. prepareAfterDeserialization must run after
 * parsing to fill the transient PickTime Calendar from the UTC PickupTime string.
 */
package com.cyrelor.utils.entities;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Request implements Cloneable {
  @SerializedName("GeekDetails")
  public GeekOnMap Geek;
  @SerializedName("PriceEstimate")
  public double Price;
  @SerializedName("Skills")
  public ArrayList<GeekSkillCert> Skills;
  @SerializedName("Id")
  public long requestId;
  @SerializedName("PickupLocation")
  public MapPlace sourcePlace;
  @SerializedName("Certificates")
  public ArrayList<GeekSkillCert> Certificates;
  @SerializedName("OrderAvailabilityTimeoutInSec")
  public int TimeToAccept; //Seconds

  @SerializedName("GeekId")
  public Long geekID = null;

  @SerializedName("SkillIds")
  public List<Long> skillIds = null;

  @SerializedName("CertificateIds")
  public List<Long> certIds = null;

  @SerializedName("MaxPriceRate")
  public Double maxPriceRate = null;

  @SerializedName("Description")
  public String description = null;

  @SerializedName("WorkPlace")
  public int WorkPlace = WorkOptions.Both.getValue();

  private String PickupTime;
  private int ArriveTimeSeconds;
  private int Status;
  public GeekCoordinates GeekCoordinates;
  public static class CustomerDetails {
    public float Rate;
    public int PeopleRated;
    public String CompanyName;
    public String Email;
    public String Phone;
    public boolean IsPhoneMobile;
    public String ShortName;
  }
  public CustomerDetails CustomerDetails;
  public long CustomerId;

  public RequestStatus getRequestStatus() {
    return RequestStatus.fromInteger(Status);
  }

  public transient Calendar PickTime;

  @Override
  public Object clone() {
    Object request = null;
    try {
      request = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return request;
  }

  @SuppressLint("SimpleDateFormat")
  public void prepareAfterDeserialization() {
    // Starts as the current time, so a format mismatch swallowed below leaves PickTime at now.
    PickTime = Calendar.getInstance();
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      TimeZone utc = TimeZone.getTimeZone("UTC");
      sdf.setTimeZone(utc);
      PickTime.setTime(sdf.parse(this.PickupTime));
    } catch (ParseException e) {
    }
  }

  public int getArrivalTime() {
    // Rounds seconds up to whole minutes: 61 s gives ceil(1.0167) = 2, 120 s gives 2, and 0 gives
    // 0.
    return (int) Math.ceil((double) ArriveTimeSeconds / (double) 60);
  }
}
