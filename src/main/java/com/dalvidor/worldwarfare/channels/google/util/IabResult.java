package com.dalvidor.worldwarfare.channels.google.util;

/**
 * Outcome of a billing call: Play's response code (0 is success) or one of IabHelper's own
 * negative codes, with a readable message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only Play's 0 is success. The helper's codes are all negative, so none of them can pass
        // as success.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
