package com.velrotor.reader.activityhelper;

/**
 * The answer of a user validation: whether access was granted and the message for the user.
 */
public class ValidationResponse {

    /**
     * Both fields are set once in the constructor, so an instance never changes.
     */
    private final boolean mAccessGranted;
    private final String mMessage;

    public ValidationResponse(boolean accessGranted, String message, String reason) {
        mAccessGranted = accessGranted;
        mMessage = message;
    }

    public boolean isValidationSucceded() {
        return mAccessGranted;
    }

    public String getMessage() {
        return mMessage;
    }
}
