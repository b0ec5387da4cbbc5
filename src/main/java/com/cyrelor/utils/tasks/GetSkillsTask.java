/*
 * Builds three background web-service tasks that share one callback interface: fetching skills
 * (either one geek's or all of them), replacing the geek's skill set with a list of ids, and
 * adding a single skill. Each factory returns an anonymous MyAsyncTask that sets the given context
 * before the base preparation step, makes one GeekModule call in doInBackground and reports
 * through ISkillsUploaded on success. An exception from the call is caught and stored in
 * exceptionType and exceptionMessage, and a null response is returned. Server errors share one
 * handler that passes codes 414 and 421 to onLockedException before onFail.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.ArrayList;
import java.util.List;

public class GetSkillsTask {

	/**
	 * Receives start and completion events from the three tasks; which methods fire depends on the
	 * factory and, for fetching, on isSpecificGeek.
	 */
	public interface ISkillsUploaded {
		public void onStartGeekSkillsUpload();
		
		public void onStartGeekSkillsSet();
		
		public void onStartAllSkillsUpload();

		public void onGeekSkillsUploaded(List<GeekSkillCert> skillsList);
		
		public void onAllSkillsUploaded(List<GeekSkillCert> skillsList);

		public void onGeekSkillsSeted(Boolean result);
		
		public void onGeekSkillsAdded(Long skillId);
	}


	/**
	 * One flag picks both events: the caller gets onStartGeekSkillsUpload with
	 * onGeekSkillsUploaded, or onStartAllSkillsUpload with onAllSkillsUploaded. geekId goes to the
	 * server call unchanged, together with the flag.
	 */
	public static MyAsyncTask<Void, ArrayList<GeekSkillCert>> getSkillsTaskInstance(final ISkillsUploaded callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final boolean isSpecificGeek, final Long geekId, final Context swagContext) {
		return new MyAsyncTask<Void, ArrayList<GeekSkillCert>>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				// callback is required here because it is called without a null check, unlike in
				// onSuccess.
				if (isSpecificGeek) {
					callback.onStartGeekSkillsUpload();
				} else {
					callback.onStartAllSkillsUpload();
				}
			}

			@Override
			protected ServerResponse<ArrayList<GeekSkillCert>> doInBackground(Void... params) {
				ServerResponse<ArrayList<GeekSkillCert>> skillsList = null;
				try {
					skillsList = GeekModule.getSkillsList(isSpecificGeek, geekId);
				} catch (Exception e) {
					// Only a WebException carries a type; any other exception leaves exceptionType
					// as it was and records just the message.
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				// Null when the call threw.
				return skillsList;
			}

			@Override
			public void onSuccess(ArrayList<GeekSkillCert> skillsList) {
				if(callback != null){
					
					// A null list reaches no callback method and is only logged, so the caller
					// gets a start event with no completion event.
					if (skillsList != null) {
						if (isSpecificGeek) {
							callback.onGeekSkillsUploaded(skillsList);
						} else {
							callback.onAllSkillsUploaded(skillsList);
						}
					} else {
						SWAGLogger.LogDebug("GetSkillsTask : skillsList == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<ArrayList<GeekSkillCert>> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				// Codes 414 and 421 first tell the exception handler about a locked state; every
				// code, those two included, then goes to onFail with the server message.
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					this.iExceptionHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}

			}
		};

	}
	
	public static MyAsyncTask<ArrayList<Long>, Boolean> setSkillsTaskInstance(final ISkillsUploaded callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final SWAGUtilsApp swagContext) {
		return new MyAsyncTask<ArrayList<Long>, Boolean>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				// callback must be non-null, since it is called here unchecked.
				callback.onStartGeekSkillsSet();
			}

			@Override
			protected ServerResponse<Boolean> doInBackground(ArrayList<Long>... params) {
				ServerResponse<Boolean> result = null;
				try {
					// Only the first list passed to execute is sent, so execute must be given at
					// least one argument.
					result = GeekModule.setSkillsForGeek(params[0]);
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return result;
			}

			@Override
			public void onSuccess(Boolean result) {
				if(callback != null){
					// Passes the server's Boolean through unchanged, null included.
					callback.onGeekSkillsSeted(result);
				}
			}

			@Override
			public void handleError(ServerResponse<Boolean> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					this.iExceptionHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}
			}
		};

	}
	
	public static MyAsyncTask<GeekSkillCert, Long> addSkillsTaskInstance(final ISkillsUploaded callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final SWAGUtilsApp swagContext) {
		return new MyAsyncTask<GeekSkillCert, Long>(iExceptionHandler) {

			// No start event is sent for an add, only the completion.
			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
			}

			@Override
			protected ServerResponse<Long> doInBackground(GeekSkillCert... params) {
				ServerResponse<Long> result = null;
				try {
					// Only the first skill passed to execute is sent; at least one must be given.
					result = GeekModule.addSkillsForGeek(params[0]);
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return result;
			}

			@Override
			public void onSuccess(Long result) {
				if(callback != null){
					// Receives the Long the server returned for the added skill, passed on even
					// when it is null.
					callback.onGeekSkillsAdded(result);
				}
			}

			@Override
			public void handleError(ServerResponse<Long> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				switch (Integer.valueOf(response.ErrorCode)) {
				case 414 : 
				case 421 :
					this.iExceptionHandler.onLockedException();
					onFail(response.ErrorMessage, "Server error message");
					break;
				default:
					onFail(response.ErrorMessage, "Server error message");
					break;
				}
			}
		};

	}

}
