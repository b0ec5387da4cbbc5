/*
 * Gson model of a file attached to a geek's profile, read from the JSON keys in the annotations.
 * toString gives a short id, name and type summary.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

public class GeekFile {

    //region Constants
    public static class Types {
        /**
         * Codes for the Type field. Type is a long while these are int constants, so comparisons
         * widen the int.
         */
        public static final int certified = 0;
        public static final int developer = 1;
        public static final int references = 2;
    }
    //endregion

    //region Public fields
    @SerializedName("Id")
    public long Id;

    @SerializedName("Name")
    public String Name;

    @SerializedName("Description")
    public String Description;

    @SerializedName("Type")
    public long Type;

    @SerializedName("GeekId")
    public long GeekId;

    @SerializedName("FileUrl")
    public String FileUrl;
    //endregion

    @Override
    public String toString() {
        return GeekFile.class.getSimpleName() + "[id=" + Id + ", name=" + Name + ", type=" + Type + "]";
    }
}
