// Stand-in for the Facebook SDK (com.facebook.GraphResponse), which can't be had.
package com.facebook;

import org.json.JSONObject;

/**
 * Lacks the SDK's getJSONObject and getError accessors.
 */
public class GraphResponse {
    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + json + ", error: " + error + "}";
    }
}
