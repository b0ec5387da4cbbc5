/*
 * Turns a web-service JSON reply into a typed object holding an error code, an error message and a
 * payload. The static parser reads the OkHttp body as text and has Gson fill the concrete subclass
 * the caller names. It then either returns that object or throws a WebException built from its
 * error fields. Each nested subclass fixes T to one concrete type, so Gson can read Data as that
 * type through the subclass's generic superclass.
 */
package com.cyrelor.utils.webserviceinteraction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.Badge;
import com.cyrelor.utils.entities.Company;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.GeekProfile;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.GetGeekStatusResponse;
import com.cyrelor.utils.entities.HiringDataObject;
import com.cyrelor.utils.entities.InvitedUsersCount;
import com.cyrelor.utils.entities.LoginResponce;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.OrderHistoryArray;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.Review;
import com.cyrelor.utils.entities.TotalTime;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.tasks.HiringTask;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;

public class ServerResponse<T> {
    /**
     * Gson matches JSON keys to these field names exactly, so renaming a field changes the keys
     * that are read.
     */
    public String ErrorCode;
    public String ErrorMessage;
    public T Data;

    /**
     * The nested subclasses' implicit constructors reach this private constructor because they are
     * declared inside this class.
     */
    private ServerResponse() {
    }

    public ServerResponse(T data) {
        this.Data = data;
    }

    /**
     * Returns null when response is null or the body cannot be read. It throws WebException when
     * the JSON is malformed, when parsing yields null, or when an error field is set and
     * returnDataIfErrorParsed is false.
     */
    public static <S extends ServerResponse<?>> S parseServerResponse(Response response, Class<S> classOfST, boolean returnDataIfErrorParsed) throws WebException {
        SWAGLogger.Log(ServerResponse.class.getSimpleName(), "response : " + response);
        S serverResponse = null;
        if (response != null) {
            String result = null;
            try {
                // OkHttp's string() consumes the body, so the response cannot be read again after
                // this.
                result = response.body().string();
                SWAGLogger.Log(ServerResponse.class.getSimpleName(), "result " + result);
                Gson gson = new Gson();
                serverResponse = gson.fromJson(result, classOfST);
                // Gson returns null for an empty body, which is reported the same way as malformed
                // JSON.
                if (serverResponse == null) {
                    throw new WebException(response.code() + "#" + response.message(), "Invalid response");
                }
                // Either error field alone counts as an error. For {"ErrorMessage":"x"} with the
                // flag false, the exception text is "null#x". With the flag true, the same object
                // is returned so the caller can inspect the error fields itself.
                if ((serverResponse.ErrorCode == null && serverResponse.ErrorMessage == null) || returnDataIfErrorParsed) {
                    SWAGLogger.Log(ServerResponse.class.getSimpleName(), "result " + serverResponse.Data);
                    return serverResponse;
                } else {
                    SWAGLogger.Log(ServerResponse.class.getSimpleName(), "result " + serverResponse.ErrorMessage);
                    throw new WebException(serverResponse.ErrorCode + "#" + serverResponse.ErrorMessage, "Server error message");
                }
            } catch (IOException e) {
                // The read failure is only logged, so control falls through and the method returns
                // null.
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // Uses the HTTP status and reason phrase because the body gave no usable error
                // fields.
                throw new WebException(response.code() + "#" + response.message(), "Invalid response");
            }
        }
        return serverResponse;
    }

    public static class StringServerResponse extends ServerResponse<String> {
    }

    public static class BooleanServerResponse extends ServerResponse<Boolean> {
    }

    public static class DoubleServerResponse extends ServerResponse<Double> {
    }

    public static class LongServerResponse extends ServerResponse<Long> {
    }

    public static class InvitedUsersCountServerResponse extends ServerResponse<InvitedUsersCount> {
    }

    public static class ArrayIntegerServerResponse extends ServerResponse<ArrayList<Integer>> {
    }

    public static class UserProfileServerResponce extends ServerResponse<UserProfile> {
    }

    public static class GeekProfileServerResponce extends ServerResponse<GeekProfile> {
    }

    public static class GeekSkillsServerResponce extends ServerResponse<ArrayList<GeekSkillCert>> {
    }

    public static class RelocationCitiesServerResponce extends ServerResponse<ArrayList<HiringTask.RelocationCity>> {
    }

    public static class DesignFactorServerResponce extends ServerResponse<ArrayList<HiringTask.DesignFactor>> {
    }

    public static class HiringOptionsServerResponce extends ServerResponse<HiringDataObject> {
    }

    public static class BadgeInfoServerResponce extends ServerResponse<Badge> {
    }

    public static class ReviewsServerResponce extends ServerResponse<ArrayList<Review>> {
    }

    /**
     * GeekSkillsServerResponce above has the same payload type, so both parse identical JSON.
     */
    public static class GeekCertsServerResponce extends ServerResponse<ArrayList<GeekSkillCert>> {
    }

    public static class RecentPlacesServerResponce extends ServerResponse<ArrayList<MapPlace>> {
    }

    public static class CompanyFilterServerResponse extends ServerResponse<ArrayList<Company>> {
    }

    public static class GeeksServerResponce extends ServerResponse<ArrayList<GeekOnMap>> {
    }

    public static class GeekServerResponce extends ServerResponse<GeekOnMap> {
    }

    public static class RequestServerResponce extends ServerResponse<Request> {
    }

    public static class TotalTimeServerResponce extends ServerResponse<TotalTime> {
    }

    public static class RequestsServerResponce extends ServerResponse<ArrayList<Request>> {
    }

    public static class LoginServerResponce extends ServerResponse<LoginResponce> {
    }

    public static class GetGeekStatusServerResponse extends ServerResponse<GetGeekStatusResponse> {
    }

    public static class OrdersHistoryServerResponce extends ServerResponse<OrderHistoryArray> {
    }
}
