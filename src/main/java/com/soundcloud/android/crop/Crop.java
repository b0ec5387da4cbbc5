/*
 * Adds nothing to CropBase; it only gives the builder a name in the crop library's package.
 */
package com.soundcloud.android.crop;

import android.net.Uri;

import com.cyrelor.utils.crop.CropBase;

/**
 * The app's crop request, built and read by CropBase.
 */
public class Crop extends CropBase {

    public Crop(Uri source) {
        super(source);
    }
}
