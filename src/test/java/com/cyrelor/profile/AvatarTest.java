/*
 * Runs the profile screen's avatar change against the real crop activity. pick opens the profile
 * and starts the gallery or camera request, answer hands that request a result, and crop builds
 * CropImageActivity from the app's own intent, taps a button and returns its result to the main
 * activity. The picture is a JPEG written with ImageIO, so its 300x200 size fixes the crop that
 * cropped checks. The image hash before and after saving shows the upload happens only on save.
 */
package com.cyrelor.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrelor.R;
import com.cyrelor.utils.controls.dialogs.SelectAvatarDialog;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new avatar from the gallery or the camera, cropped by the crop library's own
 * CropImageActivity (run for real), shown, uploaded on save and served back. The test answers the
 * gallery and the camera with a JPEG it writes.
 */
public class AvatarTest extends DrawerScreenBase {
	ProfileDrawerFragment profile;
	ImageView avatar;

	void openProfile() throws Exception {
		profile = open(1, "ProfileDrawerFragment");
		// A non-empty email field marks the profile as loaded, so avatar is read from a filled
		// screen.
		waitFor(() -> ((EditText) profile.getView().findViewById(R.id.user_email)).getText().length() > 0);
		avatar = (ImageView) profile.getView().findViewById(R.id.user_avatar);
	}

	/** Opens the profile, taps the avatar and the dialog's option (1 camera, 2 gallery); returns the request it starts. */
	ShadowActivity.IntentForResult pick(int option) throws Exception {
		openProfile();
		avatar.performClick();
		// Idling lets the avatar tap commit the selection dialog before it is looked up by tag.
		idle();
		SelectAvatarDialog dialog = (SelectAvatarDialog) profile.getChildFragmentManager().findFragmentByTag(SelectAvatarDialog.TAG);
		((ListView) dialog.getView().findViewById(R.id.options)).performItemClick(null, option, option);
		idle();
		// The started request is consumed here and handed to the caller, which answers it.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	static void writeJpeg(File file) throws Exception {
		// A blank 300x200 RGB image is enough; only its size and readability matter.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
		// receiveResult delivers the result to main as the reply to this request's intent; idling
		// then runs what the app does with it.
		shadowOf(main).receiveResult(request.intent, result, data);
		idle();
	}

	/** Runs the crop screen the app asked for; taps Done or Cancel; hands its result back. */
	void crop(int button) {
		// The app must have started the crop library's activity next; the assertion keeps any
		// other request from being run as the crop.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup takes the activity through creation to resumed with the app's intent, so it loads
		// the picture itself.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
		// A picture it cannot read finishes the activity during setup; then no button is tapped
		// and its result is passed on directly.
		if (!cropper.isFinishing()) {
			// Captured right after setup, so the dialog is the crop screen's own.
			Dialog preparing = ShadowDialog.getLatestDialog(); // shown while it lays out the crop frame
			waitFor(() -> !preparing.isShowing());
			cropper.findViewById(button).performClick();
			waitFor(cropper::isFinishing);
		}
		// The result code and intent the crop activity set are returned through answer, as the
		// system would on finishing.
		answer(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/** The avatar shows the crop of the 300x200 picture: the crop screen's square, 4/5 of the short side. */
	static boolean cropped(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// With a 300x200 picture the short side is 200 and 4/5 of it is 160, so a 160-square
		// bitmap shows the crop rather than the source.
		return b.getWidth() == 160 && b.getHeight() == 160;
	}

	@Test
	public void galleryPictureIsCroppedShownUploadedOnSaveAndServedBack() throws Exception {
		ShadowActivity.IntentForResult gallery = pick(2);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picture = new File(main.getCacheDir(), "picked.jpg");
		writeJpeg(picture);
		answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(com.soundcloud.android.crop.R.id.btn_done);
		assertTrue(cropped(avatar));
		// Cropping alone changes only the screen; the profile has no image hash until saved.
		assertNull(UserModule.getUserProfile().Data.ImageHash);

		View v = profile.getView();
		// Taps the edit bar's right button to save; the read-only bar coming back marks the save
		// done.
		click(v.findViewById(R.id.action_bar_edit), R.id.right_button_func);
		waitFor(() -> v.findViewById(R.id.action_bar_readonly).getVisibility() == View.VISIBLE);
		assertNotNull(UserModule.getUserProfile().Data.ImageHash);
		// Reopening loads the profile afresh, so the avatar now comes from the server; ticking
		// lets the image library deliver it.
		openProfile();
		ImageView served = avatar;
		waitFor(ticking(() -> cropped(served)));
	}

	/**
	 * The system's media provider, which a file Uri given to the camera passes through (the app
	 * targets SDK 22): Robolectric has none. Its scan answers the file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The path argument becomes a file Uri returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * The remaining operations answer null or 0.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraPhotoGoesToTheCropAndACancelledCropKeepsTheAvatar() throws Exception {
		// The provider is registered under the media authority before the camera request, so the
		// scan it triggers has something to answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowActivity.IntentForResult camera = pick(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The app chooses the output Uri; the test writes the photo there itself, and the camera
		// result carries no data.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(photo.getPath()));
		answer(camera, Activity.RESULT_OK, null);
		// peek leaves the crop request in place for crop to consume, after checking it points at
		// the camera's file.
		assertEquals(photo, shadowOf(main).peekNextStartedActivityForResult().intent.getData());
		crop(com.soundcloud.android.crop.R.id.btn_cancel);
		// After cancel the avatar is not a 160-square crop.
		assertFalse(cropped(avatar));
	}

	@Test
	public void aPictureTheCropCannotReadShowsItsError() throws Exception {
		ShadowActivity.IntentForResult gallery = pick(2);
		answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"))));
		// Button 0 is never clicked, since the activity finishes during setup.
		crop(0); // the crop screen stops before it shows
		// The toast text doubles as the assertion message, so a failure shows what was said.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gone.jpg"));
	}
}
