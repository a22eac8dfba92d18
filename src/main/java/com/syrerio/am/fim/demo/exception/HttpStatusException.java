package com.syrerio.am.fim.demo.exception;

import org.apache.http.StatusLine;

/**
 * Http status exception
 * 
 */
public class HttpStatusException extends Exception {
    private static final long serialVersionUID = 8195216605726482521L;

    /**
     * Every constructor sets this.
     */
    private int httpStatus;

    public HttpStatusException(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatusException(Throwable cause, int httpStatus) {
        super(cause);
        this.httpStatus = httpStatus;
    }

    public HttpStatusException(String s, Throwable e, int httpStatus) {
        super(s, e);
        this.httpStatus = httpStatus;
    }

    /**
     * A null reason phrase becomes an empty message, so getMessage is never null here.
     * statusLine itself must not be null.
     */
    public HttpStatusException(StatusLine statusLine) {
        super((statusLine.getReasonPhrase() != null) ? statusLine.getReasonPhrase() : "");
        this.httpStatus = statusLine.getStatusCode();
    }

    public int getStatusCode() {
        return this.httpStatus;
    }
}
