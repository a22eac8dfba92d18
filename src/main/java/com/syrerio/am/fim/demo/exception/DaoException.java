/*
 * Checked exception with no state of its own; its four constructors pass an optional message and
 * cause straight to Exception.
 */
package com.syrerio.am.fim.demo.exception;

/**
 * App Exception.
 * 
 */
public class DaoException extends Exception {
    private static final long serialVersionUID = -3643852364438900943L;

    public DaoException() {
        super();
    }

    public DaoException(String message) {
        super(message);
    }

    public DaoException(Throwable cause) {
        super(cause);
    }

    public DaoException(String s, Throwable e) {
        super(s, e);
    }

}
