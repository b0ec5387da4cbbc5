/*
 * Holds one geek shown on the map. Gson fills it from the JSON keys named in the annotations, and
 * maps the unannotated Id and IsPhoneMobile by their own field names. The transient fields at the
 * end are skipped by Gson in both directions and are set locally by the app.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GeekOnMap {

    //region Public fields
    public long Id;

    @SerializedName("FirstName")
    public String FirstName;

    @SerializedName("LastName")
    public String LastName;

    @SerializedName("Email")
    public String Email;

    /**
     * The JSON key is Phone but the field is lower-case phone, so the annotation alone decides the
     * key.
     */
    @SerializedName("Phone")
    public String phone;

    @SerializedName("IsDeveloper")
    public boolean isDeveloper;

    @SerializedName("IsReferences")
    public boolean isReferences;

    @SerializedName("IsCertified")
    public boolean isCertified;

    public boolean IsPhoneMobile;

    /**
     * The WorkPlace key is stored in workOption, an int code.
     */
    @SerializedName("WorkPlace")
    public int workOption;

    @SerializedName("PriceRate")
    public float PriceRate;

    @SerializedName("ArriveTimeSeconds")
    public long TimeToArrive; // in seconds

    @SerializedName("ArriveDistanceMeters")
    public long DistanceToArrive; // in meters

    @SerializedName("Rate")
    public float Rate;

    @SerializedName("PeopleRated")
    public int peopleRated;

    @SerializedName("VideoUrl")
    public String videoUrl;

    @SerializedName("IsVideoPublic")
    public boolean isVideoPublic;

    @SerializedName("Location")
    public MapPlace location;

    @SerializedName("NumberOfCompletedJobs")
    public int numberCompletedJobs;

    @SerializedName("NumberOfCancelledJobs")
    public int numberCancelledJobs;

    @SerializedName("NumberOfGeekCertificates")
    public int numberCertificates;

    @SerializedName("NumberOfGeekSkils")
    public int numberSkills;

    @SerializedName("GeekFiles")
    public ArrayList<GeekFile> geekFiles;

    @SerializedName("Badges")
    public List<Badge> badges;
    //endregion

    //region Local data
    public transient String avatarUrl;
    /**
     * Being transient, these flags never come from or go into JSON.
     */
    public transient boolean isAllreadyWithDetails = false;
    public transient boolean isAllreadyWithAvatarUrl = false;
    public transient boolean isRemote;
    //endregion

}
