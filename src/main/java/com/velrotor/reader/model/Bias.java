package com.velrotor.reader.model;

/**
 * Direction of a kiosk list request relative to the given date. {@link #toString()} is the value
 * sent to the server.
 */
public enum Bias {
    EMPTY(""),
    FUTURE("future");

    private final String mValue;

    Bias(String value) {
        mValue = value;
    }

    /**
     * Because this is overridden, concatenation yields the server value, not the constant name.
     * Use name() for the name.
     */
    @Override
    public String toString() {
        return mValue;
    }
}
