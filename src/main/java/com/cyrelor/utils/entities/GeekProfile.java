/*
 * Extends the user profile with geek-specific flags, files, video and badge data. Gson maps these
 * fields by their own names, except badges, which reads the Badges key. The is/set pairs wrap the
 * three capitalised flags, and toString lists mostly inherited contact and pricing fields.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeekProfile extends UserProfile {

    //region Public fields
    public boolean IsCertified;
    public boolean IsDeveloper;
    public boolean IsReferences;
    public ArrayList<GeekFile> GeekFiles;
    public boolean AvatarExists;
    public boolean CertificatesExists;
    public boolean SkillsExists;
    public boolean IsVideoPublic;
    public String VideoUrl;
    public double TraveledMiles;

    @SerializedName("Badges") public ArrayList<Badge> badges;
    //endregion

    //region Public API
    public boolean isCertified() {
        return IsCertified;
    }

    public void setCertified(boolean certified) {
        IsCertified = certified;
    }

    public boolean isDeveloper() {
        return IsDeveloper;
    }

    public void setDeveloper(boolean developer) {
        IsDeveloper = developer;
    }

    public boolean isReferences() {
        return IsReferences;
    }

    public void setReferences(boolean references) {
        IsReferences = references;
    }
    //endregion

    @Override
    public String toString() {
        // VideoUrl and IsVideoPublic are the only fields of this class in the output; the flags,
        // files, mileage and badges are left out.
        return "GeekProfile: {Title " + Title + ", Company " + CompanyName + ", FirstName " + FirstName + ", LastName " + LastName + ", Email " + Email +
                ", Phone " + Phone + ", Price " + PriceRate + ", WorkPlace " + WorkPlace + ", Address " + Address +
                ", IsPhoneMobile " + IsPhoneMobile + ", VideoUrl " + VideoUrl +
                ", IsVideoPublic " + IsVideoPublic +
                "}";

    }
}
