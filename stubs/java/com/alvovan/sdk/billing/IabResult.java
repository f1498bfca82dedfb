package com.alvovan.sdk.billing;

/**
 * Stand-in for the Play billing helper's result (see IabHelper): a response code, 0 for success,
 * and its message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
