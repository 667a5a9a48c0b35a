// Stand-in for the Facebook Android SDK 3 FacebookOperationCanceledException: the user cancelled a sign-in.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
