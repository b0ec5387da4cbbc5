/*
 * Invite screen logic shared by concrete fragments, which supply the layout and a Context. When
 * online at view creation, it starts two loaders, one for the invited-user counts and one for the
 * referral code. Their callbacks fill text views, and the progress bar is hidden only once both
 * have reported, tracked by two flags. The send button validates the email and starts a third
 * loader that posts the invite. The share button opens a chooser with the referral code. A layout
 * listener keeps a keyboard-open flag so the keyboard can be hidden after either action.
 */
package com.cyrelor.utils.controls.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.IDrawerActivity;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.entities.InvitedUsersCount;
import com.cyrelor.utils.tasks.InviteTasks;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;

import java.util.List;

public abstract class AbstractInviteFragment extends DrawerFragmentBase implements View.OnClickListener, InviteTasks.IInviteData, MyAsyncLoader.ILoaderHandler, IActionBarContainer {

    /**
     * Loader ids 1 and 2 and their tags identify the two startup loads. The send loader uses id 3,
     * which is GET_REFFERAL_CODE + 1.
     */
    public static final int GET_INVITED_USERS_COUNT = 1;
    public static final String GET_INVITED_USERS_COUNT_TAG = "get_invited_users_count";
    public static final int GET_REFFERAL_CODE = 2;
    public static final String GET_REFFERAL_CODE_TAG = "get_refferal_code";


    private ProgressBar pb;
    private EditText etEmail;
    private EditText etMessage;
    private MyAsyncLoader<InvitedUsersCount> loader;

    private MyLoaderCallback<InvitedUsersCount> getLoaderCallback;
    private TextView tvSwagCode;
    private TextView tvJoinedSwag;
    private MyAsyncLoader<String> refferalCodeLoader;
    private MyLoaderCallback<String> getRefferalCodeLoaderCallback;

    /**
     * Set by the global layout listener and read after send or share, to decide whether to hide
     * the keyboard.
     */
    private boolean isKeyboardOpen;
    /**
     * Both load flags are reset before each pair of loads. Each flag is set by its own callback.
     */
    private boolean isLoadCountUsers;
    private boolean isLoadReferral;

    public SWAGActionBar actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getIdLayout(), container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Treat a large gap between root and fragment view heights as an open soft keyboard
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, on a screen where 150dp is 450px, a root of 1920px and a view of
                // 1200px give a gap of 720px, so the keyboard counts as open. Once the fragment is
                // detached, the flag is always false.
                if (getActivity() != null
                        && view.getRootView().getHeight() - view.getHeight() > Utils.convertDpToPixel(150, getContext())) {
                    isKeyboardOpen = true;
                } else {
                    isKeyboardOpen = false;
                }
            }
        });

        pb = (ProgressBar) view.findViewById(R.id.progress);
        tvSwagCode = (TextView) view.findViewById(R.id.tv_swag_code);
        tvJoinedSwag = (TextView) view.findViewById(R.id.tv_joined_users);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etMessage = (EditText) view.findViewById(R.id.et_invite_message);

        view.findViewById(R.id.btn_send_invitation).setOnClickListener(this);
        view.findViewById(R.id.btn_share_your_code).setOnClickListener(this);

        // When offline, neither load starts and the progress bar is hidden at once. The loads can
        // later start through onConnectionRecovered.
        if (Utils.checkInternetConnection(getActivity())) {
            isLoadCountUsers = false;
            isLoadReferral = false;
            getInvitedUsersCount();
            getRefferalCode();
        } else {
            pb.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.check_inet), Toast.LENGTH_LONG).show();
        }
    }

    private void getInvitedUsersCount() {
        loader = InviteTasks.getInvitedUsersCount(this,this, getActivity());
        getLoaderCallback = new MyLoaderCallback<InvitedUsersCount>(loader, GET_INVITED_USERS_COUNT_TAG);
        // restartLoader with the fixed id replaces any earlier loader under that id, so repeated
        // calls do not stack. forceLoad is called right after to start the work.
        Loader<InvitedUsersCount> invitedUsersCountLoader = this.getLoaderManager().restartLoader(GET_INVITED_USERS_COUNT, null, getLoaderCallback);
        invitedUsersCountLoader.forceLoad();
    }

    private void getRefferalCode() {
        refferalCodeLoader = InviteTasks.getReferralCode(this, this, getActivity());
        getRefferalCodeLoaderCallback = new MyLoaderCallback<String>(refferalCodeLoader, GET_REFFERAL_CODE_TAG);
        Loader<String> refferalCodeLoader = this.getLoaderManager().restartLoader(GET_REFFERAL_CODE, null, getRefferalCodeLoaderCallback);
        refferalCodeLoader.forceLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Invite");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        String email;
        // Both fields are read for either button. The share branch reuses the email to fill in a
        // recipient.
        String message = etMessage.getText().toString().trim();

        email = etEmail.getText().toString().trim();
        if (id == R.id.btn_send_invitation) {
            // An address failing the platform email pattern, including an empty one, only shows an
            // alert, and nothing is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("Ok", null)
                        .setMessage(R.string.invalid_email_address)
                        .show();
            } else {
                if (Utils.checkInternetConnection(getActivity())) {
                    MyAsyncLoader<Boolean> sendDataLoader = InviteTasks.sendInvite(this, this, getActivity(),etEmail.getText()
                            .toString().trim(), etMessage.getText().toString().trim());
                    // Id 3 keeps the send loader apart from the two startup loaders. A second tap
                    // restarts the send on that same id.
                    Loader<Boolean> sendInviteLoader = this.getLoaderManager().restartLoader(GET_REFFERAL_CODE + 1, null,
                            new MyLoaderCallback<Boolean>(sendDataLoader, "send_invitation"));
                    sendInviteLoader.forceLoad();
                    pb.setVisibility(View.VISIBLE);

                    if (isKeyboardOpen) {
                        Utils.hideKeyboardForContext(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.btn_share_your_code) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the invitation string followed directly by whatever the code view
            // shows at that moment.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_text_share) + tvSwagCode.getText());
            // A recipient is added only when the typed email is valid. Otherwise the chooser gets
            // the text alone.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Send invitation..."));
            if (isKeyboardOpen) {
                Utils.hideKeyboardForContext(getActivity());
            }
        }
    }

    @Override
    public void onLoadedReferral(String code) {
        tvSwagCode.setText(code);

        isLoadReferral = true;
        // Whichever of the two load callbacks arrives second hides the progress bar.
        if (isLoadCountUsers) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onInvitedUsersList(List<String> list) {

    }

    @Override
    public void onInvitedUsersCount(InvitedUsersCount invitedUsersList) {
        // For example, 3 geeks and 0 clients gives "3 Geeks joined with your code!", and 2 and 5
        // give the combined sentence. When both are 0, the view is hidden.
        if (invitedUsersList.numberOfClients != 0 && invitedUsersList.numberOfGeeks != 0) {
            tvJoinedSwag.setText(invitedUsersList.numberOfGeeks + " Geeks and " + invitedUsersList.numberOfClients + " clients joined with your code!");
        } else if (invitedUsersList.numberOfGeeks != 0) {
            tvJoinedSwag.setText(invitedUsersList.numberOfGeeks + " Geeks joined with your code!");
        } else if (invitedUsersList.numberOfClients != 0) {
            tvJoinedSwag.setText(invitedUsersList.numberOfClients + " clients joined with your code!");
        }else {
            tvJoinedSwag.setVisibility(View.GONE);
        }

        // This marks the count load as done. The progress bar hides here only if the referral code
        // has already arrived.
        isLoadCountUsers = true;
        if (isLoadReferral) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSendInvitation(Boolean result) {
        // A successful send clears both inputs. The progress bar is hidden whatever the result.
        if (result) {
            Toast.makeText(getActivity(), "Invitation has been sent successfully", Toast.LENGTH_LONG).show();
            etEmail.setText("");
            etMessage.setText("");
        } else {
            Toast.makeText(getActivity(), "Invitation was not sent", Toast.LENGTH_LONG).show();
        }
        pb.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onStartLoad() {

    }

    @Override
    public void onConnectionRecovered() {
        // The flags are reset first so that the progress bar waits for both fresh results.
        isLoadCountUsers = false;
        isLoadReferral = false;
        getInvitedUsersCount();
        getRefferalCode();
    }

    @Override
    public void onFinished() {
        // This hides the progress bar directly, without checking the two load flags.
        pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLeftButtonClicked() {
        // The left action-bar button toggles the drawer, but only when an enclosing parent
        // implements IDrawerActivity.
        IDrawerActivity activity = getParent(IDrawerActivity.class);
        if (activity != null) {
            activity.switchDrawer();
        }
    }

    @Override
    public void onRightButtonClicked() {

    }

    /**
     * The layout inflated in onCreateView must contain every view id looked up in onViewCreated,
     * since each view is used without a null check.
     */
    public abstract int getIdLayout();

    /**
     * Subclasses supply the Context used to convert the 150dp keyboard threshold into pixels.
     */
    public abstract Context getContext();
}
