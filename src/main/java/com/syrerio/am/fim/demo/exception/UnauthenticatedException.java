/*
 * Checked exception with no state of its own; its four constructors mirror Exception's and pass
 * message and cause through unchanged.
 */
package com.syrerio.am.fim.demo.exception;

/**
 * User not authenticated to perform the action
 * 
 */
public class UnauthenticatedException extends Exception {
    private static final long serialVersionUID = -1809743539433072646L;

    /**
     * Leaves both message and cause null.
     */
    public UnauthenticatedException() {
        super();
    }

    public UnauthenticatedException(String message) {
        super(message);
    }

    public UnauthenticatedException(Throwable cause) {
        super(cause);
    }

    public UnauthenticatedException(String s, Throwable e) {
        super(s, e);
    }

}
