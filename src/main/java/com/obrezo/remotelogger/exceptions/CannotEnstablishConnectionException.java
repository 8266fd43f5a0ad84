package com.obrezo.remotelogger.exceptions;

/**
 * Exception that is thrown when a connection cannot be established.
 *
 */
public class CannotEnstablishConnectionException extends RuntimeException {

    /**
     * Extends RuntimeException directly, so catching ObreZoRemoteLoggerException does not catch
     * this exception.
     */
    public CannotEnstablishConnectionException() {
    }

    public CannotEnstablishConnectionException(String msg) {
        super(msg);
    }

    public CannotEnstablishConnectionException(Throwable cause) {
        super(cause);
    }


}
