/*
 * Wraps account, profile, review and messaging actions as HTTP calls through WebServiceInteraction
 * and maps the replies onto app entities. Most methods follow one pattern. They build a Map or a
 * Gson JSON string as the body, send it to a fixed path and parse the okhttp Response into a
 * ServerResponse subclass. They log entry and exit with "<--" and "-->" markers and pick a
 * fallback when parsing yields null. Login and sign-up methods unwrap Data and fall back to an
 * empty LoginResponce, while most others return the parsed wrapper or null. The only shared state
 * written here is WebServiceInteraction.token, which checkToken overwrites before its own
 * token-bearing request.
 */
package com.cyrelor.utils.webserviceinteraction;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.ApiVersion;
import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.entities.GeekInterview;
import com.cyrelor.utils.entities.LoginResponce;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.Review;
import com.cyrelor.utils.entities.UserApplication;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.entities.UserRole;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Used to interact with server
 *
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class UserModule {
    // Log tag for the entry and exit messages; getApiVersions logs its raw body under the
    // ServerResponse class name instead.
    private static final String TAG = "UserModule";

    /**
     * Try to login using mail and password
     *
     * @param userRole      User role in App
     * @param email         Users email to login
     * @param password      User password to login
     * @param deviceUUID    A device UUID
     * @return Log in data loaded from the server, or an empty LoginResponce if nothing was parsed
     */
    public static LoginResponce tryLoginWithSWAGEmail(UserRole userRole, String email, String password, String deviceUUID) throws Exception {
        SWAGLogger.Log(TAG, "tryLoginWithSWAGEmail <--");

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        map.put("password", password);
        // Client maps to the ClientApp code and every other role, including a null userRole, maps
        // to the GeekApp code, because null == UserRole.Client is false.
        map.put("Application", userRole == UserRole.Client? UserApplication.toInt(UserApplication.ClientApp): UserApplication.toInt(UserApplication.GeekApp));

		// Credentials travel in the body map, while the device parameters built from role and UUID
		// are appended to the path.
		Response response = WebServiceInteraction.makePostRequest("/api/user/login" + WebServiceInteraction.getDeviceParams(userRole, deviceUUID), map);
		LoginResponce tryLoginWithSWAGEmailResponce;
		// A null parse result leads to a fresh empty LoginResponce, so this method does not return
		// null; on success it returns responce.Data as parsed.
		ServerResponse.LoginServerResponce responce = ServerResponse.LoginServerResponce.parseServerResponse(response, ServerResponse.LoginServerResponce.class, false);
		
		if(responce != null) {
		    SWAGLogger.Log(TAG, "tryLoginWithSWAGEmail -->");
			tryLoginWithSWAGEmailResponce = responce.Data;
		} else {
		    SWAGLogger.Log(TAG, "tryLoginWithSWAGEmail --> (false)");
		    tryLoginWithSWAGEmailResponce = new LoginResponce();
		}
		return tryLoginWithSWAGEmailResponce;
	}

    // Returns the whole parsed wrapper, so the caller keeps the server's error fields, or null
    // when nothing was parsed; the if/else only adds logging.
    public static ServerResponse<UserProfile> getUserProfile() throws Exception {
        SWAGLogger.Log(TAG, "getUserProfile <--");
        Response response = WebServiceInteraction.makeGetRequestWithToken("/api/user/GetProfile", null);
        ServerResponse<UserProfile> getUserProfileResponce;
        ServerResponse.UserProfileServerResponce responce = ServerResponse.UserProfileServerResponce.parseServerResponse(response, ServerResponse.UserProfileServerResponce.class, true);
        if(responce != null) {
            SWAGLogger.Log(TAG, "getUserProfile -->");
            getUserProfileResponce = responce;
        } else {
            SWAGLogger.Log(TAG, "getUserProfile --> (false)");
            getUserProfileResponce = null;
        }

        return getUserProfileResponce;
    }

    public static ServerResponse<Boolean> sendUserProfile(UserProfile userProfile) throws Exception {
        SWAGLogger.Log(TAG, "sendUserProfile <--");
        // Clearing the two password fields mutates the caller's profile object, and Gson omits
        // null fields by default, so the password keys are left out of the JSON unless a change
        // was requested.
        if(!userProfile.ChangePassword) {
            userProfile.Password = null;
            userProfile.ConfirmPassword = null;
        }
        // The body is a JSON string of the whole profile rather than a hand-built map, so every
        // serializable field of UserProfile is sent.
        Response response = WebServiceInteraction.makePostRequestWithToken("/api/user/UpdateProfile", new Gson().toJson(userProfile));

        ServerResponse<Boolean> sendUserProfileResponce;
        // Same contract as getUserProfile: the parsed wrapper or null.
        ServerResponse.BooleanServerResponse parced = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
        if(parced != null) {
            SWAGLogger.Log(TAG, "sendUserProfile -->");
            sendUserProfileResponce = parced;
        } else {
            SWAGLogger.Log(TAG, "sendUserProfile --> (false)");
            sendUserProfileResponce = null;
        }
        return sendUserProfileResponce;
    }

    public static LoginResponce socialLogin(UserRole userRole, String socialNetworkToken, AuthMethod networkMethod, String deviceUUID) throws Exception {
        SWAGLogger.Log(TAG, "socialLogin <--");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("token", socialNetworkToken);
        // Same role-to-application mapping as the email login; here the network token replaces
        // email and password.
        map.put("Application", userRole == UserRole.Client? UserApplication.toInt(UserApplication.ClientApp): UserApplication.toInt(UserApplication.GeekApp));

        String url = "";
        // Each supported AuthMethod selects its own login path; a null networkMethod throws
        // NullPointerException here, as any switch on a null enum does.
        switch(networkMethod) {
            case Facebook:
                url = "/api/user/FacebookLogin";
                break;
            case GooglePlus:
                url = "/api/user/GoogleLogin";
                break;
            case LinkedIn:
                url = "/api/user/LinkedInLogin";
                break;
        }

        Response response = WebServiceInteraction.makePostRequest(url + WebServiceInteraction.getDeviceParams(userRole, deviceUUID), map);
        LoginResponce socialLoginResponce;
        // Same fallback as the email login: an empty LoginResponce when nothing was parsed,
        // otherwise responce.Data.
        ServerResponse.LoginServerResponce responce = ServerResponse.LoginServerResponce.parseServerResponse(response, ServerResponse.LoginServerResponce.class, false);

        if(responce != null) {
            SWAGLogger.Log(TAG, "socialLogin -->");
            socialLoginResponce = responce.Data;
        } else {
            SWAGLogger.Log(TAG, "socialLogin --> (false)");
            socialLoginResponce = new LoginResponce();
        }

        return socialLoginResponce;
    }

    public static LoginResponce socialSignUp(String socialNetworkToken, AuthMethod networkMethod, UserProfile user, String deviceUUID) throws Exception {
        SWAGLogger.Log(TAG, "socialSignUp <--");
        Map<String, Object> map = new HashMap<String, Object>();

        // Only client accounts send company and title. A positive CompanyId sends the existing
        // company by id, while 0 or less sends CompanyName, e.g. CompanyId 0 with name "Acme" puts
        // CompanyName "Acme" in the body. Other roles send only the GeekApp application code.
        if(user.RoleId == UserRole.toInt(UserRole.Client)) {
            if(user.CompanyId > 0)
                map.put("CompanyId", user.CompanyId);
            else
                map.put("CompanyName", user.CompanyName);

            map.put("Title", user.Title);
            map.put("Application", UserApplication.toInt(UserApplication.ClientApp));
        } else
            map.put("Application", UserApplication.toInt(UserApplication.GeekApp));

        map.put("Token", socialNetworkToken);
        // Role goes out as the enum's string form, round-tripped from the int RoleId, while
        // Application above goes out as an int.
        String role = UserRole.toString(UserRole.fromInt(user.RoleId));
        map.put("Role", role);
        map.put("Email", user.Email);
        map.put("FirstName", user.FirstName);
        map.put("LastName", user.LastName);
        map.put("Phone", user.Phone);
        map.put("IsPhoneMobile", user.IsPhoneMobile);
        map.put("MailList", user.MailList);
        // The server key InviteCode takes the profile's referralCode value.
        map.put("InviteCode", user.referralCode);
        map.put("PriceRate", user.PriceRate);
        map.put("WorkPlace", user.WorkPlace);
        map.put("Address", user.Address);

        String url = "";
        // Same network-to-path choice as socialLogin, with the SignUp endpoints.
        switch(networkMethod) {
            case Facebook:
                url = "/api/user/FacebookSignUp";
                break;
            case GooglePlus:
                url = "/api/user/GoogleSignUp";
                break;
            case LinkedIn:
                url = "/api/user/LinkedInSignUp";
                break;
        }

        // The role for the device parameters is derived from user.RoleId rather than passed
        // separately, so it matches the Role field in the body.
        Response response = WebServiceInteraction.makePostRequest(url + WebServiceInteraction.getDeviceParams(UserRole.fromInt(user.RoleId), deviceUUID), map);
        LoginResponce socialSignUpResponce;
        ServerResponse.LoginServerResponce responce = ServerResponse.LoginServerResponce.parseServerResponse(response, ServerResponse.LoginServerResponce.class, false);

        if(responce != null) {
            SWAGLogger.Log(TAG, "socialSignUp -->");
            socialSignUpResponce = responce.Data;
        } else {
            SWAGLogger.Log(TAG, "socialSignUp --> (false)");
            socialSignUpResponce = new LoginResponce();
        }

        return socialSignUpResponce;
    }

    public static LoginResponce signUp(UserProfile userProfile, String deviceUUID) throws Exception {
        SWAGLogger.Log(TAG, "signUp <--");
        // The whole profile is serialized as the body, and the device-parameter role comes from
        // its RoleId.
        Response response = WebServiceInteraction.makePostRequest("/api/user/SignUp" + WebServiceInteraction.getDeviceParams(UserRole.fromInt(userProfile.RoleId), deviceUUID), new Gson().toJson(userProfile));
        LoginResponce userSignUpResponce;
        // Same empty-LoginResponce fallback as the other login and sign-up calls.
        ServerResponse.LoginServerResponce responce = ServerResponse.LoginServerResponce.parseServerResponse(response, ServerResponse.LoginServerResponce.class, false);

        if(responce != null) {
            SWAGLogger.Log(TAG, "signUp -->");
            userSignUpResponce = responce.Data;
        } else {
            SWAGLogger.Log(TAG, "signUp --> (false)");
            userSignUpResponce = new LoginResponce();
        }

        return userSignUpResponce;
    }

    public static ServerResponse<Boolean> submitGeekReview(long orderId, float rate, String review, long[] skills) throws Exception {
        SWAGLogger.Log(TAG, "submitGeekRaiting <--");
        SWAGLogger.Log(TAG, "submitGeekRaiting : order id = " + String.valueOf(orderId) + " rate = " + String.valueOf(rate) + " review = " + review);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Notes", review);
        map.put("Rate", rate);
        // Skills is added only for a non-null, non-empty array, so the key is absent when no
        // skills were chosen.
        if(skills != null && skills.length > 0)
            map.put("Skills", skills);

        // The order id is part of the path, e.g. orderId 42 gives /api/Order/Review/42; the
        // class-level DefaultLocale suppression covers this String.format.
        Response response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Review/%d", orderId), map);
        ServerResponse<Boolean> submitGeekReviewResponce;
        ServerResponse.BooleanServerResponse parced = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
        if(parced != null) {
            SWAGLogger.Log(TAG, "submitGeekRaiting -->");
            submitGeekReviewResponce = parced;
        } else {
            SWAGLogger.Log(TAG, "submitGeekRaiting --> (false)");
            submitGeekReviewResponce = null;
        }
        return submitGeekReviewResponce;
    }

    public static ServerResponse.BooleanServerResponse emailValid(String email, int role) throws Exception {
		SWAGLogger.Log(TAG, "userValid <--");
        Response response = WebServiceInteraction.makeGetRequest("/api/user/IsEmailValid", "email=" + URLEncoder.encode(email, "utf-8") + "&role=" + role);
        ServerResponse.BooleanServerResponse parced = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
        SWAGLogger.Log(TAG, "userValid -->");
        return parced;
	}

	public static ServerResponse.BooleanServerResponse invitationCodeValid(String invitationCode) throws Exception {
        SWAGLogger.Log(TAG, "invitationCodeValid <--");
		// Same shape as emailValid: an encoded query value and the parse result returned directly.
		Response response = WebServiceInteraction.makeGetRequest("/api/user/IsInviteCodeValid", "inviteCode=" + URLEncoder.encode(invitationCode, "utf-8"));
		ServerResponse.BooleanServerResponse parced = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
        SWAGLogger.Log(TAG, "invitationCodeValid -->");
        return parced;
	}

    /**
     *  Method to send password to user
     *  email address
     */
    public static boolean remindPassword(String email) throws Exception {
        SWAGLogger.Log(TAG, "remindPassword <--");
        Response response = WebServiceInteraction.makeGetRequest("/api/user/PasswordRemind", "email=" + URLEncoder.encode(email, "utf-8"));
        // Stays false when nothing was parsed; otherwise takes the server's Data flag.
        boolean result = false;
        ServerResponse.BooleanServerResponse responce = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, false);
        if(responce != null) {
            SWAGLogger.Log(TAG, "remindPassword -->");
            result = responce.Data;
        } else {
            SWAGLogger.Log(TAG, "remindPassword --> (false)");
        }
        return result;
    }

    public static ServerResponse<Boolean> sendEmailToContactUs(String subject, String body, MapPlace location) {
        SWAGLogger.Log(TAG, "send Email <--");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Subject", subject);
        map.put("Body", body);
        // Location is sent only when one is given, so the key is absent otherwise.
        if(location != null)
            map.put("Location", location);
        // Any exception from the request or parse is caught and printed, and the method returns
        // null, which is why no throws clause is declared.
        try {
            Response response = WebServiceInteraction.makePostRequestWithToken("/api/ContactUs/SendEmail", map);
            ServerResponse.BooleanServerResponse responce = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);

            if(responce != null) {
                SWAGLogger.Log(TAG, "send Email -->");
                return responce;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWAGLogger.Log(TAG, "send Email --> (false)");
        return null;
    }

    /**
     *  Method to chek saved user token
     */
    public static boolean checkToken(String token) throws Exception {
        SWAGLogger.Log(TAG, "checkToken <--");
        // The candidate token is stored in the shared field before the request so the
        // token-bearing GET uses it, and it remains stored afterwards even when the server answers
        // false.
        WebServiceInteraction.token = token;
        Response response = WebServiceInteraction.makeGetRequestWithToken("/api/user/Autorizated", null);
        boolean result = false;
        ServerResponse.BooleanServerResponse responce = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, false);
        if(responce != null) {
            SWAGLogger.Log(TAG, "checkToken <-- data: " + String.valueOf(responce.Data));
            SWAGLogger.Log(TAG, "checkToken <-- ErrorCode: " + responce.ErrorCode);
            SWAGLogger.Log(TAG, "checkToken <-- ErrorMessage: " + responce.ErrorMessage);
            // Only Data decides the result; ErrorCode and ErrorMessage are logged but not
            // returned, and false is returned when nothing was parsed.
            result = responce.Data;
        }
        return result;
    }

    public static boolean checkConnection() throws Exception {
        SWAGLogger.Log(TAG, "checkConnection <--");
        // Delegates entirely to WebServiceInteraction and propagates its exceptions.
        return WebServiceInteraction.tryConnectionToServer();
    }

    /**
     * Get an API versions of the server.
     * @return ApiVersion parsed from the server response, or null if nothing was parsed
     * @throws Exception
     */
    public static ApiVersion getApiVersions() throws Exception {
        SWAGLogger.Log(TAG, "getApiVersions <--");
        Response response = WebServiceInteraction.makeGetRequest("/api/Action/GetVersions", null);
        ApiVersion getApiResponce;
        // The body is read directly rather than through parseServerResponse, because ApiVersion is
        // parsed from the top-level JSON rather than from a ServerResponse wrapper; okhttp bodies
        // can be read only once.
        String result = response.body().string();
        SWAGLogger.Log(ServerResponse.class.getSimpleName(), "result " + result);
        // Gson returns null for an empty body, which takes the null branch below.
        ApiVersion parced = new Gson().fromJson(result, ApiVersion.class);
        if(parced != null) {
            SWAGLogger.Log(TAG, "getApiVersions -->");
            getApiResponce = parced;
        } else {
            SWAGLogger.Log(TAG, "getApiVersions --> (false)");
            getApiResponce = null;
        }
        return getApiResponce;
    }

    public static ServerResponse<Boolean> logout() {
        SWAGLogger.Log(TAG, "logout <--");
        try {
            // The logout POST carries an empty string body; any exception is printed and turned
            // into a null return.
            Response response = WebServiceInteraction.makePostRequestWithToken("/api/user/Logout", "");
            ServerResponse.BooleanServerResponse logoutResponce = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
            SWAGLogger.Log(TAG, "logout-->");
            return logoutResponce;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWAGLogger.Log(TAG, "logout --> (false)");
        return null;
    }

    public static ServerResponse<ArrayList<Review>> getReviewsList(Long id) throws Exception {
        SWAGLogger.Log(TAG, "getReviewsList <--");
        Response response = WebServiceInteraction.makeGetRequestWithToken("/api/User/Review", "id=" + id);
        ServerResponse.ReviewsServerResponce reviewsResponse = ServerResponse.ReviewsServerResponce.parseServerResponse(response, ServerResponse.ReviewsServerResponce.class, true);
        // Unlike most calls here, success also needs non-null Data, so a parsed reply without a
        // review list still returns null.
        if(reviewsResponse != null && reviewsResponse.Data != null) {
            SWAGLogger.Log(TAG, "getReviewsList -->");
            return reviewsResponse;
        } else {
            SWAGLogger.Log(TAG, "getReviewsList --> (false)");
            return null;
        }
    }

    public static ServerResponse<Boolean> sendSms(long userId, String body) throws Exception {
        SWAGLogger.Log(TAG, "sendSms <--");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("UserId", userId);
        map.put("Message", body);
        try {
            Response response = WebServiceInteraction.makePostRequestWithToken("/api/Call/SendSms", map);
            // A null Response is checked explicitly and returns null before the body is read.
            if(response == null) {
                SWAGLogger.Log(TAG, "sendSms --> (false)");
                return null;
            }
            String res = response.body().string();
            // Parses with Gson directly instead of parseServerResponse; only IOException and
            // JsonSyntaxException are caught below, so other exceptions propagate through the
            // throws clause.
            ServerResponse<Boolean> responce = new Gson().fromJson(res, ServerResponse.BooleanServerResponse.class);
            SWAGLogger.Log(TAG, "sendSms -->");

            return responce;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        SWAGLogger.Log(TAG, "sendSms --> (false)");
        return null;
    }

    public static ServerResponse<Boolean> sendEmail(long userId, String subject, String body) {
        SWAGLogger.Log(TAG, "sendEmail <--");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("UserId", userId);
        map.put("Subject", subject);
        map.put("Body", body);
        try {
            // Same catch-all and null fallback as sendEmailToContactUs, posting to a different
            // endpoint with the recipient's UserId.
            Response response = WebServiceInteraction.makePostRequestWithToken("/api/Action/SendEmail", map);
            ServerResponse.BooleanServerResponse responce = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);

            if(responce != null) {
                SWAGLogger.Log(TAG, "sendEmail -->");
                return responce;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWAGLogger.Log(TAG, "sendEmail --> (false)");
        return null;
    }

    public static String getTwilioToken() {
        SWAGLogger.Log(TAG, "getTwilioToken <--");
        try {
            Response response = WebServiceInteraction.makeGetRequestWithToken("/api/Call/TwilioToken", null);
            if(response == null) {
                SWAGLogger.Log(TAG, "getTwilioToken --> (false)");
                return null;
            }
            String res = response.body().string();
            // Only the Data string is returned; a null parse yields null.
            ServerResponse.StringServerResponse responce = new Gson().fromJson(res, ServerResponse.StringServerResponse.class);
            SWAGLogger.Log(TAG, "getTwilioToken -->");

            return responce == null? null: responce.Data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWAGLogger.Log(TAG, "getTwilioToken --> (false)");
        return null;
    }

    public static ServerResponse<Boolean> sendNewInterview(GeekInterview geekInterview) throws Exception {
        // Copies six interview fields into the body under the server's key names; this call does
        // no entry or exit logging.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GeekId", geekInterview.GeekId);
        map.put("Notes", geekInterview.Notes);
        map.put("SkillIds", geekInterview.SkillIds);
        map.put("CertificateIds", geekInterview.CertificateIds);
        map.put("MaxPriceRate", geekInterview.MaxPriceRate);
        map.put("Status", geekInterview.Status);

        Response response = WebServiceInteraction.makePostRequestWithToken("/api/Interview/New", map);
        // Returns the parse result as is, possibly null, and propagates request exceptions.
        ServerResponse.BooleanServerResponse res = ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
        return res == null? null: res;
    }
}
