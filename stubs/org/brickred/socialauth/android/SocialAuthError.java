// Stand-in for socialauth-android's SocialAuthError: an error message with its cause.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
