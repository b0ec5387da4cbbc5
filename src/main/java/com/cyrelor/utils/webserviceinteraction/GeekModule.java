/*
 * Static wrappers around the authenticated REST endpoints for a geek's status, location, nearby
 * geeks, profile, skills, certificates, badges, reviews and invitations. Each method builds a
 * query string, a map or a JSON body and sends it through WebServiceInteraction's token-carrying
 * GET or POST helpers. It then passes the okhttp Response to parseServerResponse with a
 * ServerResponse subclass and casts the result back to that subclass. A null parse result counts
 * as failure: some methods unwrap Data and return null or false, and the rest return the whole
 * ServerResponse envelope or null. The class keeps no mutable state, and exceptions from the
 * helpers propagate to the caller.
 */
package com.cyrelor.utils.webserviceinteraction;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.Badge;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.GeekProfile;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.GeekStatus;
import com.cyrelor.utils.entities.GetGeekStatusResponse;
import com.cyrelor.utils.entities.InvitedUsersCount;
import com.cyrelor.utils.entities.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class GeekModule {

    /**
     * Sent as the treeResult query value by getSkillsList and getCertsList when they ask for one
     * geek's items.
     */
    private static final boolean TREE_RESULT = true;
    /**
     * Log tag shared by every method's entry and exit messages.
     */
    private static final String TAG = "GeekModule";

    /**
     * Returns only the Data payload, or null when parsing fails. Like the other unwrapping methods
     * here, it passes false as the third parseServerResponse flag, while the envelope-returning
     * methods pass true.
     */
    public static GetGeekStatusResponse getStatus() throws Exception {

        SWAGLogger.Log(TAG, "getStatus <--");

        // Null is passed because this GET takes no query parameters.
        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/Geek/GetStatus", null);
        ServerResponse.GetGeekStatusServerResponse parced = (ServerResponse.GetGeekStatusServerResponse) ServerResponse.GetGeekStatusServerResponse.parseServerResponse(responce, ServerResponse.GetGeekStatusServerResponse.class, false);
        GetGeekStatusResponse result = null;
        if (parced != null) {
            SWAGLogger.Log(TAG, "getStatus -->");
            result = parced.Data;
        } else {
            SWAGLogger.Log(TAG, "getStatus --> (false)");
        }
        return result;
    }

    /**
     * Sends the status's numeric getValue() under the "Status" key, so status must not be null.
     * The whole envelope is returned so the caller can inspect more than the boolean.
     */
    public static ServerResponse<Boolean> setStatus(GeekStatus status) throws Exception {

        SWAGLogger.Log(TAG, "setStatus <--");

        Map<String, Integer> get = new HashMap<String, Integer>();
        get.put("Status", status.getValue());

        Response resp = WebServiceInteraction.makePostRequestWithToken("/api/Geek/SetStatus", get);
        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(resp, ServerResponse.BooleanServerResponse.class, true);
        if (parced != null) {
            SWAGLogger.Log(TAG, "setStatus -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "setStatus --> (false)");
        }
        return parced;
    }

    /**
     * Posts Speed, Lat and Lng as a JSON-style map. It returns the server's boolean Data, and
     * returns false when parsing yields null.
     */
    public static boolean setGeekLocation(double lat, double lon, float kmph) throws Exception {

        SWAGLogger.Log(TAG, "setGeekLocation <--");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Speed", kmph);
        data.put("Lat", lat);
        data.put("Lng", lon);

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/Action/SetLocation", data);
        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, false);
        if (parced != null) {
            SWAGLogger.Log(TAG, "setGeekLocation -->");
            return parced.Data.booleanValue();
        } else {
            SWAGLogger.Log(TAG, "setGeekLocation --> (false)");
        }
        return false;
    }

    /**
     * The caller gives the radius in metres, as the log line says, and the coordinates and radius
     * travel in the query string while an empty map is the body. For example, lat 52.5, lng 13.4
     * and radius 2500 produce "lat=52.5&lng=13.4&radius=2.5".
     */
    public static ArrayList<GeekOnMap> getNearbyGeeks(LatLng location, float radius) throws Exception {
        SWAGLogger.Log(TAG, "getNearbyGeeks <--");
        SWAGLogger.Log(TAG, "getNearbyGeeks : " + String.valueOf(location.latitude) + " ; " + String.valueOf(location.longitude) + " radius (m) " + String.valueOf(radius));
        Map<String, String> data = new HashMap<String, String>();
        // the server expects the radius in kilometres
        radius = radius / 1000;
        Response responce = WebServiceInteraction.makePostRequestWithTokenAndParams("/api/Action/FindOtherGeeks", "lat=" + String.valueOf(location.latitude) + "&lng=" + String.valueOf(location.longitude) + "&radius=" + String.valueOf(radius), data);
        ServerResponse.GeeksServerResponce parced = (ServerResponse.GeeksServerResponce) ServerResponse.GeeksServerResponce.parseServerResponse(responce, ServerResponse.GeeksServerResponce.class, false);
        ArrayList<GeekOnMap> result = null;
        if (parced != null) {
            SWAGLogger.Log(TAG, "getNearbyGeeks -->");
            SWAGLogger.Log(TAG, String.format("getNearbyCars : %d cars", parced.Data.size()));
            // The cast succeeds only when the parsed list really is an ArrayList; any other list
            // type throws ClassCastException here.
            result = (ArrayList<GeekOnMap>) parced.Data;
        } else {
            SWAGLogger.Log(TAG, "getNearbyGeeks --> (false)");
        }
        return result;
    }

    /**
     * Returns the full envelope with the GeekProfile in Data, or null on a parse failure.
     */
    public static ServerResponse<GeekProfile> getUserProfile() throws Exception {

        SWAGLogger.Log(TAG, "getUserProfile <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/Geek/GetProfile", null);

        ServerResponse.GeekProfileServerResponce parced = (ServerResponse.GeekProfileServerResponce) ServerResponse.GeekProfileServerResponce.parseServerResponse(responce, ServerResponse.GeekProfileServerResponce.class, true);

        if (parced != null) {
            SWAGLogger.Log(TAG, "getUserProfile -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getUserProfile --> (false)");
        }
        return parced;
    }

    /**
     * The geek id goes in the query as "id=". The returned GeekOnMap is the parsed object itself,
     * with TimeToArrive already changed to minutes.
     */
    public static GeekOnMap getGeekDetails(long geekId) throws Exception {

        SWAGLogger.Log(TAG, "getGeekDetails <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/Geek/Details", "id=" + String.valueOf(geekId));
        SWAGLogger.Log(ServerResponse.class.getSimpleName(), "response : " + responce);
        ServerResponse.GeekServerResponce parced = (ServerResponse.GeekServerResponce) ServerResponse.GeekServerResponce.parseServerResponse(responce, ServerResponse.GeekServerResponce.class, false);

        GeekOnMap result = null;
        if (parced != null) {
            SWAGLogger.Log(TAG, "getGeekDetails -->");
            // seconds to minutes
            parced.Data.TimeToArrive = (int)Math.round(parced.Data.TimeToArrive/60.0);
            SWAGLogger.Log(ServerResponse.class.getSimpleName(), "parced.Data : " + parced.Data.workOption);
            result = parced.Data;
        } else {
            SWAGLogger.Log(TAG, "getGeekDetails --> (false)");
        }
        return result;
    }

    /**
     * Posts the whole id list under "Skills" as one replacement set, unlike addSkillsForGeek,
     * which posts a single item.
     */
    public static ServerResponse<Boolean> setSkillsForGeek(ArrayList<Long> GeekSkillIdList) throws Exception {

        SWAGLogger.Log(TAG, "setSkillsForGeek <--");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Skills", GeekSkillIdList);

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/GeekSkills/SetSkillsForGeek", data);
        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);
        if (parced != null) {
            SWAGLogger.Log(TAG, "setSkillsForGeek -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "setSkillsForGeek --> (false)");
        }
        return parced;
    }

    /**
     * The geekId parameter is appended only when GeekId is above zero. For example, badgeId 7 with
     * GeekId 0 sends just "badgeId=7", while GeekId 12 sends "badgeId=7&geekId=12".
     */
    public static Badge getInfoBadge(long BadgeId, long GeekId) throws Exception {

        SWAGLogger.Log(TAG, "getInfoBadge <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/Badge/BadgeDetailsFromGeek", "badgeId=" + String.valueOf(BadgeId) + (GeekId > 0 ? "&geekId=" + GeekId : ""));
        SWAGLogger.Log(ServerResponse.class.getSimpleName(), "response : " + responce);
        ServerResponse.BadgeInfoServerResponce parced = (ServerResponse.BadgeInfoServerResponce) ServerResponse.BadgeInfoServerResponce.parseServerResponse(responce, ServerResponse.BadgeInfoServerResponce.class, false);

        Badge result = null;
        if (parced != null) {
            result = parced.Data;
        } else {
            SWAGLogger.Log(TAG, "getInfoBadge --> (false)");
        }
        return result;
    }

    /**
     * The body is the Gson JSON of the whole GeekSkillCert. The server's answer is parsed as a
     * Long in Data.
     */
    public static ServerResponse<Long> addSkillsForGeek(GeekSkillCert skill) throws Exception {

        SWAGLogger.Log(TAG, "addSkillsForGeek <--");

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/GeekSkills/AddSkill", new Gson().toJson(skill));

        ServerResponse.LongServerResponse parced = (ServerResponse.LongServerResponse) ServerResponse.LongServerResponse.parseServerResponse(responce, ServerResponse.LongServerResponse.class, true);

        if (parced != null) {
            SWAGLogger.Log(TAG, "addSkillsForGeek  -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "addSkillsForGeek --> (false)");
        }
        return parced;
    }

    /**
     * When geekSkills is true it asks for that geek's skills with treeResult; when it is false it
     * fetches every skill and ignores GeekId.
     */
    public static ServerResponse<ArrayList<GeekSkillCert>> getSkillsList(boolean geekSkills, Long GeekId) throws Exception {

        SWAGLogger.Log(TAG, "getSkillsList <--");

        Response responce = null;
        if (geekSkills)
            responce = WebServiceInteraction.makeGetRequestWithToken("/api/GeekSkills/GetSkillsByGeekId", "geekId=" + GeekId + "&treeResult=" + TREE_RESULT);
        else
            responce = WebServiceInteraction.makeGetRequestWithToken("/api/GeekSkills/GetAllSkills", null);
        ServerResponse.GeekSkillsServerResponce parced = (ServerResponse.GeekSkillsServerResponce) ServerResponse.GeekSkillsServerResponce.parseServerResponse(responce, ServerResponse.GeekSkillsServerResponce.class, true);

        // An envelope whose Data is null also counts as failure here. On success, setParents runs
        // over the list before it is returned, so callers always receive the list after that pass.
        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getSkillsList -->");
            GeekSkillCert.setParents(parced.Data);
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getSkillsList --> (false)");
        }
        return parced;
    }

    /**
     * Same flow as setSkillsForGeek, but the id list goes under the "Certificates" key to the
     * certificate endpoint.
     */
    public static ServerResponse<Boolean> setCertsForGeek(ArrayList<Long> GeekSkillIdList) throws Exception {

        SWAGLogger.Log(TAG, "setCertsForGeek <--");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Certificates", GeekSkillIdList);

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/GeekCertificate/SelectSertificatesForGeek", data);
        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);
        if (parced != null) {
            SWAGLogger.Log(TAG, "setCertsForGeek -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "setCertsForGeek --> (false)");
        }
        return parced;
    }

    /**
     * Certificate counterpart of addSkillsForGeek: it posts the Gson JSON of one GeekSkillCert and
     * expects a Long in Data.
     */
    public static ServerResponse<Long> addCertsForGeek(GeekSkillCert cert) throws Exception {

        SWAGLogger.Log(TAG, "addCertsForGeek <--");

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/GeekCertificate/AddCertificate", new Gson().toJson(cert));

        ServerResponse.LongServerResponse parced = (ServerResponse.LongServerResponse) ServerResponse.LongServerResponse.parseServerResponse(responce, ServerResponse.LongServerResponse.class, true);

        if (parced != null) {
            SWAGLogger.Log(TAG, "addCertsForGeek  -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "addCertsForGeek --> (false)");
        }
        return parced;
    }

    /**
     * Mirrors getSkillsList for certificates, using the same geekCerts switch, the same treeResult
     * flag and the same setParents pass on success.
     */
    public static ServerResponse<ArrayList<GeekSkillCert>> getCertsList(boolean geekCerts, Long GeekId) throws Exception {

        SWAGLogger.Log(TAG, "getCertsList <--");

        Response responce = null;
        if (geekCerts)
            responce = WebServiceInteraction.makeGetRequestWithToken("/api/GeekCertificate/GetCertsByGeekId", "geekId=" + GeekId + "&treeResult=" + TREE_RESULT);
        else
            responce = WebServiceInteraction.makeGetRequestWithToken("/api/GeekCertificate/GetAllCertificates", null);

        ServerResponse.GeekCertsServerResponce parced = (ServerResponse.GeekCertsServerResponce) ServerResponse.GeekCertsServerResponce.parseServerResponse(responce, ServerResponse.GeekCertsServerResponce.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getCertsList -->");
            GeekSkillCert.setParents(parced.Data);
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getCertsList --> (false)");
        }
        return parced;
    }

    /**
     * Returns null unless both the envelope and its review list parse.
     */
    public static ServerResponse<ArrayList<Review>> getReviewsList(Long GeekId) throws Exception {

        SWAGLogger.Log(TAG, "getReviewsList <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/Geek/Review", "id=" + GeekId);

        ServerResponse.ReviewsServerResponce parced = (ServerResponse.ReviewsServerResponce) ServerResponse.ReviewsServerResponce.parseServerResponse(responce, ServerResponse.ReviewsServerResponce.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getReviewsList -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getReviewsList --> (false)");
        }
        return parced;
    }

    /**
     * Returns null unless both the envelope and its InvitedUsersCount Data are present.
     */
    public static ServerResponse<InvitedUsersCount> getInvitedUsersCount() throws Exception {

        SWAGLogger.Log(TAG, "getInvitedUsersCount <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/User/GetInvitedUsersCount", null);

        ServerResponse.InvitedUsersCountServerResponse parced = (ServerResponse.InvitedUsersCountServerResponse) ServerResponse.InvitedUsersCountServerResponse.parseServerResponse(responce, ServerResponse.InvitedUsersCountServerResponse.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getReviewsList -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getReviewsList --> (false)");
        }
        return parced;
    }

    /**
     * Returns the envelope only when its String Data is non-null.
     */
    public static ServerResponse<String> getReferralCode() throws Exception {
        SWAGLogger.Log(TAG, "getReferralCode <--");

        Response responce = WebServiceInteraction.makeGetRequestWithToken("/api/User/GetRefferalCode", null);

        ServerResponse.StringServerResponse parced = (ServerResponse.StringServerResponse) ServerResponse.InvitedUsersCountServerResponse.parseServerResponse(responce, ServerResponse.StringServerResponse.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getReviewsList -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getReviewsList --> (false)");
        }
        return parced;
    }

    /**
     * The JSON object is built by hand with EmailTo and Body and sent as a string. A parse failure
     * or a null Data yields null.
     */
    public static ServerResponse<Boolean> sendInvitation(String email , String Body) throws Exception {
        SWAGLogger.Log(TAG, "sendInvitation <--");

        JsonObject invite = new JsonObject();
        invite.addProperty("EmailTo", email);
        invite.addProperty("Body", Body);
        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/Action/SendInvite", invite.toString());

        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);

        if (parced != null && parced.Data != null) {
            SWAGLogger.Log(TAG, "getReviewsList -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "getReviewsList --> (false)");
        }
        return parced;
    }

    /**
     * This mutates the caller's profile object: when ChangePassword is false it clears both
     * password fields before serialization.
     */
    public static ServerResponse<Boolean> sendGeekProfile(GeekProfile profile) throws Exception {

        SWAGLogger.Log(TAG, "sendUserProfile <--");

        // Gson by default leaves null fields out of the JSON, so clearing them keeps both password
        // fields out of the body when no change is requested.
        if (!profile.ChangePassword) {
            profile.Password = null;
            profile.ConfirmPassword = null;
        }

        Response responce = WebServiceInteraction.makePostRequestWithToken("/api/user/UpdateProfile", new Gson().toJson(profile));

        ServerResponse.BooleanServerResponse parced = (ServerResponse.BooleanServerResponse) ServerResponse.BooleanServerResponse.parseServerResponse(responce, ServerResponse.BooleanServerResponse.class, true);

        if (parced != null) {
            SWAGLogger.Log(TAG, "sendUserProfile -->");
        } else {
            parced = null;
            SWAGLogger.Log(TAG, "sendUserProfile --> (false)");
        }
        return parced;
    }
}
