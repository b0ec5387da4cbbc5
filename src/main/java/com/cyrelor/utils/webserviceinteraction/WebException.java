/*
 * Checked exception with an optional category in type, usually one of the three constants; the
 * Response constructor builds a message such as "404#Not Found" tagged INVALID_RESPONSE, or an
 * empty message for a null response.
 */
package com.cyrelor.utils.webserviceinteraction;

import okhttp3.Response;

public class WebException extends Exception {
    public String type;

    public static final String INVALID_RESPONSE = "Invalid response";
    public static final String BAD_CONNECTION = "Bad connection";
    public static final String SERVER_ERROR_MESSAGE = "Server error message";

	public WebException() {
		super();
	}
	public WebException(String msg) {
		super(msg);
	}

	public WebException(String msg, String type) {
		super(msg);
		this.type = type;
	}

    public WebException(Response response) {
        this(response == null? "": response.code() + "#" + response.message(), INVALID_RESPONSE);
    }
}
