package com.jt.ticker.newsfeeder.inappbilling.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is basically a response code with a string representation of the code.
 */
public class IabResult {
    int responseCode;
    String message;

    public IabResult(int response, String message) {
        responseCode = response;
        // A null or whitespace-only message is replaced by the code's description. Otherwise the
        // description is appended, e.g. "Timeout" becomes "Timeout (response: " + description +
        // ")".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    /**
     * Retrieves the message associated with this result.
     * @return The message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Determines if the result is a success.
     * @return True if the result is a success.
     */
    public boolean isSuccess() {
        // Only response code 0 counts as success. Every other code, negative ones included, is a
        // failure.
        return responseCode == 0;

    }

    /**
     * Determines if the result is a failure.
     * @return True if the result is a failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Provides a string representation of the result.
     * @return The String representation of the result.
     */
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
