/*
 * Gson model of a company, holding its numeric Id and Name.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

public class Company {

    //region Data
    @SerializedName("Id")
    public int Id;

    @SerializedName("Name")
    public String Name;
    //endregion

}
