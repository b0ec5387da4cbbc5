/*
 * Gson model of a hiring request to one geek: notes, a maximum price, a status code, and the ids
 * of the wanted certificates and skills.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeekInterview {

    //region enum
    public enum StatusTypes {
        /**
         * Status holds these codes as a plain int. Compare it against value, not the ordinal,
         * since OPEN has ordinal 0 but code 1.
         */
        OPEN(1),
        CLOSED(2);
        public final int value;

        StatusTypes(int typeId) {
            this.value = typeId;
        }
    }
    //endregion

    //region Data
    @SerializedName("Notes")
    public String Notes;

    @SerializedName("MaxPriceRate")
    public int MaxPriceRate;

    @SerializedName("Status")
    public int Status;

    @SerializedName("GeekId")
    public long GeekId;

    @SerializedName("CertificateIds")
    public ArrayList<Long> CertificateIds;

    @SerializedName("SkillIds")
    public ArrayList<Long> SkillIds;

    //endregion

}
