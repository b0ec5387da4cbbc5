package com.cyrelor.utils;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cyrelor.utils.entities.NotificationStatus;
import com.cyrelor.utils.entities.PushType;
import com.cyrelor.utils.prefs.Prefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Util class for displaying notifications
 */
public class NotificationsUtils {
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, one week.
	 */
	private static final long TIME_UNTIL_PUSH_CLICK = 1000l * 60 * 60 * 24 * 7; // 7
																				// days

	/**
	 * Method to check if user disabled notifications in Application settings.
	 * From Android 4.4 the status is read from AppOpsManager. On older versions
	 * it is defined by tracking push notification clicks: if there were
	 * no push notification clicks for a week, the status is NotClicked.
	 * 
	 * @param context
	 * @return NotificationStatus: NotDefined, Off, On, Clicked or NotClicked
	 */
	public static NotificationStatus isNotificationEnabled(Context context) {
		NotificationStatus notificationStatus = NotificationStatus.NotDefined;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SWAGLogger.Log(NotificationsUtils.class.getSimpleName(), "Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");
			AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			// Pass package name and calling uid to checkOpNoThrow() through Java reflection.
			Class<?> c;
			try {
				// checkOpNoThrow and OP_POST_NOTIFICATION are hidden platform members, so they are
				// reached by reflection. Any reflection failure falls through to NotDefined.
				c = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = c.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = c.getDeclaredField(OP_POST_NOTIFICATION);

				// The field is static, so the argument to get is ignored.
				int value = (Integer) (opPostNotificationValue.get(Integer.class));
				int status = (Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
				// Every mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as Off.
				return (status == AppOpsManager.MODE_ALLOWED) ? NotificationStatus.On : NotificationStatus.Off;
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			} catch (NoSuchMethodException e) {

				e.printStackTrace();
			} catch (NoSuchFieldException e) {

				e.printStackTrace();
			} catch (InvocationTargetException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			}
		} else {
			SWAGLogger.Log(NotificationsUtils.class.getSimpleName(), "Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT");
			long lastPushClickDate = Prefs.getLongProperty(context, "lastPushClickDate", 0);
			// A stored click older than a week gives NotClicked. Zero means nothing was recorded,
			// so now is stored and NotDefined is returned, which starts a one-week window. A click
			// within the week gives Clicked.
			if (lastPushClickDate != 0 && (lastPushClickDate + TIME_UNTIL_PUSH_CLICK <= System.currentTimeMillis())) {
				notificationStatus = NotificationStatus.NotClicked;
			} else if (lastPushClickDate == 0) {
				// need to set initial date for tracking
				lastPushClickDate = System.currentTimeMillis();
				Prefs.setLongProperty(context, "lastPushClickDate", lastPushClickDate);
			} else {
				notificationStatus = NotificationStatus.Clicked;
			}
		}
		return notificationStatus;
	}

	/**
	 * Method to show push notification in tray.
	 * 
	 * @param context
	 * @param message
	 *            - notification text
	 * @param notificationId
	 *            - assigned Id. Goes as notification Id field for android
	 *            dismiss it
	 * @param smallIconResourceId
	 *            - ID of resource icon
	 * @param soundResourceName
	 *            name of resource sound
	 * @param pushType
	 *            - push type value, cancel and timeout types dismiss the
	 *            previous notification with the same Id
	 * @param notificationClickGoToActivity
	 *            - Activity started on notification click
	 * @param isNeedDisplayNotification
	 *            - whether icon, title and text are set on the notification
	 */
	public static void showNotification(Context context, String message, int notificationId, int smallIconResourceId, String soundResourceName, int pushType,
			Class<?> notificationClickGoToActivity, boolean isNeedDisplayNotification) {
		// With no message or context, nothing is shown and nothing is dismissed.
		if (message == null || message.isEmpty() || context == null) {
			// nothing to show or handle
			return;
		}

		// Cancel and timeout pushes first remove any notification already posted under the same
		// id.
		if (pushType == PushType.OrderCanceledByUser.getValue() || pushType == PushType.OrderRequestTimeoutByGeek.getValue()) {
			// if previous notification on the same order was send,
			// we'll remove it
			dismissNotification(context, notificationId);
		}

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(message);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		// When false, only the click intent, sound and vibration are set.
		if (isNeedDisplayNotification) {
			mBuilder.setSmallIcon(smallIconResourceId).setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())).setContentText(message)
					.setStyle(bigStyle).setAutoCancel(true);
		}

		SWAGLogger.Log(Utils.class.getSimpleName(), notificationClickGoToActivity.getSimpleName());
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, notificationClickGoToActivity);
		resultIntent.putExtra("Notification clicked", true);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, and the latest extras replace earlier ones.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Non-positive ids all become 1, so such notifications replace one another.
		if (notificationId <= 0) {
			notificationId = 1;
		}

		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		Notification notif = mBuilder.build();

		if (soundResourceName != null && !soundResourceName.isEmpty()) {
			// if resource provided
			if (soundResourceName.equals("order_request.mp3")) {
				Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.order_request);
				mBuilder.setSound(notificationSound);
				// Rebuilt because the Notification built above was created before setSound and
				// does not include it.
				notif = mBuilder.build();
			} else {
				// if not our resource - set default sound from device settings
				notif.defaults |= Notification.DEFAULT_SOUND; // default sound
				SWAGLogger.Log(NotificationsUtils.class.getSimpleName(), "sound name " + soundResourceName);
			}
		} else {
			// if not set - default sound from device settings
			notif.defaults |= Notification.DEFAULT_SOUND; // default sound
			SWAGLogger.Log(NotificationsUtils.class.getSimpleName(), "sound name null");
		}
		notif.defaults |= Notification.DEFAULT_VIBRATE;

		mNotifyMgr.notify(notificationId, notif);
	}

	/**
	 * Method to remove push notification from tray
	 * 
	 * @param context
	 * @param notificationId
	 *            - Id of notification to dismiss
	 */
	public static void dismissNotification(Context context, int notificationId) {
		if (context != null) {
			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(notificationId);
		}
	}
}
