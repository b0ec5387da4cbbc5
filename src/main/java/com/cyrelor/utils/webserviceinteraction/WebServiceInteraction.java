/*
 * Static helper for the app's REST backend: it holds the endpoint paths, error-code constants, the
 * base URL, client version and session token that every call shares. Token-aware wrappers append
 * "token=" plus getToken() to the query and, for POSTs, serialize a Map or list to JSON with Gson
 * before handing off to makePostRequest or makeGetRequest. Those two build an OkHttp request
 * against service_url + path, send it on one shared client and return the raw Response. Connect
 * failures and timeouts become a WebException, and every logged path or query has its token masked
 * first.
 */
package com.cyrelor.utils.webserviceinteraction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.UserRole;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class implements interaction with all REST methods
 */
public class WebServiceInteraction {
    /**
     * Endpoint paths are relative and are appended to service_url; the ones containing format
     * specifiers must be filled with String.format before being passed to a request helper.
     */
    public static final String url_user_signup = "/api/user/SignUp";
    public static final String url_user_login = "/api/user/login";
    public static final String url_user_autorizated = "/api/user/Autorizated";
    public static final String url_user_logout = "/api/user/Logout";
    public static final String url_social_google_login = "/api/user/GoogleLogin";
    public static final String url_social_google_signup = "/api/user/GoogleSignUp";
    public static final String url_social_facebook_login = "/api/user/FacebookLogin";
    public static final String url_social_facebook_signup = "/api/user/FacebookSignUp";
    public static final String url_social_linkedin_login = "/api/user/LinkedInLogin";
    public static final String url_social_linkedin_signup = "/api/user/LinkedInSignUp";

    public static final String url_user_invite_valid = "/api/user/IsInviteCodeValid";
    public static final String url_user_email_valid = "/api/user/IsEmailValid";
    public static final String url_relocation_get_cities = "/api/RelocationCity/GetCities";
    public static final String url_user_remind_pass = "/api/user/PasswordRemind";
    public static final String url_user_profile_get = "/api/user/GetProfile";
    public static final String url_user_profile_set = "/api/user/UpdateProfile";
    public static final String url_hiring_options = "/api/HiringOptions/HiringOptions";
    public static final String url_hiring_geek_skills = "/api/GeekSkills/GetSkillsByHiringOption";
    public static final String url_geek_check_hiring_options = "/api/HiringOptions/CheckHiringOptionsInGeek";
    public static final String url_get_invited_users_count = "/api/User/GetInvitedUsersCount";
    public static final String url_get_refferal_code = "/api/User/GetRefferalCode";
    public static final String url_register_for_push = "/api/User/SetPushId";
    public static final String url_set_user_avatar = "/api/Image/UpdateUserPhoto";
    public static final String url_get_quote = "/api/order/PriceEstimate";
    public static final String url_get_twilio_token = "/api/Call/TwilioToken";

    public static final String url_interview_new = "/api/Interview/New";

    public static final String url_new_order = "/api/order/New";
    public static final String url_order_history = "/api/Order/History";
    public static final String url_get_current_request = "/api/order/Pending";
    public static final String url_get_scheduled_requests = "/api/order/Scheduled";
    public static final String url_geek_set_status = "/api/Geek/SetStatus";
    public static final String url_geek_get_status = "/api/Geek/GetStatus";
    public static final String url_geek_review = "/api/Geek/Review";
    public static final String url_user_review = "/api/User/Review";
    public static final String url_places_recent = "/api/order/recentplaces";
    /**
     * Uses positional specifiers, so String.format needs exactly three arguments in order: a
     * string, an integral value, then a string.
     */
    public static final String url_full_image = "/api/images/%1$s/%2$d/%3$s";
    public static final String url_thumbnail = "/api/images/thumbnails/%1$s/%2$d/%3$s";
    public static final String url_geek_set_location = "/api/Action/SetLocation";
    public static final String url_get_image_hash = "/api/User/GetImageHash/%d";
    public static final String url_call_send_sms = "/api/Call/SendSms";
    public static final String url_post_send_invitation = "/api/Action/SendInvite";
    public static final String url_contactus_send_email = "/api/ContactUs/SendEmail";
    public static final String url_action_get_versions = "/api/Action/GetVersions";
    public static final String url_action_send_email = "/api/Action/SendEmail";
    public static final String url_geek_not_found = "/api/ContactUs/GeekNotFound";
    public static final String url_company_by_filter = "/api/Company/GetCompaniesByFilter";
    public static final String url_design_factor = "/api/DesignFactor/GetDesignFactory";

    public static final String url_badge_details = "/api/Badge/BadgeDetailsFromGeek";

    public static final String url_geekcerts_add_cert = "/api/GeekCertificate/AddCertificate";
    public static final String url_geekcerts_get_all_certs = "/api/GeekCertificate/GetAllCertificates";
    public static final String url_geekcerts_get_geek_certs = "/api/GeekCertificate/GetCertsByGeekId";
    public static final String url_geekcerts_get_my_certs = "/api/GeekCertificate/GetMyCertificates";
    public static final String url_geekcerts_select_certs_for_geek = "/api/GeekCertificate/SelectSertificatesForGeek";
    public static final String url_geekskills_add_skill = "/api/GeekSkills/AddSkill";
    public static final String url_geekskills_get_all_skills = "/api/GeekSkills/GetAllSkills";
    public static final String url_geekskills_get_geek_skills = "/api/GeekSkills/GetSkillsByGeekId";
    public static final String url_geekskills_get_my_skills = "/api/GeekSkills/GetMySkills";
    public static final String url_geekskills_set_skills_for_geek = "/api/GeekSkills/SetSkillsForGeek";
    public static final String url_get_geek_details = "/api/Geek/Details";

    public static final String url_time_to_concrete_geek = "/api/Action/TimeToConcreteGeek";
    public static final String url_time_to_nearest_geek = "/api/Action/TimeToNearestGeek";
    public static final String url_find_geeks = "/api/Action/FindGeeks";
    public static final String url_find_other_geeks = "/api/Action/FindOtherGeeks";
    public static final String url_geek_profile_get = "/api/Geek/GetProfile";
    public static final String url_request_accept = "/api/Order/Accept/%d";		// (long requestId)
    public static final String url_request_reject = "/api/Order/Reject/%d";		// (long requestId)
    public static final String url_request_start = "/api/Order/start/%d";		// (long requestId)
    public static final String url_request_startV2 = "/api/Order/start-v2/%d";		// (long requestId)
    public static final String url_request_fail = "/api/Order/Fail/%d";			// (long requestId)
    public static final String url_request_finish = "/api/Order/Finish/%d";			// (long requestId)
    /**
     * Like the order actions above, these take a single integral id through %d, e.g.
     * String.format(url_request_pause, 7L) gives "/api/Order/Pause/7".
     */
    public static final String url_request_pause = "/api/Order/Pause/%d";
    public static final String url_request_resume = "/api/Order/Resume/%d";
    public static final String url_request_total_time = "/api/Order/TotalTimeSpentOrder/%d";
    public static final String url_request_set_order_completion_parameters = "/api/Order/SetOrderCompletionParameters";

    public static final String url_rate_request = "/api/Order/Review/%d";		// (long orderId)
    public static final String url_request_change_dest = "/api/Order/ChangeDestination/%d";// (long orderId)
    public static final String url_cancel_request = "/api/order/cancel/%d";			// (long orderId)
    public static final String url_pay_request = "/api/Order/Pay/%d";			// (long orderId)

    /**
     * Base address prefixed to every path; must be set before the first request, since each URL is
     * simply this value concatenated with the path.
     */
    public static String service_url = "";
    /**
     * Sent as the Api-Client-Version header on every request, including tryConnectionToServer.
     */
    public static String app_version = "";

    /**
     * Placed after the "#" in the message of every connection WebException thrown in this class.
     */
    public static final String unable_to_connect ="Unable to connect to the server. \nPlease check your connection and try again";
    public static final int unknown_error_occured = 400;
    /**
     * Used here as the code before the "#" in connection WebException messages, giving "408#Unable
     * to connect...".
     */
    public static final int connection_timeout = 408;
    public static final int email_and_password_required = 101;
    public static final int input_parameters_invalid = 210;
    public static final int new_version_exists = 105;

    public static final int user_exists_as_customer = 408;
    public static final int user_exists_as_geek = 407;
    public static final int user_exists = 409;
    public static final int access_token_is_not_valid = 415;
    public static final int not_enough_permissions_to_execute_operation = 103;

    public static final int account_is_still_being_approved = 413;

    public static final int user_is_locked = 414;
    public static final int user_not_geek = 412;
    public static final int incorrect_password = 411;

    public static final int user_not_found = 410;
    public static final int user_with_such_email_is_registered_with_another_role = 427;
    public static final int geek_with_such_email_is_registered = 425;

    public static final int order_cannot_be_canceled_on_this_phase = 432;
    public static final int cannot_resume_not_paused_order = 441;
    public static final int cannot_pause_not_started_order = 442;

    public static final int invalid_authentication_token = 421;
    public static final int invalid_parameter_for_session_opening = 420;

    public static final int order_creation_error = 444;

    public static final int api_google_query_limit = 450;

    public static final int upgrade_required = 426;

    /**
     * Shared session token read by getToken; if still null, string concatenation puts the literal
     * text "null" into the query.
     */
    public static String token;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final int HTTP_CONNECTION_TIMEOUT = 30;
    private static final int HTTP_SOCKET_TIMEOUT = 40;

    /**
     * One client is reused by every call, so all requests share its connection pool; a connect
     * attempt longer than 30 s or a read stall longer than 40 s raises SocketTimeoutException.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(HTTP_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(HTTP_SOCKET_TIMEOUT, TimeUnit.SECONDS)
                        .build();

    public static Response makePostRequestWithToken(String path, Map params) throws Exception{
        // Gson writes the map as a JSON object body, while the token goes only into the query
        // string, e.g. path "/api/x" becomes "/api/x?token=T".
        return makePostRequest(path+"?token="+getToken(), new GsonBuilder().create().toJson(params, Map.class));
    }

    public static Response makePostRequestWithTokenAndParams(String path, String params, Map postParams) throws Exception{
        // Extra query text is joined before the token: params "a=1" gives "path?a=1&token=T",
        // while null or empty params give "path?token=T".
        return makePostRequest((params != null && !params.isEmpty()? path +"?"+ params+"&token=" : path+"?token=")+getToken(), new GsonBuilder().create().toJson(postParams, Map.class));
    }

    public static Response makePostRequestWithTokenAndParams(String path, String params, ArrayList<Long> postParams) throws Exception{
        // Same URL rule as the Map overload, but the list is serialized as a JSON array, e.g.
        // [3,5,8].
        return makePostRequest((params != null && !params.isEmpty()? path +"?"+ params+"&token=" : path+"?token=")+getToken(), new GsonBuilder().create().toJson(postParams, ArrayList.class));
    }

    public static Response makePostRequest(String path, Map params) throws Exception{
        // Sends the JSON body without any token, for calls made before a session exists.
        return makePostRequest(path, new GsonBuilder().create().toJson(params, Map.class));
    }

    public static Response makePostRequestWithToken(String path, String params) throws Exception{
        // The body string is sent unchanged, so the caller must supply valid JSON.
        return makePostRequest(path+"?token="+getToken(), params);
    }

    /**
     * Common POST path for all the overloads above; it makes no status check, so any HTTP status
     * reaches the caller, who owns the returned Response and must read or close its body.
     */
    public static Response makePostRequest(String path, String params) throws Exception{

        SWAGLogger.Log("WebServiceInteraction", "makePostRequest <--");
        // The path may carry the token in its query, hence the masking; the body itself is never
        // logged, only its length.
        SWAGLogger.Log("WebServiceInteraction", maskToken(path));
        SWAGLogger.Log("WebServiceInteraction", "body length: " + (params != null ? params.length() : 0));

        Response response = null;
        try {
            // Every POST is labelled application/json in UTF-8 regardless of what the string
            // contains.
            RequestBody body = RequestBody.create(JSON, params);
            Request request = new Request.Builder()
                    .url(service_url + path)
                    .header("Accept", "application/json")
                    .header("Api-Client-Version", app_version)
                    .post(body)
                    .build();

            // Blocks the calling thread until headers arrive or a timeout fires.
            response = client.newCall(request).execute();
        }catch (ConnectException e){
            throw new WebException(""+ connection_timeout+"#"+ unable_to_connect, "Bad connection");
        } catch (SocketTimeoutException e) {
            throw new WebException(""+ connection_timeout+"#"+ unable_to_connect, "Bad connection");}

        return response;
    }

    public static Response makeGetRequestWithToken(String path, String params) throws Exception
    {
        // The token is appended after existing params with "&", e.g. "pushId=42" becomes
        // "pushId=42&token=T"; makeGetRequest then adds the "?".
        return (params != null)? makeGetRequest(path, params+"&token="+getToken()):makeGetRequest(path,"token="+getToken());
    }

    /**
     * GET counterpart of makePostRequest, with the same headers, the same exception mapping and
     * the same rule that the caller owns the returned Response.
     */
    public static Response makeGetRequest(String path, String params) throws Exception {

        SWAGLogger.Log("WebServiceInteraction", "makeGetRequest <--");
        // Logged unmasked because the token only ever arrives in params, which is masked on the
        // next line.
        SWAGLogger.Log("WebServiceInteraction", path);
        SWAGLogger.Log("WebServiceInteraction", maskToken(params));

        Response response = null;

        try {
            // The "?" is added only for non-empty params, so passing null or "" requests the bare
            // path.
            path =  ((params != null && !params.isEmpty()) ? path +"?"+ params : path);

            Request request = new Request.Builder()
                    .url(service_url + path)
                    .header("Accept", "application/json")
                    .header("Api-Client-Version", app_version)
                    .build();

            response = client.newCall(request).execute();
        }catch (ConnectException e)          {
            throw new WebException(""+ connection_timeout+"#"+ unable_to_connect, "Bad connection");
        } catch (SocketTimeoutException e) {
            throw new WebException(""+ connection_timeout+"#"+ unable_to_connect, "Bad connection");
        }

        return response;
    }

    /**
     * Builds the same URL a GET would use without sending anything, e.g. path "/api/Geek/Details"
     * with "id=5" gives service_url + "/api/Geek/Details?id=5".
     */
    public static String getFullUrl(String path, String params){

        SWAGLogger.Log("WebServiceInteraction", path);
        SWAGLogger.Log("WebServiceInteraction", maskToken(params));

        path = (params != null && !params.isEmpty()? path +"?"+ params : path);
        return service_url + path;
    }

    public static String getToken() {
        return token;
    }

    // Hides the value of a "token=" query parameter before the text is logged
    private static String maskToken(String text) {
        if (text == null) {
            return null;
        }
        // Replaces everything from "token=" up to the next "&" or the end, e.g.
        // "pushId=42&token=abc" logs as "pushId=42&token=***".
        return text.replaceAll("token=[^&]*", "token=***");
    }

    /**
     * The result already begins with "?", so it is appended straight to a path; passing it as
     * params to the helpers above, which add their own "?", would produce two.
     */
    public static String getDeviceParams(UserRole role, String UUID) {

        String deviceType = "android";

        return "?device="+deviceType+"&deviceId="+UUID;

    }

    /**
     * Sends the push id as a token-authenticated GET and reports the server's boolean Data; every
     * failure path returns false instead of throwing.
     */
    public static boolean sendRegistrationId(String registrationId){

        SWAGLogger.Log("WebServiceInteraction", "sendRegistrationId <--");
        SWAGLogger.Log("WebServiceInteraction", "sendRegistrationId : registrationId "+registrationId);

        try{
            Response response = WebServiceInteraction.makeGetRequestWithToken(WebServiceInteraction.url_register_for_push, "pushId="+registrationId);
            if(response != null)
            {
                // string() reads the whole body and closes it, so the body cannot be read a second
                // time.
                String result = response.body().string();
                Gson gson = new Gson();
                ServerResponse.BooleanServerResponse parced = gson.fromJson(result, ServerResponse.BooleanServerResponse.class);
                // A server error is signalled by either field being set, even when the HTTP status
                // is success; the throw lands in the catch below and yields false.
                if(parced.ErrorCode != null || parced.ErrorMessage != null)
                {
                    SWAGLogger.Log("WebServiceInteraction", "sendRegistrationId : "+parced.ErrorMessage);
                    throw new Exception(parced.ErrorMessage);
                }
                SWAGLogger.Log("WebServiceInteraction", "sendRegistrationId -->");
                return parced.Data;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        SWAGLogger.Log("WebServiceInteraction", "sendRegistrationId --> false");
        return false;
    }

    /**
     * Reachability probe: a plain GET of the server root with only the version header; it returns
     * true for any HTTP status, and failures surface as exceptions rather than false.
     */
    public static boolean tryConnectionToServer() throws Exception {

        Response response = null;
        try{
            Request request = new Request.Builder()
                    .url(service_url + "/")
                    .header("Api-Client-Version", app_version)
                    .build();

            response = client.newCall(request).execute();
            // execute either returns a Response or throws, so reaching this line means the server
            // answered.
            return response != null;
        } catch (ConnectException e) {
            throw new WebException("" + WebServiceInteraction.connection_timeout + "#" + unable_to_connect, "Bad connection");
        } catch (SocketTimeoutException e) {
            throw new WebException("" + WebServiceInteraction.connection_timeout + "#" + unable_to_connect, "Bad connection");
        }
    }
}
