/*
 * DaoException subclass whose single constructor joins two strings into one message.
 */
package com.syrerio.am.fim.demo.exception;

/**
 * OAuth Client Exception.
 * 
 */

public final class OAuthTokenEndpointCodeDAOException extends DaoException {
    private static final long serialVersionUID = 465737849680190040L;

    public OAuthTokenEndpointCodeDAOException(String message,
            String invalidErrorString) {
        // For example, "Bad code" and "expired" give "Bad code - expired".
        super(message + " - " + invalidErrorString);
    }

}
