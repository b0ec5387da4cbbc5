/*
 * Carries a user profile as Gson-mapped public fields covering account, company, rating and ride
 * counts. The boxed Integer fields stay null when absent, and the server key InviteCode maps to
 * referralCode.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserProfile implements Cloneable {
  public int Id;
  public String Title;
  public String FirstName;
  public String LastName;
  public String ConfirmPassword;
  public String Email;
  public String Password;
  public String Phone;
  public String ImageHash;
  public boolean IsPhoneMobile;
  public String Address;
  public String Description;

  public boolean MailList;
  public int CompanyId;
  public String CompanyName;
  public boolean ChangePassword = false;

  public int PriceRate;
  public boolean IsActive = true;
  public int RoleId;

  public int CompletedRidesCount;
  public int CanceledRidesCount;

  public boolean HasExternalLogin;
  public Integer ProfileId;
  public float Rate;
  public ArrayList<GeekSocialLink> Links;
  public Integer PeopleRated;
  public Integer WorkPlace;

  @SerializedName("InviteCode")
  public String referralCode;

  @Override
  public Object clone() {
    Object userProfile = null;
    try {
      userProfile = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return userProfile;
  }

  @Override
  public String toString() {
    return "UserProfile: {Title " + Title
        + ", Company " + CompanyName
        + ", FirstName " + FirstName
        + ", LastName " + LastName
        + ", Email " + Email
        + ", Phone " + Phone
        + ", IsPhoneMobile " + IsPhoneMobile
        + "}";
  }
}
