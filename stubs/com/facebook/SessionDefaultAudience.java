/*
 * Stand-in for the Facebook SDK 3 class of this name: only what SnAPI calls.
 */
package com.facebook;

public enum SessionDefaultAudience {
    EVERYONE
}
