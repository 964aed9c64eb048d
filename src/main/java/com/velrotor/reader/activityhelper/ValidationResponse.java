package com.velrotor.reader.activityhelper;

/**
 * The answer of a user validation: whether access was granted, the message for the user and the
 * server's reason.
 */
public class ValidationResponse {

    private final boolean mAccessGranted;
    private final String mMessage;
    private final String mReason;

    public ValidationResponse(boolean accessGranted, String message, String reason) {
        mAccessGranted = accessGranted;
        mMessage = message;
        mReason = reason;
    }

    public boolean isValidationSucceded() {
        return mAccessGranted;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "ValidationResponse{accessGranted=" + mAccessGranted + ", message=" + mMessage + ", reason=" + mReason + "}";
    }
}
