/*
 * Gson model of one profile link; LinkType holds the int code of a LinkTypes constant.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

public class GeekSocialLink {

    //region Types
    public enum LinkTypes {
        /**
         * Match LinkType against index rather than the ordinal, although here both run from 0 to
         * 3.
         */
        LinkedIn(0),
        GitHub(1),
        StackOverflow(2),
        Other(3);

        LinkTypes(int i) {
            index = i;
        }

        public int index;
    }
    //endregion

    //region Data
    @SerializedName("LinkType")
    public int LinkType;

    @SerializedName("Url")
    public String Url;

    @SerializedName("Id")
    public long Id;
    //endregion
}
