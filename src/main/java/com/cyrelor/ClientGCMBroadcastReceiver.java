/*
 * Supplies the push-notification receiver with its notification icon, a silhouette from Lollipop
 * (API 21) on and the launcher icon before that, and names LoadingActivity as the activity to
 * open.
 */
package com.cyrelor;

import android.os.Build;

import com.cyrelor.utils.GCMBroadcastReceiver;

public class ClientGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	public int getIcon() {
		boolean Lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return Lollipop ? R.drawable.icon_silhouette : R.drawable.ic_launcher;
	}

	@Override
	public Class<?> getActivityClass() {
		return LoadingActivity.class;
	}
}
