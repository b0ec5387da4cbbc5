/*
 * Base drawer activity that shows one content fragment at a time, with a sliding side menu whose
 * list taps go to the abstract selectItem. onCreate builds the layout and selects item 0. onStart
 * registers the push receiver and analytics sessions, and onStop undoes them. onResume checks Play
 * Services and records this activity in the application, which onPause and onDestroy clear.
 * Pushes, activity results and cancel requests are forwarded to the current fragment or to
 * subclass hooks. A rating prompt and a notification-status event are driven by the Prefs keys
 * hasRated, lastRateDate and notificationStatus.
 */
package com.cyrelor.utils.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.IPushReceiver;
import com.cyrelor.utils.NotificationsUtils;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.dialogs.CustomDialogFragment;
import com.cyrelor.utils.entities.NotificationStatus;
import com.cyrelor.utils.entities.PushType;
import com.cyrelor.utils.outresourcedlibraries.SlideHolder;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.tasks.MyAsyncTask;

public abstract class SWAGMainActivity extends FragmentActivity implements
		IDrawerActivity, SlideHolder.OnSlideListener, CustomDialogFragment.ICustomDialogHolder, MyAsyncTask.IWebServiceExceptionHandler
{
	/**
	 * checkForRate shows the rating prompt once lastRateDate is at least this many milliseconds
	 * old (48 × 3600 × 1000).
	 */
	private static final long TIME_UNTIL_PROMPT = 172800000; // 48H
	private static final long TIME_UNTIL_CHECK_PUSH_ON = 86400000; // 24H

	protected SlideHolder mSlideHolder;
	protected ListView mDrawerList;
	
	protected View cancelRequestLayout;

	public static final String UPGRADE_REQUIRED = "upgradeRequired";

	protected int selectedItem = -1;
	/**
	 * Passed to the Play Services error dialog, so the user's answer comes back to the matching
	 * case in onActivityResult.
	 */
	private final int RQS_GooglePlayServices = 123;

	/**
	 * Set at the end of onResume and cleared in onPause; onOptionsButtonClicked commits its
	 * follow-up dialog only while this is true, because a plain commit() after state is saved
	 * throws.
	 */
	protected boolean isResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "onCreate()");

		// An activity restarted with the RestartError extra shows an error alert before building
		// its own layout.
		if (getIntent().getBooleanExtra("RestartError", false))
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage("Sorry! Error occured.");
			dlgAlert.setTitle(R.string.app_name);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}

		// Zero resources turn off the window transition animation for this activity.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_drawer);

		((TextView)findViewById(R.id.version)).setText(((SWAGUtilsApp)getApplicationContext()).getVersion());
		
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		mSlideHolder.setSpeed(1.0f);
		mSlideHolder.setOnSlideListener(this);

		mDrawerList = (ListView) findViewById(R.id.menu_listview);

		mDrawerList.setAdapter(createDrawerItemsArrayAdapter());
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		cancelRequestLayout = findViewById(R.id.cancel_current_request_layout);

		// Runs only after the adapter, listener and cancel layout are set, so the subclass's
		// selectItem can rely on all of them.
		selectItem(0);
		
		checkForPushOn();
		checkForRate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		registerBroadcast();
		FlurryAgent.onStartSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		AppEventsLogger.activateApp(this);

		// Shows one manual-push dialog per pass; the loop ends only when Prefs.manualPushNumber is
		// no longer positive, and nothing in this loop's own code changes that count except the
		// getManualPush call.
		while (Prefs.manualPushNumber > 0)
		{
			dialogManualServerPush(Prefs.getManualPush(getActivity()));
		}
		
		SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "onStart");
		int status = Prefs.getIntProperty(this, "lastStatus");
		SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "lastStatus " + status);
		// A stored OrderRequestedByUser status is replayed to the current fragment on every start,
		// as if the push had just arrived.
		if (status == PushType.OrderRequestedByUser.getValue())
			onPushReceived(status);

		final Bundle intent_extras = getIntent().getExtras();
		if (intent_extras != null)
		{
			SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "intent_extras != null");
			if (intent_extras.containsKey("Notification clicked"))
			{
				SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "containsKey(\"Notification clicked\")");
				if (intent_extras.getBoolean("Notification clicked"))
				{
					SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "Notification clicked");
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Pairs with registerBroadcast in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(receiver);
		super.onStop();

		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		AppEventsLogger.deactivateApp(this);
	}

	public abstract void logout();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SWAGLogger.Log("SWAGMainActivity", "onActivityResult : requestCode" + requestCode);

		switch (requestCode)
		{
			case RQS_GooglePlayServices:
				// Cancelling the Play Services dialog closes the activity; any other result
				// reselects the first drawer item.
				if (resultCode == Activity.RESULT_CANCELED)
				{
					Toast.makeText(SWAGMainActivity.this,
							"Google Play Services must be installed.",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				else
					// onResume will be called after
					selectItem(0);
				break;
			default:
				// Any other request code is handed to the fragment that getCurrentFragment picks.
				Fragment fragment = getCurrentFragment();
				fragment.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	public void AddFragment(Fragment fragment, String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replaces whatever is in content_frame without a back-stack entry;
		// commitAllowingStateLoss lets this run after state is saved, at the cost of the change
		// being lost on restore.
		ft.replace(R.id.content_frame, fragment, tag);
		ft.commitAllowingStateLoss();
	}

	public void AddFragment(Fragment fragment, String tag, boolean addToBackStack)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Adds on top of the existing content rather than replacing it, so the back entry, named
		// by the tag, pops only this fragment.
		ft.add(R.id.content_frame, fragment, tag);
		if (addToBackStack)
		{
			ft.addToBackStack(tag);
		}
		ft.commitAllowingStateLoss();
	}
	
	void dialogManualServerPush(final String text)
	{
		DialogFragment newFragment = new ManualServerPushDialogFragment();
		// The text travels in the fragment arguments, so a dialog recreated by the fragment
		// manager can still read it in onCreateDialog.
		FragmentArgs.setFragmentArguments(newFragment, "text", text);

		newFragment.show(getSupportFragmentManager(), "dialogManualServerPush");
	}

	/** Public and static, so that the fragment manager can make it again when the screen is restored. */
	public static class ManualServerPushDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A null listener means OK only dismisses the dialog.
			builder.setPositiveButton(android.R.string.ok, null);

			builder.setMessage(getArguments().getString("text"));
			Dialog dialog = builder.create();

			// Must come before the dialog is shown, since window features cannot be requested
			// after content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public void show(FragmentManager manager, String tag) 
		{
			super.show(manager, tag);
		}

		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			super.onDismiss(dialog);
		}
	}

	/**
	 * Returns true only when the current fragment implements IPushReceiver; otherwise the push is
	 * dropped and false is returned.
	 */
	protected boolean onPushReceived(int type)
	{
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof IPushReceiver)
		{
			((IPushReceiver) fragment).onPushReceived(type);
			return true;
		}
		return false;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SWAGLogger.Log("SWAGMainActivity BroadcastReceiver", "onReceive <--");

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SWAGMainActivity.this);
			String messageType = gcm.getMessageType(intent);

			if ("send_error".equals(messageType))
			{
				Log.i("", "It's an error.");
			}
			else if ("deleted_messages".equals(messageType))
			{
				Log.i("", "Deleted messages on the server.");
			}
			else if ("gcm".equals(messageType))
			{
				Log.i("", "It's a regular GCM message, do some work.");

				String notificationType = null;
				String notificationMessage = null;
				// Stays 0 when NotificationType is missing or not an integer, because the parse
				// failure is swallowed; for example "7" gives 7 and "abc" gives 0.
				int type = 0;
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						notificationType = extras
								.containsKey("NotificationType") ? extras
								.getString("NotificationType")
								: null;
						notificationMessage = extras
								.containsKey("NotificationMessage") ? extras
								.getString("NotificationMessage")
								: null;

						if (notificationType != null)
						{
							try
							{
								type = Integer.valueOf(notificationType);
							}
							catch (Exception e)
							{
								
							}
						}
					}
				}
				SWAGLogger.Log("onReceive", "type : " + String.valueOf(type));
				// Only a ManualServerPush with a non-empty message opens the dialog; every other
				// type, including the 0 fallback, goes to the current fragment.
				if (type == PushType.ManualServerPush.getValue()
						&& notificationMessage != null
						&& !notificationMessage.isEmpty())
				{
					dialogManualServerPush(notificationMessage);
				}
				else
				{
					SWAGMainActivity.this.onPushReceived(type);
				}
			}
			SWAGLogger.Log("SWAGMainActivity BroadcastReceiver", "onReceive -->");
		}
	};

	private void registerBroadcast()
	{
		// Register reception of C2DM messages
		IntentFilter filter = new IntentFilter();
		// The package-name category and the SEND permission limit delivery to messages for this
		// app from senders holding that permission.
		filter.addAction("com.google.android.c2dm.intent.RECEIVE");
		filter.addCategory(getApplicationContext().getPackageName());
		registerReceiver(receiver, filter, "com.google.android.c2dm.permission.SEND", null);
	}

	@Override
	protected void onResume()
	{
		// Runs before super.onResume; its result is ignored here, and an unrecoverable error
		// finishes the activity.
		checkPlayServices();

		((SWAGUtilsApp)getApplicationContext()).setCurrentActivity(this);
		super.onResume();
		isResumed = true;
		SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "onResume");
		final Bundle intent_extras = getIntent().getExtras();
		if (intent_extras != null)
		{
			if (intent_extras.containsKey("Notification clicked"))
			{
				if (intent_extras.getBoolean("Notification clicked"))
				{
					SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "Notification clicked");

				}
			}
		}
	}

	protected boolean checkPlayServices()
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS)
		{
			SWAGLogger.Log("SWAGMainActivity", "selectItem : isGooglePlayServicesAvailable status is not SUCCESS");

			// A recoverable error shows the system dialog, whose outcome returns through
			// onActivityResult with RQS_GooglePlayServices.
			if (GooglePlayServicesUtil.isUserRecoverableError(status))
			{
				SWAGLogger.Log("SWAGMainActivity", "selectItem : isUserRecoverableError status is true");

				GooglePlayServicesUtil.getErrorDialog(status, this,
						RQS_GooglePlayServices).show();
				SWAGLogger.Log("SWAGMainActivity", "selectItem : should have shown getErrorDialog");

			}
			else
			{
				SWAGLogger.Log("SWAGMainActivity", "selectItem : isUserRecoverableError status is false");

				Toast.makeText(this, "This device is not supported.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		clearReferences();
		isResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		clearReferences();
		super.onDestroy();
	}

	protected abstract void selectItem(int position);

	protected abstract DrawerItemsArrayAdapter createDrawerItemsArrayAdapter();

	public class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id)
		{
			selectItem(position);
		}
	}

	private void checkForRate()
	{
		// Once hasRated is true, the prompt never appears again.
		if (!Prefs.getBooleanProperty(this, "hasRated"))
		{
			long date = Prefs.getLongProperty(this,	"lastRateDate", 0);
			// The first check only starts the countdown; for example, a first launch at time T
			// shows the prompt on the first onCreate at or after T + 172800000.
			if (date == 0)
			{
				date = System.currentTimeMillis();
				Prefs.setLongProperty(this, "lastRateDate", date);
			}
			else if (date + TIME_UNTIL_PROMPT <= System.currentTimeMillis())
			{
				CustomDialogFragment ratefragment = CustomDialogFragment.newInstance(
						R.string.what_do_you_think, 
						0,
						R.string.not_for_me, 
						R.array.what_do_you_think_dialog);

				FragmentManager fm = getSupportFragmentManager(); 
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.content_frame, ratefragment, "ratefragment");
				ft.addToBackStack("ratefragment");
				ft.commit();

				// With lastRateDate removed, the next check reads the default 0 and restarts the
				// 48-hour countdown from then.
				Prefs.clearPreferences(this, "lastRateDate");
			}
		}
	}

	@Override
	public void onOptionsButtonClicked(String tag, int position)
	{
		// Pops the dialog that was just answered before deciding what to show next.
		onRateDialogDismissed();

		// A tag equal to the what_do_you_think string marks an answer to the first dialog; any
		// other tag is treated as an answer to the thanks dialog.
		if (getResources().getString(R.string.what_do_you_think).equals(tag)) {
			CustomDialogFragment ratefragment = CustomDialogFragment.newInstance(
					R.string.thanks_, 
					R.string.would_you_mind_helping,
					R.string.no_thanks, 
					R.array.rate_dialog);

			if (isResumed) {
				FragmentManager fm = getSupportFragmentManager(); 
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.content_frame, ratefragment, "ratefragment");
				ft.addToBackStack("ratefragment");
				ft.commit();
			}
			else
				SWAGLogger.Log(SWAGMainActivity.class.getSimpleName(), "SWAGMainActivity not resumed");
		} else {
			// Option 0 records the rating and calls the subclass's onRate; any other option
			// restarts the countdown from now.
			if (position == 0)
			{
				Prefs.setBooleanProperty(this, "hasRated", true);
				onRate();
			} else {
				Prefs.setLongProperty(this, "lastRateDate", System.currentTimeMillis());
			}
		}
	}

	@Override
	public void onNegativeButtonClicked(String tag)
	{
		// Declining either dialog sets hasRated, which stops all later prompts.
		Prefs.setBooleanProperty(this, "hasRated", true);
		onRateDialogDismissed();
	}

	public void onRateDialogDismissed()
	{
		// Inclusive popping removes the ratefragment entry and every entry above it, immediately
		// rather than on the next frame.
		getSupportFragmentManager().popBackStackImmediate("ratefragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void clearReferences()
	{
		SWAGUtilsApp app = ((SWAGUtilsApp) getApplicationContext());
		Activity currActivity = app.getCurrentActivity();
		// Clears the application's reference only when it still points here, so an activity that
		// registered itself in its own onResume is left alone.
		if (currActivity != null && currActivity.equals(this))
			app.setCurrentActivity(null);
	}

	public abstract void onRate();

	private void checkForPushOn()
	{
		NotificationStatus notifStatus = NotificationsUtils.isNotificationEnabled(this);
		SWAGLogger.Log(NotificationsUtils.class.getSimpleName(), "messages notifStatus " + NotificationStatus.toString(notifStatus));

		// The analytics event is sent on the first check and afterwards only when the notification
		// status differs from the stored value.
		if (!Prefs.containsProperty(this, "notificationStatus") || Prefs.getIntProperty(this, "notificationStatus") != notifStatus.getValue())
		{
			Prefs.setIntegerProperty(this, "notificationStatus", notifStatus.getValue());
			((SWAGUtilsApp)getActivity().getApplication()).sendEvent(getString(R.string.push_notifications_status), NotificationStatus.toString(notifStatus));
		}
	}

	@Override
	public void switchDrawer()
	{
		// Hides the keyboard before toggling, so it does not stay over the opening menu.
		Utils.hideKeyboard(SWAGMainActivity.this, mSlideHolder);
		mSlideHolder.toggle();
	}
	
	public Fragment getCurrentFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		// The first fragment in the manager's list is treated as the current one; a replaced
		// fragment leaves an empty slot in that list.
		for (Fragment fragment : fm.getFragments())
			if (fragment != null)
				return fragment;
		// Reached when the manager holds no non-null fragment; callers such as onPushReceived then
		// treat the push as unhandled.
		return null;
	}

	@Override
	public void onSlideCompleted(boolean opened)
	{
		if (opened)
			Utils.hideKeyboard(SWAGMainActivity.this, mSlideHolder);
	}
	
	@Override
	public void canCancelCurrentRequest(final boolean can)
	{
		// Shows the cancel layout while the current request can be cancelled and removes it from
		// layout otherwise.
		cancelRequestLayout.setVisibility(can ? View.VISIBLE : View.GONE);
	}
	
	public abstract void onCancelRequest(View view);

	public abstract void selectContactUs();

	@Override
	public boolean isAvailable()
	{
		// Reports the activity unusable as soon as it starts finishing, before onDestroy runs.
		return !isFinishing();
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void onLockedException()
	{
		SWAGLogger.LogDebug("SWAGMainActivity : onLockedException()");
		// A locked-account error from a web task logs the user out through the subclass.
		logout();
	}
}
