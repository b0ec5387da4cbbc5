// Stand-in for the Facebook SDK (com.facebook.GraphRequest), which can't be had.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** Only the "me" request: answers with the signed-in account's profile, on the main thread. */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and sends no network request, unlike the SDK; the reply comes from
     * FacebookSdk's stored account.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = FacebookSdk.getSignedInAccount();
            // Only the user id is compared; the token string is never checked.
            if (me == null || accessToken == null || !me.optString("id").equals(accessToken.getUserId())) {
                callback.onCompleted(null, new GraphResponse(null, "Invalid OAuth access token."));
                return;
            }
            String fields = parameters.getString("fields");
            if (fields != null) {
                // only the asked fields (and id) come back, as from the Graph API
                List<String> wanted = Arrays.asList(fields.split(","));
                JSONArray names = me.names();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    if (!name.equals("id") && !wanted.contains(name)) me.remove(name);
                }
            }
            callback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
