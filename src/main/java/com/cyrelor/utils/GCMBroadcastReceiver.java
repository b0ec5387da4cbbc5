/*
 * Turns an incoming push intent into a notification and records its status in preferences. Text,
 * order id, sound and type are read from string extras. The notification is shown through
 * NotificationsUtils, with the icon and the activity to open supplied by subclasses. A
 * manual-server push is saved as a manual push only when the app is not in the foreground. Every
 * other type is stored as the last status and status text.
 */
package com.cyrelor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyrelor.utils.entities.PushType;
import com.cyrelor.utils.prefs.Prefs;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    final String TAG = "GCMMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        SWAGLogger.Log(TAG,"onReceive <--");
        Bundle extras = intent.getExtras();
        if (extras != null) {

            String text = null;
            if (extras.containsKey("NotificationMessage"))
                text = extras.getString("NotificationMessage");


            // The id stays -1 when OrderId is missing or not a number. For example, "12a" throws
            // and is logged.
            int id = -1;
            try {
                String tmp = null;
                if (extras.containsKey("OrderId"))
                    tmp = extras.getString("OrderId");
                if (tmp != null)
                    id = Integer.valueOf(tmp);

            } catch (Exception ex){

                SWAGLogger.Log(TAG,"exception");

                ex.printStackTrace();
            }

            String sound = null;
            if (extras.containsKey("Sound"))
                sound = extras.getString("Sound");

            // The type defaults to 0 when the extra is missing or cannot be parsed, and a bad
            // value is ignored without logging.
            int type = 0;
            if (extras != null){
                String tmp = null;
                if (extras.containsKey("NotificationType"))
                        tmp = extras.getString("NotificationType");

                if (tmp != null)
                    try {
                        type = Integer.valueOf(tmp);
                    } catch (Exception ex){

                    }
            }


            boolean inForeground = false;
            if (!Utils.isInForeground2(context)) {
                SWAGLogger.Log(TAG,"!Utils.isInForeground");
                NotificationsUtils.showNotification(context, text, id, getIcon(), sound, type,getActivityClass(),true);
            } else {
                NotificationsUtils.showNotification(context, text, id, getIcon(), sound, type,getActivityClass(),false);
                inForeground = true;
                SWAGLogger.Log(TAG,"Utils.isInForeground");
            }

            if (type != PushType.ManualServerPush.getValue()){
                Prefs.setIntegerProperty(context,"lastStatus",type);
                Prefs.setStringProperty(context,"lastStatusText",text);
            }else{
                if(!inForeground)
                    Prefs.setManualPush(context,text);
            }

            SWAGLogger.Log(TAG, "text : " + text);
            SWAGLogger.Log(TAG, "type : " + String.valueOf(type));
        }

        SWAGLogger.Log(TAG,"onReceive -->");
    }

    public abstract Class<?> getActivityClass();

    public abstract int getIcon();
}
