/*
 * Stand-in for the VK SDK error: only the fields SnAPI reads.
 */
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;
    public String errorReason;
    public VKError apiError;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorReason = errorMessage;
        this.apiError = this;
    }
}
