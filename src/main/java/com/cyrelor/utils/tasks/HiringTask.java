/*
 * Builds background tasks for the hiring screens: fetching relocation cities, design factors and
 * the full skills list, reading the saved hiring options, and sending new ones. Each factory
 * returns an anonymous MyAsyncTask that sets the context, reports the start to its callback, makes
 * one HiringModule call and hands the result to the callback. RelocationCity and DesignFactor are
 * the Gson-mapped items of the first two lists. An exception from the call is stored in
 * exceptionType and exceptionMessage and a null response is returned. Server errors share one
 * handler that reports codes 414 and 421 as locked before onFail.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.HiringDataObject;
import com.cyrelor.utils.webserviceinteraction.HiringModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.ArrayList;

public class HiringTask {

	/**
	 * Gson maps each field from the JSON key named in its annotation, so renaming a field does not
	 * change the wire format; IsSelected stays false when its key is absent.
	 */
	public static class RelocationCity {

		@SerializedName("Id")
		public int Id;
		@SerializedName("Name")
		public String Name;
		@SerializedName("IsSelected")
		public boolean IsSelected;
	}

	/**
	 * Same fields and JSON keys as RelocationCity, but a separate type so the two lists cannot be
	 * mixed.
	 */
	public static class DesignFactor {

		@SerializedName("Id")
		public int Id;
		@SerializedName("Name")
		public String Name;
		@SerializedName("IsSelected")
		public boolean IsSelected;
	}

	public interface CitiesCallbacks {
		void onCitiesUploadStart();

		void onCitiesUploaded(ArrayList<RelocationCity> list);
	}

	public interface DesignFactorCallbacks {
		void onFactorsUploadStart();

		void onFactorsUploaded(ArrayList<DesignFactor> certs);
	}
	
	/**
	 * onsUploaded takes a primitive boolean, so the task's Boolean result is unboxed when it is
	 * passed in.
	 */
	public interface HiringSendingCallbacks {
		void onUploadStart();

		void onsUploaded(boolean flag);
	}
	
	/**
	 * onGettingDone receives the stored hiring options as one object, forwarded by onSuccess
	 * without a null check.
	 */
	public interface HiringGettingCallbacks {
		void onGettingStart();

		void onGettingDone(HiringDataObject flag);
	}

	/**
	 * Fetches the relocation cities list from HiringModule and reports it through CitiesCallbacks;
	 * callback must be non-null because onPreExecute calls it unchecked.
	 */
	public static MyAsyncTask<Void, ArrayList<RelocationCity>> getCertsTaskInstance(final CitiesCallbacks callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final Context swagContext) {
		return new MyAsyncTask<Void, ArrayList<RelocationCity>>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				callback.onCitiesUploadStart();
			}

			@Override
			protected ServerResponse<ArrayList<RelocationCity>> doInBackground(Void... params) {
				ServerResponse<ArrayList<RelocationCity>> list = null;
				try {
					list = HiringModule.getCities();
				} catch (Exception e) {
					// Only a WebException supplies a type; for any other exception only the
					// message is kept.
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return list;
			}

			@Override
			public void onSuccess(ArrayList<RelocationCity> list) {
				if(callback != null){
					
					// A null list is only logged and onCitiesUploaded is not called, so no
					// completion event follows the start event.
					if (list != null) {
						callback.onCitiesUploaded(list);
					} else {
						SWAGLogger.LogDebug("getCertsTaskInstance : RelocationCity == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<ArrayList<RelocationCity>> response) {
				SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);
				// Locked codes 414 and 421 notify the exception handler first; every code then
				// ends in onFail with the server message.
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

	/**
	 * Follows the same flow as the cities task, for design factors, with the same non-null
	 * requirement on callback.
	 */
	public static MyAsyncTask<Void, ArrayList<DesignFactor>> getDesignFactorTaskInstance(final DesignFactorCallbacks callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final Context swagContext) {
		return new MyAsyncTask<Void, ArrayList<DesignFactor>>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				callback.onFactorsUploadStart();
			}

			@Override
			protected ServerResponse<ArrayList<DesignFactor>> doInBackground(Void... params) {
				ServerResponse<ArrayList<DesignFactor>> list = null;
				try {
					list = HiringModule.getDesignFactor();
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return list;
			}

			@Override
			public void onSuccess(ArrayList<DesignFactor> list) {
				if(callback != null){
					
					// As with cities, a null list is logged and produces no completion event.
					if (list != null) {
						callback.onFactorsUploaded(list);
					} else {
						SWAGLogger.LogDebug("getDesignFactorTaskInstance : DesignFactor == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<ArrayList<DesignFactor>> response) {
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
	
	/**
	 * Loads the full skills list through HiringModule and reuses GetSkillsTask.ISkillsUploaded,
	 * firing only its all-skills events. callback may be null here because every use of it is
	 * checked.
	 */
	public static MyAsyncTask<Void, ArrayList<GeekSkillCert>> getSkillsTask(final GetSkillsTask.ISkillsUploaded callback, MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final Context swagContext) {
		return new MyAsyncTask<Void, ArrayList<GeekSkillCert>>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				if(callback != null) callback.onStartAllSkillsUpload();
			}
			
			@Override
			protected ServerResponse<ArrayList<GeekSkillCert>> doInBackground(Void... params) {
				ServerResponse<ArrayList<GeekSkillCert>> skillsList = null;
				try {
					skillsList = HiringModule.getSkillsList();
				} catch (Exception e) {
					if(e instanceof WebException){
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}

				return skillsList;
			}

			@Override
			public void onSuccess(ArrayList<GeekSkillCert> skillsList) {
				if(callback != null){
					
					if (skillsList != null) {
						// Goes through onAllSkillsUploaded, the same method GetSkillsTask uses for
						// the all-skills fetch, so one listener can serve both.
						callback.onAllSkillsUploaded(skillsList);
					} else {
						SWAGLogger.LogDebug("getSkillsTask : skillsList == null");
					}
					
				}
			}

			@Override
			public void handleError(ServerResponse<ArrayList<GeekSkillCert>> response) {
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
	
	/**
	 * Sends the hiring options given as data. Only the reference is captured when the task is
	 * built, so changes made to the object before doInBackground runs are included in what is
	 * sent.
	 */
	public static MyAsyncTask<Void, Boolean> sendHiringOptions(final HiringSendingCallbacks callback, 
			MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final HiringDataObject data, final SWAGUtilsApp swagContext) {
		return new MyAsyncTask<Void, Boolean>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				// callback must be non-null for this task because both onPreExecute and onSuccess
				// call it unchecked.
				callback.onUploadStart();
			}
			@Override
			protected ServerResponse<Boolean> doInBackground(Void... params) {
				ServerResponse<Boolean> result = null;
				try {
					result = HiringModule.sendHiringOption(data);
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
				// Forwards the result without a null check, unlike the list tasks.
				callback.onsUploaded(result);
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
	
	
	/**
	 * Reads the saved hiring options back as a HiringDataObject; the flow matches
	 * sendHiringOptions but carries no payload.
	 */
	public static MyAsyncTask<Void, HiringDataObject> getHiringOptions(final HiringGettingCallbacks callback, 
			MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final SWAGUtilsApp swagContext) {
		return new MyAsyncTask<Void, HiringDataObject>(iExceptionHandler) {

			@Override
			protected void onPreExecute() {
				setContext(swagContext);
				super.onPreExecute();
				callback.onGettingStart();
			}
			@Override
			protected ServerResponse<HiringDataObject> doInBackground(Void... params) {
				ServerResponse<HiringDataObject> result = null;
				try {
					result = HiringModule.getHiringOptions();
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
			public void onSuccess(HiringDataObject result) {
				// A null result is passed on as is, so callers of onGettingDone must handle null.
				callback.onGettingDone(result);
			}

			@Override
			public void handleError(ServerResponse<HiringDataObject> response) {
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
