/*
 * Gson target for two invite counts; the boxed fields stay null when a key is absent.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

public class InvitedUsersCount {
  @SerializedName("NumberOfGeeks")
  public Integer numberOfGeeks;
  @SerializedName("NumberOfClients")
  public Integer numberOfClients;
}
