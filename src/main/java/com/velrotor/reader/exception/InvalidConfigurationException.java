package com.velrotor.reader.exception;

/**
 * Thrown when the app's resources or preferences hold a configuration it cannot work with.
 */
public class InvalidConfigurationException extends RuntimeException {

    /**
     * It is unchecked, so callers need not declare it.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
