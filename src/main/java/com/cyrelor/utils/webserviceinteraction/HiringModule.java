/*
 * Static wrappers for the hiring-option endpoints. Three methods fetch lookup lists (relocation
 * cities, design factors and skills filtered by hiring option), one checks a boolean flag, and two
 * read and write the hiring-options record at the same path, using GET and POST. Each follows the
 * same steps: send a token-carrying request, parse it with a ServerResponse subclass, and return
 * the envelope or null. The first four let exceptions propagate, while sendHiringOption and
 * getHiringOptions catch them inside their try blocks, print the stack trace and return null.
 */
package com.cyrelor.utils.webserviceinteraction;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.HiringDataObject;
import com.cyrelor.utils.tasks.HiringTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class HiringModule {

    /**
     * Derived from the class name, so it follows a rename.
     */
    private static final String TAG = HiringModule.class.getSimpleName();

    /**
     * Returns the city list envelope only when its Data is non-null, and null otherwise.
     */
    public static ServerResponse<ArrayList<HiringTask.RelocationCity>> getCities() throws Exception {
        SWAGLogger.Log(TAG, "getCities <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/RelocationCity/GetCities", null);

        ServerResponse.RelocationCitiesServerResponce parced = (ServerResponse.RelocationCitiesServerResponce) ServerResponse.RelocationCitiesServerResponce.parseServerResponse(responce, ServerResponse.RelocationCitiesServerResponce.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getCities -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getCities --> (false)");
        }
        return parced;
    }

    /**
     * Same pattern as getCities for design factors; its log messages reuse the getCities label.
     */
    public static ServerResponse<ArrayList<HiringTask.DesignFactor>> getDesignFactor() throws Exception {

        SWAGLogger.Log(TAG, "getDesignFactor <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/DesignFactor/GetDesignFactory", null);

        ServerResponse.DesignFactorServerResponce parced = (ServerResponse.DesignFactorServerResponce) ServerResponse.DesignFactorServerResponce.parseServerResponse(responce, ServerResponse.DesignFactorServerResponce.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getCities -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getCities --> (false)");
        }
        return parced;
    }

    /**
     * Its declared return type is the concrete BooleanServerResponse rather than
     * ServerResponse<Boolean>. A null Data is treated like a parse failure.
     */
    public static ServerResponse.BooleanServerResponse checkHiringOptions() throws Exception {
        SWAGLogger.Log(TAG, "checkHiringOptions <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/HiringOptions/CheckHiringOptionsInGeek", null);

        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "checkHiringOptions -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "checkHiringOptions --> (false)");
        }
        return parced;
    }

    /**
     * Unlike GeekModule.getSkillsList, it takes no flag and queries the skills tied to hiring
     * options. On success it runs two passes over the list before returning it, with setParents
     * first.
     */
    public static ServerResponse<ArrayList<GeekSkillCert>> getSkillsList() throws Exception {

        SWAGLogger.Log(TAG, "getSkillsList <--");

        Response responce = null;
        responce = WebServiceInteraction.makeGetRequestWithToken("/api/GeekSkills/GetSkillsByHiringOption", null);

        ServerResponse.GeekSkillsServerResponce parced = (ServerResponse.GeekSkillsServerResponce) ServerResponse.GeekSkillsServerResponce.parseServerResponse(responce, ServerResponse.GeekSkillsServerResponce.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getSkillsList -->");
            GeekSkillCert.setParents(parced.Data);
            GeekSkillCert.calculateSelectedChildrenCount(parced.Data);
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getSkillsList --> (false)");
        }
        return parced;
    }

    /**
     * Copies eleven HiringDataObject fields into a map under the server's key names and posts it.
     * The map is built outside the try, so a null args throws NullPointerException to the caller
     * instead of returning null.
     */
    public static ServerResponse<Boolean> sendHiringOption(HiringDataObject args) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("MD5", args.MD5);
        data.put("Ext", args.Ext);
        data.put("UpdateResume", args.UpdateResume);
        data.put("ResumeType", args.ResumeType);
        data.put("Resume",args.Resume);
        data.put("SalaryLevel",args.SalaryLevel);
        data.put("RelocationCities", args.RelocationCities);
        data.put("DesignFactors", args.DesignFactors);
        data.put("Skills", args.Skills);
        data.put("CustomFactors", args.CustomFactors);
        data.put("CustomRelocationCities", args.CustomRelocationCities);

        // Both network and parsing exceptions are caught here, so the caller sees null for any
        // failure after the map is built.
        try {
            Response responce = WebServiceInteraction.makePostRequestWithToken("/api/HiringOptions/HiringOptions", data);
            ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);
            if (parced != null) {
                return parced;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads back the record that sendHiringOption writes, from the same path with GET. Like the
     * sender, it catches every exception and returns null on any failure.
     */
    public static ServerResponse<HiringDataObject> getHiringOptions() {
        try {
            Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/HiringOptions/HiringOptions", null);
            ServerResponse.HiringOptionsServerResponce parced = (ServerResponse.HiringOptionsServerResponce) ServerResponse.HiringOptionsServerResponce.parseServerResponse(responce, ServerResponse.HiringOptionsServerResponce.class, true);
            if (parced != null) {
                return parced;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
