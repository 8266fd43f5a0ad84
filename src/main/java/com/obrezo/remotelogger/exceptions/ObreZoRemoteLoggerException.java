package com.obrezo.remotelogger.exceptions;

/**
 * Base Runtime Exception class for the Obrezo Remote Logger library.
 *
 */
public class ObreZoRemoteLoggerException extends RuntimeException {

    /**
     * Constructor with no params.
     */
    public ObreZoRemoteLoggerException() {
    }

    /**
     * Constructor with a String params.
     *
     * @param msg A string representing the message describing this exception.
     */
    public ObreZoRemoteLoggerException(String msg) {
        // A null msg is accepted, and getMessage() then returns null.
        super(msg);
    }

    /**
     * Constructor with a low level java exception param.
     *
     * @param cause A java exception that caused this exception. Useful for wrapping low-level
     *              exception under this more general exception class.
     */
    public ObreZoRemoteLoggerException(Throwable cause) {
        // getMessage() here returns cause.toString(), or null when cause is null.
        super(cause);
    }


}
