/*
 * Lets the user email the other party of the pending request. Send builds a MyAsyncTask that calls
 * UserModule.sendEmail off the main thread and shows a progress view inside the send button. On a
 * true result the task closes the dialog by clicking the cancel button. Cancel, a click on the
 * root view and a successful send all pop the parent fragment's child back stack. The send button
 * and its label are enabled only while the most recently edited field holds text.
 */
package com.cyrelor.utils.controls.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;

public class EmailDialog extends Fragment {

    public static final String TAG = "EmailDialog";

    /**
     * Closes the dialog; its click is reused to close after a successful send.
     */
    protected Button cancelButton;

    EditText emailSubject;
    EditText emailText;

    /**
     * progress and text sit inside sendButton; the task swaps their visibility while sending.
     */
    View progress;
    TextView text;
    View sendButton;

    /**
     * Kept so taps are ignored while a send runs and so onDetach can cancel it.
     */
    MyAsyncTask<Void,Boolean> startRequestTask;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_swag_email, container, false);
    }

    private View.OnClickListener onSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only a running send blocks a new one; a finished task is replaced by a fresh one.
            if (startRequestTask != null && startRequestTask.getStatus() == AsyncTask.Status.RUNNING)
                return;

            long userId;

            // The Geek app type mails the pending request's customer; any other app type mails the
            // request's geek.
            if( ( (SWAGUtilsApp) getActivity().getApplicationContext()).SWAGAppType == SWAGUtilsApp.AppType.Geek )
            {
                userId = ((SWAGUtilsApp) getActivity().getApplicationContext()).RequestManager.getPendingRequest().CustomerId;
            }
            else {
                userId = ((SWAGUtilsApp) getActivity().getApplicationContext()).RequestManager.getPendingRequest().geekID;
            }
            initStartRequestTask( userId, emailSubject.getText().toString(), emailText.getText().toString(), progress, text);
        }
    };

    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), EmailDialog.this.getView());
            EmailDialog.this.getParentFragment().getChildFragmentManager().popBackStackImmediate();
        }
    };

    /**
     * Shared by both fields, so it judges only the field just edited: with body "hi" and the
     * subject then cleared, the length seen is 0 and send is disabled although the body still has
     * text.
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            text.setEnabled(s.length() > 0);
            sendButton.setEnabled(s.length() > 0);
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailText = (EditText) view.findViewById(R.id.email_body);
        emailText.addTextChangedListener(watcher);
        emailSubject = (EditText) view.findViewById(R.id.email_subject);
        emailSubject.addTextChangedListener(watcher);
        cancelButton = (Button) view.findViewById(R.id.bottom_button);
        cancelButton.setOnClickListener(onCancelClickListener);
        sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(onSendClickListener);
        sendButton.setEnabled(false);
        text = (TextView) sendButton.findViewById(R.id.text);
        text.setText(R.string.send_email);
        text.setEnabled(false);
        progress = sendButton.findViewById(R.id.progress);

        // A click on the root view closes the dialog the same way the cancel button does.
        view.setOnClickListener(onCancelClickListener);
    }

    @Override
    public void onDetach() {
        // Cancels any pending send and hides the keyboard before the fragment leaves its activity.
        Utils.cancelTask(startRequestTask);
        Utils.hideKeyboard(getActivity(), getView());
        super.onDetach();
    }

    private void initStartRequestTask( final long userId, final String subject, final String message, final View progress, final View text)
    {
        // Errors are routed to the nearest parent implementing IWebServiceExceptionHandler, as
        // found by FragmentBase.getParent.
        startRequestTask = new MyAsyncTask<Void, Boolean> (FragmentBase.getParent(this, MyAsyncTask.IWebServiceExceptionHandler.class)) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.setVisibility(View.VISIBLE);
                text.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFinish() {
                // Only the progress view is hidden here; onFail restores the label, while on
                // success the dialog closes.
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            protected ServerResponse<Boolean> doInBackground(Void... params) {
                // An empty body skips the server and returns a false response; an exception does
                // the same, with its message kept in exceptionMessage.
                if( !message.isEmpty() )
                {
                    try {
                        return UserModule.sendEmail(userId, subject, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        exceptionMessage = e.getMessage();
                    }
                }
                return new ServerResponse<Boolean>(false);
            }

            @Override
            public void onSuccess(Boolean result) {
                // A false result is handled like an error with no message.
                if (result)
                    cancelButton.performClick();
                else
                    onFail(null);
            }

            @Override
            public void handleError(ServerResponse<Boolean> response) {
                onFail(response.ErrorMessage);
            }

            // Passes the message on with a null second argument, then shows the label again so the
            // user can retry.
            public void onFail(String exception) {
                super.onFail(exception, null);
                text.setVisibility(View.VISIBLE);
            }
        };
        startRequestTask.setContext((SWAGUtilsApp)getActivity().getApplicationContext());
        startRequestTask.execute();

    }

}
