/*
 * Runs the profile-picture step of sign-up: it shows a picture chooser, crops the chosen image to
 * a square, shows it, and when the user taps next it uploads the image and tells the parent that
 * login succeeded. A chooser is pushed onto the child back stack when the view is created and when
 * the avatar is tapped. The social chooser is used when a social sign-up flag is set in prefs, the
 * plain one otherwise. Gallery and camera results arrive in onActivityResult, while social photos
 * are downloaded through Picasso and saved to a file, and all of them go through beginCrop and
 * then handleCrop. Those two paths set avatarIv and imageSet, which the next button reads.
 */
package com.cyrelor.utils.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.dialogs.SelectAvatarDialog;
import com.cyrelor.utils.controls.dialogs.SocialSelectAvatarDialog;
import com.cyrelor.utils.crop.CropBase;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Subclasses supply the crop builder and the title text; the host must be an ActionBarActivity and
 * its application a SWAGUtilsApp, because both are cast without checks.
 */
public abstract class SignUpAvatarFragmentBase extends SignUpFragmentBase implements SocialSelectAvatarDialog.SighUpSelectAvatarDialogContainer {

	public static final String TAG = "SignUpAvatarFragment";

	/**
	 * Request codes passed to Utils when it launches the gallery or the camera, and matched again
	 * in onActivityResult.
	 */
	public final static int SELECT_PICTURE = 23520;
	public final static int TAKE_PICTURE = 23521;
	/**
	 * Created in onViewCreated; show and hide dereference it, so they must not run before that.
	 */
	private ProgressDialog mProgressDialog;

	public ImageView avatarIv;
	private Button next;

	/**
	 * Becomes true only when handleCrop or a social load has put a bitmap into avatarIv; next uses
	 * it to choose between uploading and the package check.
	 */
	private boolean imageSet;

	/**
	 * Picasso holds its target weakly, so the social photo's target is kept here until the load
	 * ends.
	 */
	private Target avatarTarget;

	boolean canCLose = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signup_avatar, container, false);

		avatarIv = (ImageView) view.findViewById(R.id.avatar);
		avatarIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a chooser is open it sits on the child back stack, so a count of 0 means
				// none is open and taps cannot stack a second one.
				if (getChildFragmentManager().getBackStackEntryCount() == 0) {
					showChooseAvatarDialog();
				}
			}
		});

		next = (Button) view.findViewById(R.id.next_btn);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "next");

				// Same guard: next is ignored while a chooser is still open.
				if (getChildFragmentManager().getBackStackEntryCount() == 0) {
					SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "child == 0");
					// Without an image, only the com.cyrelor.geek package is stopped here. Every
					// other package falls through to letUserIn with no upload.
					if ((!imageSet) || (avatarIv.getDrawable() == null)) {
						// This app requires a profile picture before continuing
						if (getActivity().getPackageName().equalsIgnoreCase("com.cyrelor.geek")) {

							new AlertDialog.Builder(getActivity()).setMessage("Select profile picture to continue").setPositiveButton("Ok", null).show();

							return;
						}
					} else {
						// The cast holds because every path that sets imageSet also calls
						// setImageBitmap, which gives avatarIv a BitmapDrawable.
						BitmapDrawable bd = (BitmapDrawable) avatarIv.getDrawable();
						// The upload runs in the background and is not awaited; letUserIn is
						// called right after it starts.
						UploadUserAvatar(bd.getBitmap());
					}
					letUserIn();

				}

			}
		});
		TextView title = ((TextView) view.findViewById(R.id.profile_picture_text));

		title.setText(getProfilePictureString());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		actionBarActivity.getSupportActionBar().hide();
		// Touches outside the dialog cannot dismiss it; only hideProgressDialog dismisses it, when
		// a social load ends.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCanceledOnTouchOutside(false);
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {

			}
		});
		// The chooser opens on its own each time the view is created.
		showChooseAvatarDialog();
	}

	private void showProgressDialog() {
		mProgressDialog.show();

	}

	private void hideProgressDialog() {
		// The check makes a second hide a no-op.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	private void showChooseAvatarDialog() {
		if (isSocialSignUp()) {
			showSocialSelectAvatarDialog();
		} else {
			showSelectAvatarDialog();
		}
	}

	private boolean isSocialSignUp() {
		// Any of the three flags being true selects the social chooser; onDestroy clears all
		// three.
		return Prefs.getBooleanProperty(getActivity(), "fbSignUp") || Prefs.getBooleanProperty(getActivity(), "gpSignUp") || Prefs.getBooleanProperty(getActivity(), "linkedInSignUp");
	}

	private void showSocialSelectAvatarDialog() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// The chooser goes into fragment_place_holder and onto the back stack, so Back removes it
		// and the count checks above can see it.
		ft.add(R.id.fragment_place_holder, SocialSelectAvatarDialog.instantiate(getActivity(), SocialSelectAvatarDialog.class.getName()),
				SocialSelectAvatarDialog.TAG);
		ft.addToBackStack(SocialSelectAvatarDialog.TAG);
		ft.commit();

	}

	private void loadGoogleProfilePhotos() {
		// If nothing is stored under this key, setAvatarForUser shows a toast instead of loading.
		String url = Prefs.getStringProperty(getActivity(), "googleImage");
		setAvatarForUser(url);
	}

	private void showSelectAvatarDialog() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragment_place_holder, SelectAvatarDialog.instantiate(getActivity(), SelectAvatarDialog.class.getName()), SelectAvatarDialog.TAG);
		ft.addToBackStack(SelectAvatarDialog.TAG);
		ft.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A social photo still loading must not reach this screen once it is gone.
		Picasso.with(getActivity()).cancelRequest(avatarTarget);
		// Clearing the flags and the stored URLs means a later visit uses the plain chooser unless
		// the flags are set again.
		Prefs.clearPreferences(getActivity(), "gpSignUp");
		Prefs.clearPreferences(getActivity(), "fbSignUp");
		Prefs.clearPreferences(getActivity(), "linkedInSignUp");
		Prefs.clearPreferences(getActivity(), "googleImage");
		Prefs.clearPreferences(getActivity(), "linkedinAvatar");

	}

	void letUserIn() {

		SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "let user in");
		// The callback comes from FragmentBase.getParent; if it returns null, nothing happens and
		// the user stays on this screen.
		ILoginEvents callback = FragmentBase.getParent(this, ILoginEvents.class);
		if (callback != null) {
			callback.onLoginToSWAGServiceSucceded();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SWAGLogger.Log(TAG, "onActivityResult : requestCode = " + requestCode);
		Uri b = null;
		// This branch runs before the RESULT_OK check, so handleCrop also sees failure codes.
		if (requestCode == 6709) { // crop result
			SWAGLogger.LogDebug("Handle crop");

			handleCrop(resultCode, data);
		} else if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case SELECT_PICTURE:
				b = Utils.getUriFromGalleryIntent(data);
				break;
			case TAKE_PICTURE:
				b = Utils.getUriFromCameraIntent(getActivity(), data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			// A null URI skips cropping and lets the user in at once; this also happens when the
			// request code is unknown and super handled it.
			if (b != null) {
				SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "Begin crop b = " + b);
				beginCrop(b);
			} else {
				letUserIn();
			}
		} else {
			SWAGLogger.Log(TAG, "image not selected");
		}
	}

	private void beginCrop(Uri source) {
		// The file name is fixed, so each crop overwrites the previous output in the cache
		// directory.
		Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
		getCrop(source).output(destination).asSquare().start(getActivity());
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "resultCode == Activity.RESULT_OK");
			StringBuilder imagePath = new StringBuilder();
			// The cropped URI and the app's screen size go to Utils.extractAvatar; on null the
			// view and imageSet are left as they were.
			Bitmap avatar = Utils.extractAvatar(getActivity(), CropBase.getOutput(result), imagePath, ((SWAGUtilsApp) getActivity().getApplication()).getScreenSize());
			if (avatar != null) {
				imageSet = true;
				avatarIv.setImageBitmap(avatar);

			} else {
				SWAGLogger.Log(SignUpAvatarFragmentBase.class.getSimpleName(), "avatar == null");
			}

		} else if (resultCode == 404) {
			// Result codes other than RESULT_OK and 404 are ignored.
			Toast.makeText(getActivity(), CropBase.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void UploadUserAvatar(Bitmap bitmap) {
		// With no connection nothing is uploaded and no message is shown.
		if (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(getActivity())) {

			// Captured on the UI thread so that the background step does not call getActivity,
			// which returns null once the fragment is detached.
			final Context context = getActivity().getBaseContext();
			AsyncTask<Bitmap, Void, Void> task = new AsyncTask<Bitmap, Void, Void>() {
				@Override
				protected void onPreExecute() {
					// The token is read into a static field on the UI thread before the upload
					// call that runs in the background.
					WebServiceInteraction.token = Prefs.getStringProperty(getActivity(), "pref_last_token");
				}

				@Override
				protected Void doInBackground(Bitmap... params) {

					try {
						// pref_set_avatar is set only when the call returns true; exceptions are
						// printed and the task ends quietly.
						if (ImageModule.setUserAvatar(params[0])) {
							Prefs.setBooleanProperty(context, "pref_set_avatar", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute(bitmap);
		}
	}

	@Override
	public void onSelectFromGallery() {
		Utils.selectImageFromGallery(getActivity(), SELECT_PICTURE);

	}

	@Override
	public void onTakePhoto() {
		Utils.takePhoto(getActivity(), TAKE_PICTURE);

	}

	@Override
	public void forbidClose() {
		canCLose = false;

	}

	@Override
	public void setEnable(boolean enable) {

	}

	public void loadFacebookPhoto() {
		if ((getActivity() != null) && (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(getActivity()))) {
			SWAGLogger.LogDebug("loadFacebookPhoto()");
			setFacebookAvatarForUser(AccessToken.getCurrentAccessToken().getToken());
		}
	}

	private void setFacebookAvatarForUser(String accessToken) {
		// The access token goes into the query string of the picture URL, and type=large asks for
		// the larger size.
		String fbUrl = "https://graph.facebook.com/me/picture?type=large&access_token=" + accessToken;
		SWAGLogger.LogDebug("image FB");

		setAvatarForUser(fbUrl);
	}

	public abstract CropBase getCrop(Uri source);

	public abstract String getProfilePictureString();

	@Override
	public void onLoadSocialPhotoItemClicked() {
		// The flags are checked in a fixed order, so when several are set the first true one
		// decides which photo is loaded.
		if (Prefs.getBooleanProperty(getActivity(), "fbSignUp")) {
			loadFacebookPhoto();
		} else if (Prefs.getBooleanProperty(getActivity(), "gpSignUp")) {
			loadGoogleProfilePhotos();
		} else if (Prefs.getBooleanProperty(getActivity(), "linkedInSignUp")) {
			loadLInkedInProfilePhotos();
		}
	}

	private void loadLInkedInProfilePhotos() {

		// With no connection this returns without any message.
		if ((getActivity() != null) && (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(getActivity()))) {
			String url = Prefs.getStringProperty(getActivity(), "linkedinAvatar");

			setAvatarForUser(url);
		}
	}

	private void setAvatarForUser(String avatarUrl) {
		// A null or empty URL, for example when nothing was stored, gives the "No images found"
		// toast and loads nothing.
		if (avatarUrl != null && !avatarUrl.isEmpty()) {
			showProgressDialog();
			// A placeholder is shown while the download runs.
			avatarIv.setImageResource(R.drawable.ic_no_avatar_yellow);
			avatarTarget = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					if (bitmap != null) {
						avatarIv.setImageBitmap(bitmap);
						imageSet = true;

						// The file is named after the current time in milliseconds and goes in the
						// external storage root.
						File pictureFile = new File(Environment.getExternalStorageDirectory() + File.separator + Calendar.getInstance().getTime().getTime() + ".jpg");

						try {
							FileOutputStream fos = new FileOutputStream(pictureFile);

							DisplayMetrics displaymetrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
							int height = displaymetrics.heightPixels;
							int width = displaymetrics.widthPixels;
							// square side is the larger screen dimension
							if (width <= height) {
								width = height;
							}

							BitmapDrawable drawable = (BitmapDrawable) avatarIv.getDrawable();
							// The bitmap is read back from avatarIv, not taken from the callback
							// argument; on a 1080×1920 screen both sides become 1920.
							Bitmap scaled = Bitmap.createScaledBitmap(drawable.getBitmap(), width, width, false);

							scaled.compress(Bitmap.CompressFormat.PNG, 90, fos);
							fos.close();
						} catch (FileNotFoundException e) {
							SWAGLogger.Log(TAG, "File not found: " + e.getMessage());
						} catch (IOException e) {
							SWAGLogger.Log(TAG, "Error accessing file: " + e.getMessage());
						}
						hideProgressDialog();
						beginCrop(Uri.fromFile(pictureFile));

					}

				}

				@Override
				public void onBitmapFailed(Drawable drawable) {
					hideProgressDialog();
					// If the download fails, the dialog is closed and the plain gallery/camera
					// chooser opens instead.
					showSelectAvatarDialog();
				}

				@Override
				public void onPrepareLoad(Drawable drawable) {
				}
			};
			Picasso.with(getActivity()).load(avatarUrl).into(avatarTarget);
		} else {
			Toast.makeText(getActivity(), "No images found", Toast.LENGTH_SHORT).show();

		}

	}

}
