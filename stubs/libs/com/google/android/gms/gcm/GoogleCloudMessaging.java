// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), which can't be had.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Registration ids are made up once per app install and kept in this stand-in's preferences. */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The senderIds are ignored and nothing is sent here; the real call blocks on a network
     * request to GCM.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }

    /** The intent's "message_type" extra; a normal message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
