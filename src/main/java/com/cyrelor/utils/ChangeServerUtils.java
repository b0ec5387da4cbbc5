/*
 * Shows a dialog for choosing the web-service address, either from preset radio buttons or as a
 * typed custom address. The choice goes to the "main_server_url" preference and to
 * WebServiceInteraction.service_url. A preset is applied at once. A custom address is first
 * checked by fetching the API versions in the background, and it is kept only if the result is
 * non-null. The OK handler is attached in onStart, after the dialog is shown, so that a failed
 * check can leave the dialog open.
 */
package com.cyrelor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cyrelor.utils.entities.ApiVersion;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

public class ChangeServerUtils {

    public void showChangeServerDialog(final Context context,final FragmentManager fragmentManager){
        String TAG = "change_server_tag";

        final DialogFragment changeServerFragment = new ChangeServerDialogFragment();


        // The tag lets the fragment manager find this dialog again and restore it.
        changeServerFragment.show(fragmentManager, TAG);
    }

    /** Public and static, so that the fragment manager can make it again when the screen is restored. */
    public static class ChangeServerDialogFragment extends DialogFragment {

        /**
         * These views and this state are set in onCreateDialog and onStart, and the button
         * handlers and the version check use them.
         */
        EditText ipEt;
        RadioGroup radioGroup;
        String currentUrl;
        AlertDialog dialogChangeServer;
        Button positiveButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getActivity().getString(R.string.want_to_change_server_q));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.change_server_layout, null);

            // The stored address decides which button starts checked.
            currentUrl = Prefs.getStringProperty(getActivity(), "main_server_url");
            radioGroup = (RadioGroup) v.findViewById(R.id.urls_group);
            ipEt = (EditText) v.findViewById(R.id.ip_et);

            // Only the custom-address button makes the text field editable.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId == R.id.ip_server_link){
                        ipEt.setEnabled(true);
                    } else{
                        ipEt.setEnabled(false);
                    }
                }
            });

            boolean urlSelected = false;
            // Scans every child except the last and checks the one whose label equals the stored
            // address. Each child scanned must be a RadioButton, or the cast throws.
            for(int i = 0;i<radioGroup.getChildCount()-1;i++){
                RadioButton each = (RadioButton)radioGroup.getChildAt(i);
                if(currentUrl.equals(each.getText())) {
                    each.setChecked(true);
                    urlSelected = true;
                    break;
                }
            }

            // An address that matches no preset label is shown as a custom entry, with the text
            // field prefilled.
            if(!urlSelected) {
                RadioButton customChoice = (RadioButton) radioGroup.findViewById(R.id.ip_server_link);
                customChoice.setChecked(true);
                ipEt.setText(currentUrl);
            }


            builder.setView(v);

            // A null listener only creates the button. A builder listener would always dismiss the
            // dialog, so the real handler is set in onStart.
            builder.setPositiveButton(android.R.string.ok,null);
            builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.hideKeyboard(getActivity(), getView());
                }
            });
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
            dialogChangeServer = (AlertDialog) getDialog();
            if (dialogChangeServer != null) {
                positiveButton = dialogChangeServer.getButton(Dialog.BUTTON_POSITIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The live-server string is the fallback when no preset in the scanned
                        // range is checked.
                        String newUrl = getActivity().getString(R.string.live_server_link);
                        if (!((RadioButton) radioGroup.findViewById(R.id.ip_server_link)).isChecked()) {

                            // Takes the label of the first checked button among all children
                            // except the last.
                            for (int i = 0; i < radioGroup.getChildCount() - 1; i++) {
                                RadioButton each = (RadioButton) radioGroup.getChildAt(i);
                                if (each.isChecked()) {
                                    newUrl = each.getText().toString();
                                    break;
                                }
                            }

                            onChangeServerSucceded(newUrl);
                        } else {
                            newUrl = ipEt.getText().toString();
                            // The custom address becomes the current service_url during the check.
                            // A failed check restores the stored address from preferences.
                            WebServiceInteraction.service_url = newUrl;
                            getVersionTask(getActivity(), newUrl);
                        }
                    }
                });
            }
        }

        public void getVersionTask(final Context context,final String newUrl){
            SWAGLogger.Log(ChangeServerUtils.class.getSimpleName(),
                    "newUrl " + newUrl);
            // With a null context or no connection, the change fails at once. The application
            // context must be a SWAGUtilsApp, or the cast throws.
            if(context!=null && ((SWAGUtilsApp)context.getApplicationContext()).checkInternetConnection()){
                new AsyncTask<Void, Void, ApiVersion>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // OK stays disabled until the request finishes, so a second check cannot
                        // start meanwhile.
                        positiveButton.setEnabled(false);
                    }

                    @Override
                    protected ApiVersion doInBackground(Void... params) {
                        ApiVersion result = null;
                        try {
                            // Any exception leaves the result null, which counts as a failed
                            // check.
                            result = UserModule.getApiVersions();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ApiVersion result) {
                        super.onPostExecute(result);
                        positiveButton.setEnabled(true);

                        SWAGLogger.Log(ChangeServerUtils.class.getSimpleName(),
                                "ApiVersion " + result);

                        // A cancelled task changes nothing, apart from enabling OK again.
                        if (!isCancelled()){
                            if(result!=null){
                                onChangeServerSucceded(newUrl);
                            } else{
                                onChangeServerNotSucceded();
                            }
                        }
                    }

                }.execute();
            } else{
                onChangeServerNotSucceded();
            }
        }

        /**
         * Saves the address, makes it current and closes the dialog. It is used both for presets
         * and for confirmed custom addresses.
         */
        public void onChangeServerSucceded(String url){
            Prefs.setStringProperty(getActivity(), "main_server_url", url);
            WebServiceInteraction.service_url = url;
            Utils.hideKeyboard(getActivity(), getView());
            SWAGLogger.Log(ChangeServerUtils.class.getSimpleName(),
                    "Server was changed -> " + url);
            Toast.makeText(getActivity(), "Server was changed!", Toast.LENGTH_SHORT).show();
            dialogChangeServer.dismiss();
        }

        /**
         * The dialog stays open, so the user can fix the address or pick a preset.
         */
        public void onChangeServerNotSucceded(){
            SWAGLogger.Log(ChangeServerUtils.class.getSimpleName(),
                    "onChangeServerNotSucceded");
            Utils.displayToastOnScreenCenter(getActivity(),
                    "Connection to the server failed!");
            WebServiceInteraction.service_url = Prefs.getStringProperty(getActivity(),
                    "main_server_url");
        }
    }
}
