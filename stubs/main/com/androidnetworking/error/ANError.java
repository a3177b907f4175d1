/*
 * Stand-in for com.androidnetworking.error.ANError (Fast Android Networking), which is not served here.
 * The error code is the HTTP status of an answer of 400 or more, else 0 (no answer, or an answer that is
 * not a JSON object; the cause then tells why). The error body is the text of such an answer.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int mErrorCode;
    private final String mErrorBody;

    public ANError(int errorCode, String errorBody, Throwable cause) {
        super((cause != null) ? cause.toString() : "HTTP " + errorCode, cause);
        mErrorCode = errorCode;
        mErrorBody = errorBody;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }
}
