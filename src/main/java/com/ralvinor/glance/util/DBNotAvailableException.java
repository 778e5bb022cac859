package com.ralvinor.glance.util;

/**
 * A checked exception, so callers must catch or declare it where the database cannot be used.
 */
public class DBNotAvailableException extends Exception {

    /**
     * Create a new DBNotAvailableException.
     *
     * @param message
     *     A message describing the error.
     */
    public DBNotAvailableException(String message) {
        super(message);
    }

    /**
     * Create a new DBNotAvailableException.
     *
     * @param cause
     *     A root cause exception, which will be wrapped by this one.  Will be
     *     returned by {@link #getCause}.
     */
    public DBNotAvailableException(Throwable cause) {
        super(cause);
    }

    /**
     * Create a new DBNotAvailableException.
     *
     * @param message
     *     A message describing the error.
     * @param cause
     *     A root cause exception, which will be wrapped by this one.  Will be
     *     returned by {@link #getCause}.
     */
    public DBNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
