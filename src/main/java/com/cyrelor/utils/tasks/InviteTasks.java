/*
 * Builds loaders for the invite screen: the count of invited users, the user's referral code, and
 * sending one invitation email with a message. Each factory returns an anonymous MyAsyncLoader on
 * the given context whose loadInBackground sets retry, makes one GeekModule call and returns its
 * response. Any exception is stored in exceptionType and exceptionMessage and null is returned.
 * onSuccess hands a non-null result to the matching IInviteData method, and server errors pass
 * through the same 414/421 locked check as the task classes.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.InvitedUsersCount;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.List;

public class InviteTasks {

	/**
	 * Receives results for the invite screen; each loader here fires a single method, and only on
	 * success.
	 */
	public interface IInviteData {

		public void onStartLoad();
		
		public void onInvitedUsersCount(InvitedUsersCount count);
		
		public void onInvitedUsersList(List<String> userList);
		
		public void onLoadedReferral(String message);
		
		public void onSendInvitation(Boolean sent);
	}

	
	/**
	 * Loads the invited-users count; callback may be null, since onSuccess is its only use and it
	 * checks for null.
	 */
	public static MyAsyncLoader<InvitedUsersCount> getInvitedUsersCount(final IInviteData callback, MyAsyncLoader.ILoaderHandler iExceptionHandler, Context ctx) {
		
		return new MyAsyncLoader<InvitedUsersCount>(ctx, iExceptionHandler) {
			
			@Override
			public void onSuccess(InvitedUsersCount result) {
				if(callback != null){
					
					// A null count is only logged and reaches no callback.
					if (result != null) {
						callback.onInvitedUsersCount(result);
					} else {
						SWAGLogger.LogDebug("getInvitedUsersCount : invitedResult == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<InvitedUsersCount> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				// Locked codes 414 and 421 go to the loader handler before onFail; every code ends
				// in onFail with the server message.
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					iLoaderHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}
			}

			@Override
			public ServerResponse<InvitedUsersCount> loadInBackground() {
				SWAGLogger.Log(TAG, hashCode() + " loadInBackground start");
				// retry is set to true on each run, before the server call and whatever its
				// outcome.
				retry = true;
				ServerResponse<InvitedUsersCount> skillsCertsList = null;
				try {
					SWAGLogger.Log(TAG, hashCode() + " loadInBackground getInvitedUsersCount ");
					skillsCertsList = GeekModule.getInvitedUsersCount();
				} catch (Exception e) {
					// Only a WebException carries a type; other exceptions record just the
					// message.
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return skillsCertsList;
			}
		};
	}
	
	/**
	 * Loads the referral text and passes it to onLoadedReferral; the null and error handling match
	 * the count loader.
	 */
	public static MyAsyncLoader<String> getReferralCode(final IInviteData callback, MyAsyncLoader.ILoaderHandler iExceptionHandler, Context ctx) {
		
		return new MyAsyncLoader<String>(ctx, iExceptionHandler) {
			
			@Override
			public void onSuccess(String result) {
				if(callback != null){
					
					if (result != null) {
						callback.onLoadedReferral(result);
					} else {
						SWAGLogger.LogDebug("getInvitedUsersCount : invitedResult == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<String> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					iLoaderHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}
			}

			@Override
			public ServerResponse<String> loadInBackground() {
				SWAGLogger.Log(TAG, hashCode() + " loadInBackground start");
				// Set on every run before the call, as in the count loader.
				retry = true;
				ServerResponse<String> skillsCertsList = null;
				try {
					SWAGLogger.Log(TAG, hashCode() + " loadInBackground getInvitedUsersCount ");
					skillsCertsList = GeekModule.getReferralCode();
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return skillsCertsList;
			}
		};
	}

	/**
	 * Sends one invitation; email and msg are captured at construction and passed unchanged to
	 * GeekModule.sendInvitation.
	 */
	public static MyAsyncLoader<Boolean> sendInvite(final IInviteData callback, MyAsyncLoader.ILoaderHandler iExceptionHandler, Context ctx, final String email, final String msg) {
		
		return new MyAsyncLoader<Boolean>(ctx, iExceptionHandler) {
			
			@Override
			public void onSuccess(Boolean result) {
				if(callback != null){
					
					// A null result is logged and onSendInvitation is not called, so the caller
					// receives neither true nor false.
					if (result != null) {
						callback.onSendInvitation(result);
					} else {
						SWAGLogger.LogDebug("getInvitedUsersCount : invitedResult == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<Boolean> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					iLoaderHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}
			}

			@Override
			public ServerResponse<Boolean> loadInBackground() {
				SWAGLogger.Log(TAG, hashCode() + " loadInBackground start");
				// Set on every run before the call, as in the other loaders.
				retry = true;
				ServerResponse<Boolean> skillsCertsList = null;
				try {
					SWAGLogger.Log(TAG, hashCode() + " loadInBackground getInvitedUsersCount ");
					skillsCertsList = GeekModule.sendInvitation(email, msg);
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return skillsCertsList;
			}
		};
	}

}
