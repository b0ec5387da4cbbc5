/*
 * Supplies the avatar sign-up step with a crop helper built on the SoundCloud crop library and its
 * localized profile-picture label.
 */
package com.cyrelor.login;

import android.net.Uri;

import com.soundcloud.android.crop.Crop;
import com.cyrelor.R;
import com.cyrelor.utils.crop.CropBase;
import com.cyrelor.utils.login.SignUpAvatarFragmentBase;

public class SignUpAvatarFragment extends SignUpAvatarFragmentBase{

	@Override
	public CropBase getCrop(Uri source) {
		return new Crop(source);
	}

	@Override
	public String getProfilePictureString() {
		return getString(R.string.a_profile_picture);
	}
}
