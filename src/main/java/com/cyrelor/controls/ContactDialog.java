/*
 * Builds a contact-options dialog whose header, list and cancel text come from resources, and
 * forwards a tapped option to the nearest ContactDialogContainer parent. An IsPhoneMobile argument
 * picks a list with or without a text option. The same flag remaps position 2, so it means email
 * when the text option is absent.
 */
package com.cyrelor.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.controls.dialogs.SWAGDialog;

public class ContactDialog extends SWAGDialog {

	public interface ContactDialogContainer {
		public void onEmailClicked();

		public void onTextClicked();

		public void onCallClicked();
	}

	public static final String IS_PHONE_MOBILE = "IsPhoneMobile";
	/**
	 * Defaults to true, so the list with the text option is used when no argument is passed.
	 */
	public boolean IsPhoneMobile = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey(IS_PHONE_MOBILE)) {
			IsPhoneMobile = arguments.getBoolean(IS_PHONE_MOBILE);
			SWAGLogger.Log(ContactDialog.class.getSimpleName(),
					"onCreate IsPhoneMobile " + IsPhoneMobile);
		}
		this.headerId = R.string.contact_geek;
		if (!IsPhoneMobile)
			this.itemsId = R.array.contact_dialog_no_text;
		else
			this.itemsId = R.array.contact_dialog;
		this.cancelId = R.string.cancel;
		this.onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Taps are ignored without a connection or without a container parent; position 0
				// and positions above 3 do nothing.
				if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
					ContactDialogContainer container = FragmentBase.getParent(
							ContactDialog.this, ContactDialogContainer.class);
					if (container != null)
						switch (position) {
						case 1:
							// Closes the dialog through the cancel button before handing off to
							// the container.
							cancelButton.performClick();
							container.onCallClicked();
							break;
						case 2:
							cancelButton.performClick();
							if (!IsPhoneMobile)
								container.onEmailClicked();
							else
								container.onTextClicked();
							break;
						case 3:
							cancelButton.performClick();
							container.onEmailClicked();
							break;
						default:
							break;
						}
				}
			}
		};
	}
}
