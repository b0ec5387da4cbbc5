/*
 * Gson model of a badge with its description, icon and attached files, using the JSON keys in the
 * annotations.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Badge {

    @SerializedName("Id")
    public int id;

    @SerializedName("Description")
    public String description;

    @SerializedName("Icon")
    public String icon;

    @SerializedName("Files")
    public List<File> files;

    /**
     * One file attached to a badge. isDownloadable is a boxed Boolean, so it can be null rather
     * than false.
     */
    public static class File {

        @SerializedName("Url")
        public String url;

        @SerializedName("Description")
        public String description;

        @SerializedName("IsDownloadable")
        public Boolean isDownloadable;
    }
}
