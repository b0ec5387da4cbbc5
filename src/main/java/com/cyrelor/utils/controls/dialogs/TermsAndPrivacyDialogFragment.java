/*
 * Shows either the terms and conditions or the privacy policy in a simple alert dialog. The mode
 * travels through fragment arguments. Each time the dialog starts, a screen-view tracker event is
 * sent.
 */
package com.cyrelor.utils.controls.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;

public class TermsAndPrivacyDialogFragment extends DialogFragment {

    public static TermsAndPrivacyDialogFragment newInstance(DialogMode mode) {
        TermsAndPrivacyDialogFragment dialogFragment = new TermsAndPrivacyDialogFragment();
        Bundle arguments = new Bundle();
        // The enum is stored by its name so that valueOf in onCreateDialog can rebuild it. A
        // fragment recreated by the system gets the same arguments back.
        arguments.putString("mode", mode.toString());
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String dialogModeStr = getArguments().getString("mode");
        DialogMode dialogMode = DialogMode.valueOf(dialogModeStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Any mode other than TermsAndConditions shows the privacy-policy title and text.
        builder.setTitle(dialogMode == DialogMode.TermsAndConditions ? R.string.terms_and_conditions : R.string.privacy_policy)
                .setMessage(dialogMode == DialogMode.TermsAndConditions ? R.string.terms_and_conditions_themselves : R.string.privacy_policy_themselves)
                .setNegativeButton(R.string.close, null).setCancelable(true);

        return builder.create();
    }

    @Override
    public void onStart() {
        // The tracker event fires on every start, so it also fires again when the dialog returns
        // to the foreground.
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Terms of Use and Privacy");
    }

    public enum DialogMode {
        TermsAndConditions, PrivacyPolicy
    }
}
