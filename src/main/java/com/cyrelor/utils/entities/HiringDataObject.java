/*
 * Carries a hiring profile as Gson-mapped fields whose defaults are empty strings, false, zero and
 * empty lists. The resume kind is kept as the int ordinal of the nested enum. setHiringResumeType
 * writes that ordinal and getHiringResumeType reads it back.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HiringDataObject {

    public enum HiringResumeType
    {
        /**
         * ResumeType stores ordinal(), so EMPTY is 0 and LINKED_IN is 3; reordering these
         * constants changes the serialized values.
         */
        EMPTY, LINK, FILE, LINKED_IN;
    }

    public HiringDataObject() { }

    @SerializedName("MD5")
    public String MD5 = "";

    @SerializedName("Ext")
    public String Ext = "";

    @SerializedName("UpdateResume")
    public boolean UpdateResume = false;

    @SerializedName("ResumeType")
    public int ResumeType = HiringResumeType.EMPTY.ordinal();

    @SerializedName("Resume")
    public String Resume = "";

    @SerializedName("SalaryLevel")
    public int SalaryLevel = 0;

    @SerializedName("RelocationCities")
    public ArrayList<Long> RelocationCities = new ArrayList<>();

    @SerializedName("DesignFactors")
    public ArrayList<Long> DesignFactors = new ArrayList<>();

    @SerializedName("Skills")
    public ArrayList<Long> Skills = new ArrayList<>();

    @SerializedName("CustomFactors")
    public ArrayList<String> CustomFactors = new ArrayList<>();

    @SerializedName("CustomRelocationCities")
    public ArrayList<String> CustomRelocationCities = new ArrayList<>();

    public void setHiringResumeType(HiringResumeType ht) { ResumeType = ht.ordinal(); }

    public HiringResumeType getHiringResumeType()
    {
        // Linear search by ordinal; any int outside 0..3, such as 7, falls through to EMPTY.
        for (HiringResumeType it : HiringResumeType.values())
        {
            if ( ResumeType == it.ordinal() )
            {
                return it;
            }
        }

        return HiringResumeType.EMPTY;
    }
}
