/*
 * Calls the web service's image endpoints through WebServiceInteraction and keeps no state.
 * setUserAvatar uploads a bitmap as a Base64 JPEG in a JSON body, getImageHash reads a user's
 * image hash, and getPhotoUrl builds a full-size or thumbnail URL from a user id and a hash.
 */
package com.cyrelor.utils.webserviceinteraction;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyrelor.utils.SWAGLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Response;

@SuppressLint("DefaultLocale")
public class ImageModule {

	private static final String TAG = "ImageModule";

	public static Boolean setUserAvatar(Bitmap avatar) throws Exception {

		SWAGLogger.Log(TAG, "setUserAvatar <--");

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG bytes and their Base64 text are both held in memory at once; an
			// OutOfMemoryError anywhere in the try block is caught below and the method returns
			// null.
			avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// NO_WRAP leaves out line breaks, so the text can be placed straight inside the
			// hand-built JSON string; Base64 characters need no JSON escaping.
			String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

			Response response = WebServiceInteraction.makePostRequestWithToken("/api/Image/UpdateUserPhoto",  "{\"Filename\":"+"\"avatar.jpg\",\"ImageBase64String\":\""+imageEncoded+"\"}");

			ServerResponse.BooleanServerResponse serverResponse =
			ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, false);
			// The result is the server's Boolean Data, or null when parsing gives null; any
			// exception other than OutOfMemoryError reaches the caller.
			if (serverResponse != null) {
				SWAGLogger.Log(TAG, "setUserAvatar -->");
				return serverResponse.Data;
			}

		} catch (OutOfMemoryError ex) {
			SWAGLogger.Log(TAG, ex.getMessage());
			ex.printStackTrace();
		}

		SWAGLogger.Log(TAG, "setUserAvatar --> false");
		return null;
	}

	public static ServerResponse<String> getImageHash(long UserId) {

		SWAGLogger.Log(TAG, "getImageHash <--");
		SWAGLogger.Log(TAG, "getImageHash : id = " + String.valueOf(UserId));

		try {

			Response response = WebServiceInteraction.makeGetRequest(
					String.format("/api/User/GetImageHash/%d", UserId),"");

			if (response != null) {
				// body().string() reads and consumes the whole body, so it can be read only once.
				String result = response.body().string();
				SWAGLogger.LogDebug("ImageModule result " + result);

				// Parsed directly with Gson instead of parseServerResponse; every exception is
				// printed and null is returned.
				Gson gson = new Gson();
				ServerResponse.StringServerResponse serverResponse =
						gson.fromJson(result, ServerResponse.StringServerResponse.class);

				SWAGLogger.Log(TAG, "ImageHash -->");
				return serverResponse;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SWAGLogger.Log(TAG, "getImageHash --> (false)");
		return null;
	}

	public static String getPhotoUrl(long UserId, boolean isFullsize,  String hash) {

		//remove "%" in hash string
		if (hash != null) 
			hash = hash.replaceAll("%", "");
						
		// With isFullsize false, UserId 7 and hash "ab%12", this gives
		// "/api/images/thumbnails/users/7/ab12"; a null hash becomes "0".
		String url = String.format(isFullsize ? "/api/images/%1$s/%2$d/%3$s" : "/api/images/thumbnails/%1$s/%2$d/%3$s", "users", UserId, hash == null ? "0" : hash);
		
		return WebServiceInteraction.getFullUrl(url,"");
	}
}
