/*
 * Stand-in for the Facebook SDK 3 class of this name: only what SnAPI calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
