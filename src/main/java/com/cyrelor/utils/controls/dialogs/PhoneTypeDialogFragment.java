/*
 * Builds a list dialog from the arr_phone_types string array and forwards the chosen string to the
 * subclass's setSelectedPhoneType. An AlertDialog built with setItems closes itself after a
 * choice, so nothing here calls dismiss.
 */
package com.cyrelor.utils.controls.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrelor.utils.R;

/**
 * List of the phone types (arr_phone_types). The picked type is handed to setSelectedPhoneType
 * and the dialog closes.
 */
public abstract class PhoneTypeDialogFragment extends DialogFragment {

    protected abstract void setSelectedPhoneType(String phoneType);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] phoneTypes = getResources().getStringArray(R.array.arr_phone_types);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.phone_type)
                .setItems(phoneTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" indexes the same array that was shown, so the string handed on
                        // is exactly the label that was tapped.
                        setSelectedPhoneType(phoneTypes[which]);
                    }
                });

        return builder.create();
    }
}
