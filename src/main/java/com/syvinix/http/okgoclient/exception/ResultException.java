/*
 * Checked exception that pairs a message with the underlying cause of a failed request.
 */
package com.syvinix.http.okgoclient.exception;

/**
 * A request that failed on the network or with an error answer.
 */
public class ResultException extends Exception {
    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
