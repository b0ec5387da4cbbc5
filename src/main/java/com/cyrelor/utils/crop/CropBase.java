/*
 * A fluent builder: the constructor puts the source into a fresh intent, output and asSquare add
 * extras to it, and start sends it. The static getters read the answer intent that arrives in
 * onActivityResult. Calls made after start do not change the request already sent.
 */
package com.cyrelor.utils.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.soundcloud.android.crop.CropImageActivity;

/**
 * Builds the request for the crop library's CropImageActivity and reads its result. The activity
 * reads the source as the intent data and the options as extras; it answers RESULT_OK with the
 * output Uri, or RESULT_ERROR with the Throwable that stopped it.
 */
public class CropBase {

    /**
     * The request code that start uses; compare against it in onActivityResult before reading the
     * result.
     */
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;

    /** Extra names CropImageActivity reads and writes. */
    private static final String EXTRA_ASPECT_X = "aspect_x";
    private static final String EXTRA_ASPECT_Y = "aspect_y";
    private static final String EXTRA_ERROR = "error";

    private final Intent cropIntent;

    public CropBase(Uri source) {
        cropIntent = new Intent();
        // The source travels as the intent data, not as an extra.
        cropIntent.setData(source);
    }

    /**
     * Where the cropped picture is written.
     */
    public CropBase output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public CropBase asSquare() {
        // An aspect of 1:1 forces a square crop box.
        cropIntent.putExtra(EXTRA_ASPECT_X, 1);
        cropIntent.putExtra(EXTRA_ASPECT_Y, 1);
        return this;
    }

    /**
     * The result comes back to activity's onActivityResult with REQUEST_CROP.
     */
    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        // Null when the intent carries no output Uri.
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        // Null when no error extra is present; the cast throws ClassCastException if the extra is
        // not a Throwable.
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
