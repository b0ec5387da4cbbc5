// Stand-in for the Facebook SDK (com.facebook.FacebookException), which can't be had.
package com.facebook;

/**
 * The SDK also offers constructors taking a cause.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
