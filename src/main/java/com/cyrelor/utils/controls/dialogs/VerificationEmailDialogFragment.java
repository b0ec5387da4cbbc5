/*
 * Shows an alert telling the user that a verification email was sent to a given address. The
 * address is kept in fragment arguments and inserted into the message text.
 */
package com.cyrelor.utils.controls.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrelor.utils.R;

public class VerificationEmailDialogFragment extends DialogFragment {

    public static VerificationEmailDialogFragment newInstance(String email) {
        VerificationEmailDialogFragment frag = new VerificationEmailDialogFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String email = getArguments().getString("email");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The email is substituted into the localized message template through String.format. The
        // single button has no listener, so pressing it just dismisses the dialog.
        builder.setTitle(R.string.verification_email_dialog_title)
                .setMessage(String.format(getResources().getString(R.string.verification_email_dialog_text), email))
                .setNegativeButton(R.string.verification_email_button_text, null);

        return builder.create();
    }

}
