/*
 * Supplies the client-side send and call click handlers for the inherited contact-us screen, and
 * points its action bar at this fragment. Sending first checks the subject spinner and the body
 * text. If a connection is available, it then posts the subject, body and last location through an
 * async task. That task swaps the send button for a progress indicator until the request ends.
 * Calling opens the dialer with the customer care number filled in.
 */
package com.cyrelor.contactus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.contactus.ContactUsFragment;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;

public class ContactUsFragmentClient extends ContactUsFragment {


	@Override
	public void setOnSendClickListener() {
		// Only assigns the inherited onSend field; attaching it to a view is left to the base
		// class.
		this.onSend = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Position 0 counts as no subject chosen, so the user must pick a later entry
				// before anything is sent.
				if (subjects.getSelectedItemPosition() == 0) {
					Utils.displayToastOnScreenCenter(getActivity(),
							getString(R.string.subject_required));
					return;
				}
				if (bodyEditText.getText() == null
						|| bodyEditText.getText().toString().trim().isEmpty()) {
					Utils.displayToastOnScreenCenter(getActivity(),
							getString(R.string.body_required));
					return;
				}
				// With no connection nothing is sent and the form keeps what was typed.
				if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
					new SWAGClientAsyncTask<Void, Boolean>(
							ContactUsFragmentClient.this) {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Hides send while the request runs so it cannot be tapped twice;
							// onSuccess or onFail shows it again.
							progress.setVisibility(View.VISIBLE);
							send.setVisibility(View.INVISIBLE);

							if (getActivity() != null)
								Utils.hideKeyboard(getActivity(), bodyEditText);
						}

						@Override
						protected ServerResponse<Boolean> doInBackground(
								Void... arg0) {
							// Runs off the UI thread; the MapPlace pairs the last known location
							// with an empty string.
							return UserModule.sendEmailToContactUs(subjects
									.getSelectedItem().toString(), bodyEditText
									.getText().toString(),
									new MapPlace(getLastLocation(), ""));
						}

						@Override
						public void onSuccess(Boolean result) {
							// A false result is routed into onFail so the send button is restored
							// the same way as after an error.
							if (result) {
								send.setVisibility(View.VISIBLE);
								subjects.setSelection(0);
								bodyEditText.setText("");
								showTransparentMessage(getString(R.string.we_received_your_request));
							} else {
								SWAGLogger
										.Log(ContactUsFragment.class
												.getSimpleName(),
												"send Email failed");
								onFail(null, null);
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onFail(String exception, String type) {
							super.onFail(exception, type);
							send.setVisibility(View.VISIBLE);
						}
					}.execute();
				}
			}
		};
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = (SWAGClientActionBar) view.findViewById(R.id.action_bar);
		actionBar.container = this;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setOncallClickListener() {
		onCall = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				callIntent.setData(Uri.parse("tel:"
						+ getString(R.string.customer_care_number)));
				startActivity(callIntent);
			}
		};
	}
}
