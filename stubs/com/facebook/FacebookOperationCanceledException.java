/*
 * Stand-in for the Facebook SDK 3 class of this name: only what SnAPI calls.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
