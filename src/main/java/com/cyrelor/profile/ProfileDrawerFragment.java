/*
 * Shows the user's profile in the drawer and lets the user edit it, switching between a read-only
 * View mode and an Edit mode. Two loaders carry the server traffic. The get loader fetches the
 * profile into originaluser, which fillUserData copies into the fields and setAvatar uses to load
 * the photo. The set loader sends a clone of originaluser overwritten with the field values, and
 * uploads the shown bitmap too when a new avatar was chosen. A new avatar comes from a dialog,
 * then a gallery or camera result, then a square crop, and ends in setAvatar(Uri). The mode,
 * originaluser, passChanged and isAfterAvatarChoise fields are the shared state that the save,
 * cancel and back paths all read.
 */
package com.cyrelor.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncLoader;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.AutoCompleteCompanyInputView;
import com.cyrelor.utils.controls.ScrollViewWithDisableOption;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.controls.dialogs.PhoneTypeDialogFragment;
import com.cyrelor.utils.controls.dialogs.SelectAvatarDialog;
import com.cyrelor.utils.controls.dialogs.SelectCountryDialogFragment;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.io.File;

/**
 * Serves as action-bar container, avatar-dialog container and loader handler, so those widgets and
 * loaders call back into this fragment.
 */
public class ProfileDrawerFragment extends DrawerFragmentBase implements IActionBarContainer, SelectAvatarDialog.SelectAvatarDialogContainer, MyAsyncLoader.ILoaderHandler {
    public static final String TAG = "ProfileDrawerFragment";
    public static final String GET_PROFILE_TAG = "GetProfileLoader";
    public static final String SET_PROFILE_TAG = "SetProfileLoader";
    /**
     * Both loader ids live in this fragment's one LoaderManager, so they must differ;
     * onConnectionRecovered and onResume look the loaders up by these ids.
     */
    public static final int GET_PROFILE_ASYNC_LOADER = 1;
    public static final int SET_PROFILE_ASYNC_LOADER = 2;
    LinearLayout nameFields;
    EditText firstname;
    EditText lastname;
    AutoCompleteCompanyInputView company;
    EditText title;
    EditText email;
    EditText passwdconfirm;
    EditText phoneType;
    EditText phoneCountryCode;
    EditText phone;
    boolean hasExternalLogin;
    TextView requestsTextView;
    LinearLayout profileFields;
    EditText passwd;
    ProgressBar progressBar;
    ScrollViewWithDisableOption mainScrollView;
    ImageView avatarView;
    MyLoaderCallback<UserProfile> getProfileLoaderCallback;
    MyLoaderCallback<Boolean> setProfileLoaderCallback;
    SWAGClientActionBar actionBarReadOnly;
    SWAGClientActionBar actionBarEdit;
    SWAGClientAsyncLoader<UserProfile> getUserProfileTask;
    SWAGClientAsyncLoader<Boolean> setUserProfileTask;
    LinearLayout llFocusCapturer;
    /**
     * Dialing-code digits without the plus sign; empty means no country is known. Save validation
     * rejects empty, and the country dialog derives the phone length filter from its length.
     */
    private String countryCodeString = "";
    /**
     * Last profile fetched or saved, with both password fields masked. It stays null until the
     * first fetch succeeds; onResume refetches while it is null, and onDetach clears it.
     */
    UserProfile originaluser;
    /**
     * Bitmap of the last successfully saved avatar; it is recycled when a later save replaces it.
     */
    Bitmap originalbitmap;
    /**
     * Starts in View unless onCreate finds a FragmentMode argument.
     */
    ProfileFragmentMode mode = ProfileFragmentMode.View;

    /**
     * Request codes handed to the gallery and camera intents and switched on in onActivityResult;
     * TAKE_PICTURE is 23520 + 1 = 23521.
     */
    public static final int SELECT_PICTURE = 23520;
    public static final int TAKE_PICTURE = SELECT_PICTURE + 1;
    /**
     * Holds the text that Utils.extractAvatar writes into its StringBuilder; a cancel clears it
     * along with the chosen avatar.
     */
    String avatarFileName;
    // Picasso holds its target only weakly; this keeps the avatar's target until it is answered.
    Target avatarTarget;

    /**
     * Shared by every editable field and both field containers, so any tap on the read-only
     * profile both focuses the tapped view and enters Edit mode.
     */
    private View.OnClickListener onFieldClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Focusability is turned on before requestFocus, because requestFocus does nothing on
            // a view that cannot take focus.
            v.setFocusableInTouchMode(true);
            v.setFocusable(true);
            v.requestFocus();
            if (v instanceof EditText) {
                Utils.showKeyboardForEditText(getActivity(), (EditText) v);
            }
            if (mode == ProfileFragmentMode.View) {
                setEditMode();
            }
        }
    };
    /**
     * Becomes true once setAvatar(Uri) produced a bitmap. It tells the save loader to upload the
     * avatar and tells cancel to reload the server avatar. A successful save or a cancel resets
     * it.
     */
    boolean isAfterAvatarChoise = false;
    /**
     * Enters Edit mode before opening the picker, so the new picture belongs to an edit session
     * that save or cancel will close.
     */
    View.OnClickListener onEditAvatarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode == ProfileFragmentMode.View) {
                setEditMode();
            }
            onSelectNewAvatar();
        }
    };
    /**
     * True once password text changes in Edit mode; it is sent as ChangePassword and gates the
     * password strength check. setEditMode resets it, and so does saving with both password fields
     * empty.
     */
    boolean passChanged = false;
    private TextWatcher passWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes made while mode is View, such as setMode or fillUserData writing the masked
            // value, do not count; setMode assigns mode before touching the fields, so this test
            // sees the new mode.
            if (ProfileDrawerFragment.this.mode == ProfileFragmentMode.Edit) {
                passChanged = true;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Report this screen to the tracker.
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Profile");
    }

    @Override
    public void onResume() {
        super.onResume();
        SWAGLogger.Log(ProfileDrawerFragment.class.getSimpleName(), "onResume");
        // No profile yet, on first show or after onDetach cleared it: lock the controls except the
        // menu button and fetch it.
        if (originaluser == null) {
            SWAGLogger.Log(ProfileDrawerFragment.class.getSimpleName(), "originaluser == null");
            enableAllButMenuButton(getView(), false);
            getUserInfo();
        }
        // An existing save loader gets this fragment's callback again after resume, so a save
        // still running delivers here. The callback is non-null only after a save was started.
        if (mode == ProfileFragmentMode.Edit && setProfileLoaderCallback != null) {
            getLoaderManager().initLoader(SET_PROFILE_ASYNC_LOADER, null, setProfileLoaderCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument carries an enum constant name such as "Edit"; valueOf throws
        // IllegalArgumentException for any other text.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("FragmentMode")) {
                String type = args.getString("FragmentMode");
                mode = ProfileFragmentMode.valueOf(type);
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Phone type and country code are never typed in: they stay non-focusable and a tap opens
        // a picker dialog instead of the keyboard.
        phoneType = (EditText) view.findViewById(R.id.user_phone_type);
        phoneType.setFocusable(false);
        phoneType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneTypeDialog();
            }
        });
        phoneCountryCode = (EditText) view.findViewById(R.id.user_phone_country_code);
        phoneCountryCode.setFocusable(false);
        phoneCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectCountryDialog();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        firstname = (EditText) view.findViewById(R.id.user_name);
        lastname = (EditText) view.findViewById(R.id.user_last_name);
        company = (AutoCompleteCompanyInputView) view
                .findViewById(R.id.user_company);
        title = (EditText) view.findViewById(R.id.user_title);
        email = (EditText) view.findViewById(R.id.user_email);
        passwd = (EditText) view.findViewById(R.id.user_password);
        phone = ((EditText) view.findViewById(R.id.user_phone));
        passwdconfirm = (EditText) view.findViewById(R.id.user_password_confirm);
        // The watcher is attached once per created view; it sets passChanged for the save request.
        passwd.addTextChangedListener(passWatcher);
        mainScrollView = (ScrollViewWithDisableOption) view
                .findViewById(R.id.main_scroll);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        avatarView = (ImageView) view.findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(onEditAvatarButtonClickListener);
        llFocusCapturer = (LinearLayout) view.findViewById(R.id.llFocusCapturer);

        profileFields = (LinearLayout) view.findViewById(R.id.profile_fields);
        nameFields = (LinearLayout) view.findViewById(R.id.name_fields);
        // The containers share the field listener, so a tap between fields also starts editing.
        profileFields.setOnClickListener(onFieldClick);
        nameFields.setOnClickListener(onFieldClick);

        firstname.setOnClickListener(onFieldClick);
        lastname.setOnClickListener(onFieldClick);
        company.setOnClickListener(onFieldClick);
        title.setOnClickListener(onFieldClick);
        email.setOnClickListener(onFieldClick);
        passwd.setOnClickListener(onFieldClick);
        passwdconfirm.setOnClickListener(onFieldClick);
        phone.setOnClickListener(onFieldClick);

        // clear password field
        passwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus empties the field, so the user types a fresh password instead of
                // editing the masked value.
                if (b) {
                    passwd.setText("");
                }
            }
        });
        passwdconfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    passwdconfirm.setText("");
                }
            }
        });

        // open user_phone_type on Enter keyboard button
        passwdconfirm.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Utils.hideKeyboard(getActivity(), v);
                        phoneType.performClick();
                    }
                }
                // Returning false lets the key event go on to its default handling after the
                // phone-type picker is opened.
                return false;
            }
        });

        // on focus lost hide keyboard
        phoneCountryCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b==false){
                    Utils.hideKeyboard(getActivity(), view);
                }
            }
        });


        // INVISIBLE rather than GONE keeps this view's space in View mode, so switching modes does
        // not shift the layout.
        view.findViewById(R.id.user_avatar_t).setVisibility(
                mode == ProfileFragmentMode.Edit ? View.VISIBLE : View.INVISIBLE);

        actionBarReadOnly = (SWAGClientActionBar) view.findViewById(R.id.action_bar_readonly);
        // Each action bar reports its button clicks to this fragment through onLeftButtonClicked
        // and onRightButtonClicked.
        actionBarReadOnly.container = this;

        actionBarEdit = (SWAGClientActionBar) view.findViewById(R.id.action_bar_edit);
        actionBarEdit.container = this;

        requestsTextView = (TextView) view.findViewById(R.id.requests);


        // setMode touches every field found above, so it must run after all lookups; it applies
        // the mode that onCreate read from the arguments.
        setMode(mode);
        super.onViewCreated(view, savedInstanceState);
    }

    private void setAllFocusable(boolean state) {
        firstname.setFocusable(state);
        lastname.setFocusable(state);
        company.setFocusable(state);
        title.setFocusable(state);
        email.setFocusable(state);
        passwd.setFocusable(state);
        passwdconfirm.setFocusable(state);
        phoneType.setFocusable(state);
        phoneCountryCode.setFocusable(state);
        phone.setFocusable(state);
    }

    /**
     * Builds a fresh loader and callback on each call. Without a connection nothing starts, and
     * onConnectionRecovered can retry only a loader that already exists.
     */
    public void getUserInfo() {
        initGetProfileLoader();

        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            // initLoader returns the active loader for this id or creates one through the
            // callback; forceLoad then starts a new fetch even if an old result is cached.
            Loader loader = getLoaderManager().initLoader(GET_PROFILE_ASYNC_LOADER, null,
                    this.getProfileLoaderCallback);
            loader.forceLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SWAGLogger.Log(TAG, " onPause");
    }

    public void initGetProfileLoader() {
        getUserProfileTask = new SWAGClientAsyncLoader<UserProfile>(getActivity(), this) {
            @Override
            protected void onForceLoad() {
                // onForceLoad runs on the calling thread before the background work, so the
                // progress bar and control lock appear at once.
                progressBar.setVisibility(View.VISIBLE);
                SWAGLogger.Log(TAG, hashCode() + " onForceLoad + progressBar");
                enableAllButMenuButton(getView(), false);
                super.onForceLoad();
            }

            @Override
            public ServerResponse<UserProfile> loadInBackground() {

                SWAGLogger.Log(TAG, hashCode() + " loadInBackground start");
                // The retry flag is set at the start of each run; onConnectionRecovered clears it
                // when it re-runs this loader.
                retry = true;
                loaderId = GET_PROFILE_ASYNC_LOADER;
                ServerResponse<UserProfile> response = null;
                // Any exception leaves response null; the WebException type and the message are
                // kept in the loader's fields instead of being thrown.
                try {
                    response = UserModule.getUserProfile();
                } catch (Exception e) {
                    if (e instanceof WebException) {
                        WebException we = (WebException) e;
                        exceptionType = we.type;
                    }
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            public void deliverResult(ServerResponse<UserProfile> profileServerResponse) {
                // Once super has delivered the result, the controls other than scrolling are
                // enabled again.
                super.deliverResult(profileServerResponse);
                enableAllButMenuButton(getView(), true);
            }

            @Override
            public void onSuccess(UserProfile profile) {
                SWAGLogger.Log(TAG, hashCode() + " onSuccess");
                // A null profile becomes an empty UserProfile, so fillUserData and setAvatar
                // always get an object. The password fields get the mask that View mode shows.
                originaluser = profile == null ? new UserProfile() : profile;
                originaluser.Password = "********";
                originaluser.ConfirmPassword = originaluser.Password;
                fillUserData(getView(), originaluser);
                // setAvatar reads originaluser.Id and ImageHash, so it must follow the assignment
                // above.
                setAvatar();
            }

            @Override
            public void onFail(String error, String type) {
                super.onFail(error, type);
                // On a failed fetch, focus is pulled off the fields onto the capturer and
                // everything, including scrolling, is locked.
                llFocusCapturer.requestFocus();
                enableAll(getView(), false);
            }
        };

        getProfileLoaderCallback = new MyLoaderCallback<UserProfile>(getUserProfileTask, GET_PROFILE_TAG);
    }

    /**
     * The profile and bitmap are captured as finals, so each save builds a new loader bound to
     * exactly what was sent.
     */
    public void initSetProfileLoader(final UserProfile newprof, final Bitmap newBitmap) {
        setUserProfileTask = new SWAGClientAsyncLoader<Boolean>(getActivity(), this) {
            @Override
            protected void onForceLoad() {
                SWAGLogger.Log(TAG, hashCode() + " onForceLoad + progressBar");
                // Scrolls to the top and locks every control, including scrolling, while the save
                // runs.
                mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                progressBar.setVisibility(View.VISIBLE);
                enableAll(getView(), false);
                super.onForceLoad();
            }

            @Override
            public ServerResponse<Boolean> loadInBackground() {

                SWAGLogger.Log(TAG, hashCode() + " loadInBackground start");
                retry = true;
                ServerResponse<Boolean> res = null;
                try {
                    res = UserModule.sendUserProfile(newprof);
                } catch (Exception e) {
                    if (e instanceof WebException) {
                        WebException we = (WebException) e;
                        exceptionType = we.type;
                    }
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                }
                // The avatar is uploaded only after the profile save returned true and a new
                // avatar was chosen. Upload errors fill the exception fields, but the profile
                // response is what gets returned.
                if (res != null && res.Data && isAfterAvatarChoise) {

                    try {
                        ImageModule.setUserAvatar(newBitmap);
                    } catch (Exception e) {
                        if (e instanceof WebException) {
                            WebException we = (WebException) e;
                            exceptionType = we.type;
                        }
                        exceptionMessage = e.getMessage();
                        e.printStackTrace();
                    }
                }
                return res;
            }

            @Override
            public void deliverResult(ServerResponse<Boolean> booleanServerResponse) {
                super.deliverResult(booleanServerResponse);
                // This loader hides the progress bar itself; for the get loader, the avatar target
                // hides it.
                progressBar.setVisibility(View.INVISIBLE);
                enableAll(getView(), true);
            }

            @Override
            public void onSuccess(Boolean success) {
                SWAGLogger.Log(TAG, hashCode() + " onSuccess");
                if (success) {
                    // The sent profile becomes the reference copy. Its password fields are masked
                    // again, so View mode never shows what was typed.
                    originaluser = newprof;
                    originaluser.Password = "********";
                    originaluser.ConfirmPassword = originaluser.Password;
                    setMode(ProfileFragmentMode.View);

                    // The previous avatar bitmap is recycled and the new one kept; the new one is
                    // still shown in avatarView, so it must not be recycled here.
                    if (isAfterAvatarChoise) {
                        if (originalbitmap != null) {
                            originalbitmap.recycle();
                        }
                        originalbitmap = newBitmap;
                    }
                    isAfterAvatarChoise = false;
                }

            }

            @Override
            public void onFail(String error, String type) {
                super.onFail(error, type);
                // After a failed save the screen stays in Edit mode, with the controls locked and
                // focus off the fields.
                enableAll(getView(), false);
                llFocusCapturer.requestFocus();
            }

        };
        setProfileLoaderCallback = new MyLoaderCallback<Boolean>(setUserProfileTask, SET_PROFILE_TAG);
    }

    /**
     * Discards the edit session: it drops any running save, hides the keyboard, returns to View
     * mode, refills the fields from originaluser, and reloads the server avatar if a new one had
     * been chosen.
     */
    public void onCancelPressed() {
        // Destroying the loader stops a running save from delivering its result to this fragment.
        getLoaderManager().destroyLoader(SET_PROFILE_ASYNC_LOADER);
        progressBar.setVisibility(View.INVISIBLE);
        // Focus moves to the capturer first; any focused view's window token is enough to hide the
        // keyboard.
        llFocusCapturer.requestFocus();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // setMode comes before fillUserData, because fillUserData writes the masked password only
        // in View mode.
        setMode(ProfileFragmentMode.View);
        fillUserData(getView(), originaluser);
        // setAvatar() with no argument reloads the avatar from the server URL, replacing the
        // cropped bitmap on screen.
        if (isAfterAvatarChoise) {
            setAvatar();
            isAfterAvatarChoise = false;
            avatarFileName = null;
        }
    }


    public void onSelectNewAvatar() {
        // The dialog is added under SelectAvatarDialog.TAG, which onBackPressed looks up to close
        // it first.
        AddFragment(SelectAvatarDialog.instantiate(getActivity(), SelectAvatarDialog.class.getName()), SelectAvatarDialog.TAG, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SWAGLogger.Log(TAG, "onActivityResult : requestCode = " + requestCode);

        // Crop results are handled whatever their result code; gallery and camera results are
        // acted on only when RESULT_OK.
        if (requestCode == Crop.REQUEST_CROP) {
            SWAGLogger.LogDebug("Handle crop");

            handleCrop(resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            SWAGLogger.LogDebug("RESULT_OK");
            Uri srcUri = null;
            // Any other request code leaves srcUri null, so nothing is cropped.
            switch (requestCode) {
                case SELECT_PICTURE:
                    srcUri = Utils.getUriFromGalleryIntent(data);
                    SWAGLogger.LogDebug("Profile onActivityResult " + srcUri);
                    break;
                case TAKE_PICTURE:
                    srcUri = Utils.getUriFromCameraIntent(getActivity(), data);
                    break;
            }

            if (srcUri != null) {
                SWAGLogger.LogDebug("Begin crop");
                beginCrop(srcUri);
            }
        }
    }

    private void beginCrop(Uri source) {
        // The fixed name in the cache directory means each crop overwrites the previous output
        // file.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        // asSquare forces a 1:1 crop area before the result is decoded into the avatar.
        new Crop(source).output(destination).asSquare().start(getActivity());
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Crop.getOutput gives back the destination Uri set in beginCrop. Result codes other
            // than OK and RESULT_ERROR, such as a cancel, leave the avatar unchanged.
            setAvatar(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open avatar dialog. In View mode it goes to the base class, and in
        // Edit mode it cancels the edit and discards the changes.
        if (getChildFragmentManager().findFragmentByTag(SelectAvatarDialog.TAG) != null) {
            clearBackStack();
            return true;
        } else if (mode == ProfileFragmentMode.View) {
            return super.onBackPressed();
        } else {
            onCancelPressed();
            return true; // press handled here
        }
    }

    private void showPhoneTypeDialog() {

        FragmentManager childFragmentManager = getChildFragmentManager();

        // Showing the dialog through the child fragment manager makes getParentFragment in the
        // subclass return this fragment.
        DialogFragment dialog = new ProfilePhoneTypeDialogFragment();

        dialog.show(childFragmentManager, PhoneTypeDialogFragment.class.getSimpleName());
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It fills the profile, its parent fragment.
     */
    public static class ProfilePhoneTypeDialogFragment extends PhoneTypeDialogFragment {
        @Override
        protected void setSelectedPhoneType(String selectedPhoneType) {
            // Writes the choice straight into the parent's field and clears any error left there
            // by save validation.
            ProfileDrawerFragment profile = (ProfileDrawerFragment) getParentFragment();
            profile.phoneType.setError(null);
            profile.phoneType.setText(selectedPhoneType);
        }
    }

    private void showSelectCountryDialog() {
        FragmentManager childFragmentManager = getChildFragmentManager();

        DialogFragment dialog = new ProfileSelectCountryDialogFragment();
        dialog.show(childFragmentManager, SelectCountryDialogFragment.class.getSimpleName());
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It fills the profile, its parent fragment.
     */
    public static class ProfileSelectCountryDialogFragment extends SelectCountryDialogFragment {
        @Override
        protected void setSelectedCountry(final String twoLetterName,
                                          final String codeToString) {
            // countryCodeString is set before the label is built. For example, twoLetterName "DE"
            // and code "49" give "DE (+49)", and the cursor moves to the end.
            ProfileDrawerFragment profile = (ProfileDrawerFragment) getParentFragment();
            profile.countryCodeString = codeToString;
            profile.phoneCountryCode.setError(null);
            profile.phoneCountryCode.setText(twoLetterName + " (+"
                    + profile.countryCodeString + ")");
            profile.phoneCountryCode.setSelection(profile.phoneCountryCode.getText().length());
            // The phone field length is capped at 15 minus the code length: code "49" allows 13
            // characters and code "1" allows 14.
            profile.phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    15 - profile.countryCodeString.length())});

            Utils.hideKeyboardForContext(getActivity());
        }
    }

    /**
     * Shows the placeholder first, then loads the photo URL built from originaluser's Id and
     * ImageHash. The target is kept in avatarTarget as it is created.
     */
    public void setAvatar() {
        avatarView.setImageResource(R.drawable.ic_no_avatar);
        String url = ImageModule.getPhotoUrl(originaluser.Id, false, originaluser.ImageHash);

        Picasso.with(getActivity()).load(url).into(avatarTarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeholder) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // A loaded bitmap replaces the placeholder; both the success and failure callbacks
                // hide the progress bar that the fetch left visible.
                if (bitmap != null) {
                    avatarView.setImageBitmap(bitmap);
                }
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                progressBar.setVisibility(View.INVISIBLE);
            }

        });
    }

    /**
     * Returns early when the view or the profile is null, for example on a cancel before any fetch
     * succeeded.
     */
    void fillUserData(View rootView, final UserProfile p) {
        if (rootView == null || p == null) {
            return;
        }

        firstname.setText(p.FirstName);
        lastname.setText(p.LastName);
        company.setText(p.CompanyName);
        title.setText(p.Title);
        email.setText(p.Email);
        hasExternalLogin = p.HasExternalLogin;
        // The grey background is only ever set here and is not reset for a profile without
        // external login.
        if (hasExternalLogin) {
            email.setBackgroundColor(getResources().getColor(R.color.swagGreyFrame));
        }
        // The password is written only in View mode, so fields being edited keep what the user
        // typed or cleared.
        if (mode == ProfileFragmentMode.View)
            passwd.setText(p.Password);
        // Maps the flag to the mobile or office string; runSetUserProfileTask maps it back by
        // checking whether the text contains the mobile string.
        phoneType.setText(p.IsPhoneMobile == true ? getString(R.string.mobile)
                : getString(R.string.office));


        // The dialing code is split from the stored phone and looked up in the country list. A
        // missing or unknown code leaves countryCodeString and the field empty, which save
        // validation then rejects.
        final String code = Country.getCountryCode(p.Phone);

        if (!TextUtils.isEmpty(code)) {
            final Country country = Country.geCountryByCode(Country.getCountries(getActivity()), code);

            if (country != null) {
                this.countryCodeString = country.code;
                this.phoneCountryCode.setText(country.twoLetterName
                        + " (+" + this.countryCodeString + ")");
            } else {
                this.countryCodeString = "";
                this.phoneCountryCode.setText(countryCodeString);
            }
        } else {
            this.countryCodeString = "";
            this.phoneCountryCode.setText(countryCodeString);
        }
        this.phone.setText(Country.getPhoneNumber(p.Phone));


        // The first argument is the total: 7 completed and 2 canceled rides format as 9, 2, 7.
        final String requestedText = String.format(getString(R.string.stats_), p.CompletedRidesCount + p.CanceledRidesCount, p.CanceledRidesCount, p.CompletedRidesCount);
        requestsTextView.setText(requestedText);
    }

    /**
     * Decodes the cropped file scaled against the screen size. If a choice was already made in
     * this session, its bitmap is recycled first. A null result shows the placeholder and leaves
     * isAfterAvatarChoise unchanged.
     */
    public void setAvatar(Uri fileuri) {

        SWAGLogger.LogDebug("Profile setAvatar uri " + fileuri);
        if (isAfterAvatarChoise) {
            SWAGLogger.LogDebug("Profile isAfterAvatarChoise " + isAfterAvatarChoise);
            Utils.recycleImageViewBitmap(avatarView);
        }
        StringBuilder sizeExtractedFromImg = new StringBuilder();

        Bitmap bitmap = Utils.extractAvatar(getActivity(), fileuri, sizeExtractedFromImg, SWAGApp.Instance.getScreenSize());

        avatarFileName = sizeExtractedFromImg.toString();

        SWAGLogger.LogDebug("Profile setAvatar avatarFileName " + avatarFileName);

        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        } else {
            avatarView.setImageResource(R.drawable.ic_no_avatar);
        }

        if (bitmap != null) {
            isAfterAvatarChoise = true;
        }
    }

    @Override
    public void onSelectFromGallery() {
        // The picker is started from the activity with SELECT_PICTURE, and its result returns
        // through onActivityResult.
        Utils.selectImageFromGallery(getActivity(), SELECT_PICTURE);
    }

    @Override
    public void onTakePhoto() {
        Utils.takePhoto(getActivity(), TAKE_PICTURE);
    }

    @Override
    public void onLeftButtonClicked() {
        if (mode == ProfileFragmentMode.View) {
            onDrawerButtonPressed();
        } else {
            onCancelPressed();
        }
    }

    @Override
    public void onFinished() {
    }

    /**
     * With no connection nothing happens. In View mode the click enters Edit mode, and with no
     * profile loaded it refetches. Otherwise each field is validated and the profile is saved.
     */
    @Override
    public void onRightButtonClicked() {
        if (SWAGApp.Instance.checkInternetConnection(getActivity()) == false){
            return;
        }

        if (mode == ProfileFragmentMode.View) {
            setEditMode();
            return;
        }

        if (originaluser == null) {
            getUserInfo();
            return;
        }

        // Every failing check sets its error, shows the popup and requests focus. The checks run
        // top to bottom, so with an empty first name and a bad email both show errors and the
        // email field ends up focused.
        boolean allfields = true;
        if (firstname.getText().length() == 0) {
            firstname.setError(getString(R.string.error_first_name_required));
            Utils.invokeMethodForPopupError(firstname);
            allfields = false;
            firstname.requestFocus();
        } else if (!Utils.isUserNameValid(firstname.getText())) {
            firstname.setError(getString(R.string.error_invalid_name));
            allfields = false;
            Utils.invokeMethodForPopupError(firstname);
            firstname.requestFocus();
        }
        if (lastname.getText().length() == 0) {
            lastname.setError(getString(R.string.error_last_name_required));
            allfields = false;
            Utils.invokeMethodForPopupError(lastname);
            lastname.requestFocus();
        } else if (!Utils.isUserNameValid(lastname.getText())) {
            lastname.setError(getString(R.string.error_invalid_name));
            allfields = false;
            Utils.invokeMethodForPopupError(lastname);
            lastname.requestFocus();
        }
        if (company.getText().length() == 0) {
            company.setError(getString(R.string.error_company_required));
            allfields = false;
            Utils.invokeMethodForPopupError(company);
            company.requestFocus();
        } else if (!Utils.isCompanyNameValid(company.getText())) {
            company.setError(getString(R.string.error_invalid_name));
            allfields = false;
            Utils.invokeMethodForPopupError(company);
            company.requestFocus();
        }
        if (title.getText().length() == 0) {
            title.setError(getString(R.string.error_title_required));
            allfields = false;
            Utils.invokeMethodForPopupError(title);
            title.requestFocus();
        } else if (!Utils.isCompanyTitleValid(title.getText())) {
            title.setError(getString(R.string.error_invalid_name));
            allfields = false;
            Utils.invokeMethodForPopupError(title);
            title.requestFocus();
        }
        if (email.getText().length() == 0) {
            email.setError(getString(R.string.error_email_required));
            allfields = false;
            Utils.invokeMethodForPopupError(email);
            email.requestFocus();
        } else if (Utils.isEmailValid(email.getText()) == false) {
            email.setError(getString(R.string.error_email));
            allfields = false;
            Utils.invokeMethodForPopupError(email);
            email.requestFocus();
        }

        // An empty code means no country was picked and none was found in the stored phone.
        if (countryCodeString.length() == 0) {
            phoneCountryCode
                    .setError(getString(R.string.error_phone_country_code_required));
            allfields = false;
            Utils.invokeMethodForPopupError(phoneCountryCode);
            phoneCountryCode.requestFocus();
        }

        String phoneTypeString = phoneType.getText().toString();
        if (phoneTypeString.length() == 0) {
            phoneType.setError(getString(R.string.error_phone_type_required));
            allfields = false;
            Utils.invokeMethodForPopupError(phoneType);
            phoneType.requestFocus();
        }


        if (phone.getText().length() == 0) {
            phone.setError(getString(R.string.error_phone_required));
            allfields = false;
            Utils.invokeMethodForPopupError(phone);
            phone.requestFocus();
        } else {
            // The number is checked together with its country code, so the same digits can pass
            // under one country and fail under another.
            String phoneNumber = Country
                    .formatTestPhoneNumber(countryCodeString, phone
                            .getText().toString());
            if (!Utils.isPhoneValid(phoneNumber)) {
                phone.setError(getString(R.string.error_phone));
                allfields = false;
                Utils.invokeMethodForPopupError(phone);
                phone.requestFocus();
            }
        }

        // Both fields empty means no password change, which is the state setMode(Edit) leaves if
        // the user never touches them. A filled confirm with an empty password fails. The strength
        // check runs only when passChanged is set, and a mismatch is reported on the confirm
        // field.
        if (passwd.getText().length() == 0
                && passwdconfirm.getText().length() == 0) {
            passChanged = false;
        } else if (passwd.getText().length() == 0) {
            passwd.setError(getString(R.string.error_password_required));
            allfields = false;
            Utils.invokeMethodForPopupError(passwd);
            passwd.requestFocus();
        } else if (passChanged && !Utils.isPasswordValid(passwd.getText())) {
            passwd.setError(getString(R.string.error_pass));
            allfields = false;
            Utils.invokeMethodForPopupError(passwd);
            passwd.requestFocus();
        } else if (!(passwd.getText().toString()).equals(passwdconfirm
                .getText().toString())) {
            passwdconfirm.setError(getString(R.string.error_pass_dont_match));
            allfields = false;
            Utils.invokeMethodForPopupError(passwdconfirm);
            passwdconfirm.requestFocus();
        }

        // Edits go into a clone, so originaluser is replaced only when the save succeeds.
        if (allfields) {
            Utils.hideKeyboard(getActivity(), getView());
            runSetUserProfileTask((UserProfile) originaluser.clone());
        }
    }

    private void runSetUserProfileTask(final UserProfile newUser) {
        // A company picked from the suggestions is sent by its Id. Typed text is sent by name with
        // CompanyId 0.
        if (company.getCurrentSelectedCompany() != null) {
            newUser.CompanyId = company.getCurrentSelectedCompany().Id;
        } else {
            newUser.CompanyName = company.getText().toString();
            newUser.CompanyId = 0;
        }
        newUser.Title = title.getText().toString();
        newUser.Email = email.getText().toString();
        newUser.FirstName = firstname.getText().toString();
        newUser.LastName = lastname.getText().toString();
        newUser.Password = passwd.getText().toString();

        newUser.IsPhoneMobile = phoneType.getText().toString().contains(getString(R.string.mobile));
        // The number is stored with the chosen dialing code, which fillUserData splits apart again
        // on the next fill.
        newUser.Phone = Country.formatPhoneNumber(
                countryCodeString, phone
                        .getText().toString());
        newUser.ConfirmPassword = passwdconfirm.getText().toString();
        newUser.ChangePassword = this.passChanged;


        // The bitmap currently shown is always passed, but the save loader uploads it only when
        // isAfterAvatarChoise is true.
        Bitmap bm = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
        initSetProfileLoader(newUser, bm);

        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            // restartLoader replaces any earlier save loader, so this run carries this profile and
            // not an older one.
            Loader loader = getLoaderManager().restartLoader(
                    SET_PROFILE_ASYNC_LOADER, null, setProfileLoaderCallback);
            loader.forceLoad();
        }
    }

    private void setEditMode() {
        // Destroying the get loader keeps a late fetch result from overwriting fields the user is
        // editing.
        getLoaderManager().destroyLoader(GET_PROFILE_ASYNC_LOADER);
        this.passChanged = false;
        setMode(ProfileFragmentMode.Edit);
    }

    private void setMode(ProfileFragmentMode mode) {
        // mode is assigned before any field changes, so the password watcher sees the new mode.
        this.mode = mode;
        if (mode == ProfileFragmentMode.View) {
            llFocusCapturer.requestFocus();
        }

        profileFields.setVisibility(mode == ProfileFragmentMode.Edit ? View.GONE
                : View.VISIBLE);
        nameFields.setVisibility(mode == ProfileFragmentMode.Edit ? View.GONE
                : View.VISIBLE);
        passwdconfirm
                .setVisibility(mode == ProfileFragmentMode.Edit ? View.VISIBLE
                        : View.GONE);

        // Edit mode clears both password fields. View mode restores the masked values once a
        // profile exists.
        if (mode == ProfileFragmentMode.Edit) {
            passwd.setText("");
            passwdconfirm.setText("");
        } else if (originaluser != null) {
            passwd.setText(originaluser.Password);
            passwdconfirm.setText(originaluser.ConfirmPassword);
        }

        // Errors from earlier validation are cleared on every switch.
        firstname.setError(null);
        lastname.setError(null);
        company.setError(null);
        title.setError(null);
        email.setError(null);
        passwd.setError(null);
        passwdconfirm.setError(null);
        phoneType.setError(null);
        phoneCountryCode.setError(null);
        phone.setError(null);

        actionBarReadOnly
                .setVisibility(mode == ProfileFragmentMode.View ? View.VISIBLE
                        : View.GONE);
        actionBarEdit.setVisibility(mode == ProfileFragmentMode.Edit ? View.VISIBLE
                : View.GONE);

        getView().findViewById(R.id.user_avatar_t).setVisibility(
                mode == ProfileFragmentMode.Edit ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Locks or unlocks scrolling, the field containers, the avatar and both right action-bar
     * buttons.
     */
    private void enableAll(View view, boolean enable) {
        if (view != null) {
            mainScrollView.setScrollingEnabled(enable);
            profileFields.setEnabled(enable);
            nameFields.setEnabled(enable);
            avatarView.setEnabled(enable);
            ((SWAGClientActionBar) view.findViewById(R.id.action_bar_readonly)).enableRightButton(enable);
            ((SWAGClientActionBar) view.findViewById(R.id.action_bar_edit)).enableRightButton(enable);
        }
    }

    /**
     * Same as enableAll except that scrolling is left as it is.
     */
    private void enableAllButMenuButton(View view, boolean enable) {
        if (view != null) {
            profileFields.setEnabled(enable);
            nameFields.setEnabled(enable);
            avatarView.setEnabled(enable);
            ((SWAGClientActionBar) view.findViewById(R.id.action_bar_readonly)).enableRightButton(enable);
            ((SWAGClientActionBar) view.findViewById(R.id.action_bar_edit)).enableRightButton(enable);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the profile makes onResume refetch when the fragment is shown again.
        originaluser = null;
        super.onDetach();
    }

    @Override
    public void onConnectionRecovered() {
        SWAGLogger.Log(TAG, "onConnectionRecovered()");
        SWAGClientAsyncLoader<UserProfile> loader = (SWAGClientAsyncLoader) getLoaderManager().getLoader(GET_PROFILE_ASYNC_LOADER);
        if (loader != null && loader.retry) {
            SWAGLogger.Log(TAG, hashCode() + " loader.retry");
            loader.retry = false;
            loader.forceLoad();
        } else {
            SWAGClientAsyncLoader<Boolean> loader2 = (SWAGClientAsyncLoader) getLoaderManager().getLoader(SET_PROFILE_ASYNC_LOADER);
            if (loader2 != null && loader2.retry) {
                SWAGLogger.Log(TAG, hashCode() + " loader.retry");
                loader2.retry = false;
                loader2.forceLoad();
            }
        }
    }

    @Override
    public void forbidClose(){
    }

    /**
     * Constant names are what onCreate reads through valueOf from the FragmentMode argument.
     */
    public static enum ProfileFragmentMode {
        View, Edit
    }
}
