/*
 * Fetches the current user's profile on a background thread through UserModule.getUserProfile,
 * returning the server response as the loader's result. Any exception is caught, and its message
 * is stored in fields inherited from MyAsyncLoader, along with the error type when it is a
 * WebException. The loader then returns null. The onSuccess and handleError callbacks only log.
 */
package com.cyrelor.profile;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

public class ProfileAsyncLoader extends MyAsyncLoader<UserProfile>
{

	public ProfileAsyncLoader(Context context, final MyAsyncLoader.ILoaderHandler iExceptionHandler)
	{
		super(context, iExceptionHandler);
		// hashCode in each log line tells concurrent loader instances apart.
		SWAGLogger.Log(ProfileAsyncLoader.class.getSimpleName(), hashCode() + " create TimeAsyncLoader");
	}

	@Override
	public ServerResponse<UserProfile> loadInBackground()
	{
		SWAGLogger.Log(ProfileAsyncLoader.class.getSimpleName(), hashCode() + " loadInBackground start");
		try
		{
			final ServerResponse<UserProfile> response = UserModule.getUserProfile();

			// A null response and a caught exception both fall through to the final null return.
			if (response != null)
			{
				return response;
			}
		}
		catch (final Exception e)
		{
			// exceptionType is assigned only for WebException; for any other exception it is left
			// untouched, while exceptionMessage is always set.
			if (e instanceof WebException)
			{
				exceptionType = ((WebException) e).type;
			}
			exceptionMessage = e.getMessage();

			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onSuccess(UserProfile data)
	{
		SWAGLogger.Log(ProfileAsyncLoader.class.getSimpleName(), hashCode() + " onSuccess");
	}

	@Override
	public void handleError(ServerResponse<UserProfile> response)
	{
		SWAGLogger.Log(ProfileAsyncLoader.class.getSimpleName(), hashCode() + " handleError");
	}
}
