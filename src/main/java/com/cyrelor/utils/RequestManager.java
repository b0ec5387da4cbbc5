/*
 * Holds two request slots. The pending request stays from onRequestMade until onRequestFinished
 * clears it; the potential request is created lazily and dropped by onCancelRequest.
 */
package com.cyrelor.utils;

import com.cyrelor.utils.entities.Request;

public class RequestManager {
	private Request pendingRequest;
	private Request potentialRequest;

	public Request getPendingRequest() {
		return pendingRequest;
	}

	public void onRequestMade(Request request) {
		if (request != null) {
			SWAGLogger.Log(RequestManager.class.getSimpleName(), "onRequestMade status " + request.getRequestStatus());
		}
		pendingRequest = request;
	}

	public void onRequestFinished() {
		pendingRequest = null;
	}

	public Request getPotentialRequest() {
		// After onCancelRequest, the next call starts a fresh empty Request.
		if (potentialRequest == null) {
			potentialRequest = new Request();
		}
		return potentialRequest;
	}

	public void onCancelRequest() {
		potentialRequest = null;
	}

}
