package com.velrotor.reader.exception;

import java.io.IOException;

/**
 * IOException that carries an http response code.
 *
 * We should throw this an surround code with try-catch when we want get information
 * about problem with http-response
 *
 */
public class HttpException extends IOException {

    private final int mCode;

    public HttpException(final int code, final String message) {
        super(message);
        mCode = code;
    }

    /**
     * Will return http response code
     * @return http response code
     */
    public int getCode() {
        return mCode;
    }

}
