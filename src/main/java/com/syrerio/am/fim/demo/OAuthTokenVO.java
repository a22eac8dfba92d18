/*
 * Holds an OAuth token's fields and an absolute expiry time, and converts them to and from an
 * ampersand-separated name=value string so the token can be stored as text. The six-argument
 * constructor turns a lifetime in seconds into an expiry date. The string constructor rebuilds the
 * fields from the text that toString writes, with the expiry carried as epoch milliseconds.
 * isExpired checks that date with a ten-second margin, and appInstance is the only field that can
 * change after construction.
 */
package com.syrerio.am.fim.demo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class OAuthTokenVO implements Serializable {

	private static final long serialVersionUID = -7801102664798397470L;
	
	private String accessToken = null;
    private String tokenType = null;
    private String scope = null;
    private String appInstance = null;
    private String refreshToken = null;
    /**
     * Stays null when no positive lifetime was given or the parsed string had no expiresAt pair,
     * and then isExpired always returns false.
     */
    private Date expiresAt = null;

    OAuthTokenVO(String accessToken, String tokenType, String scope, String appInstance, String refreshToken, int expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.scope = scope;
        this.appInstance = appInstance;
        this.refreshToken = refreshToken;
        // A zero or negative lifetime leaves expiresAt null. For example, expiresIn 60 sets the
        // expiry 60 seconds after this call.
        if ( expiresIn > 0 ) {
        	// Set expiresAt relative to current time
        	Calendar now = Calendar.getInstance();
        	now.add(Calendar.SECOND, expiresIn);
        	expiresAt = now.getTime();
        }
    }

    /**
     * Each pair is split at its first "=" only, so "scope=a=b" gives the scope "a=b". Unknown
     * names are ignored, and a later duplicate name overwrites an earlier one.
     */
    OAuthTokenVO(String str) {
    	System.out.println("Creating token from String");
    	String[] pairs = str.split("&");
    	for (int i=0; i<pairs.length; i++) {
    		String pair = pairs[i];
    		String[] nameval = pair.split("=", 2);
    		if ( nameval[0].equals("accessToken") ) {
    			accessToken = nameval[1];
    		}
    		if ( nameval[0].equals("tokenType") ) {
    			tokenType = nameval[1];
    		}
    		if ( nameval[0].equals("scope") ) {
    			scope = nameval[1];
    		}
    		if ( nameval[0].equals("appInstance") ) {
    			appInstance = nameval[1];
    		}
    		if ( nameval[0].equals("refreshToken") ) {
    			refreshToken = nameval[1];
    		}
    		if ( nameval[0].equals("expiresAt") ) {
    			expiresAt = new Date(Long.parseLong(nameval[1]));
    		}
    	}
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getTokenType() {
        return this.tokenType;
    }

    public String getScope() {
        return this.scope;
    }

    public String getAppInstance() {
        return this.appInstance;
    }

    public void setAppInstance(String appInstance) {
    	this.appInstance = appInstance;
    }
    
    public String getRefreshToken() {
    	return this.refreshToken;
    }
    
    public boolean isExpired() {
    	boolean result = false;
    	if ( expiresAt != null ) {
	    	// Treat the token as expired 10 seconds before its actual expiry
    		Calendar cal = Calendar.getInstance();
    		cal.add(Calendar.SECOND, 10);
			Date now = cal.getTime();
			// Example: the token is created with a 60-second lifetime and this runs 51 seconds
			// later. Now plus 10 seconds is 61 seconds after creation, which is after expiresAt,
			// so the token already counts as expired.
			result = now.after(expiresAt);
    	}
    	return result;
    }

    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("accessToken=" + accessToken);
    	sb.append("&tokenType=" + tokenType);
    	sb.append("&scope=" + scope);
    	sb.append("&appInstance=" + appInstance);
    	sb.append("&refreshToken=" + refreshToken);
    	// Leaving the pair out when there is no expiry makes the string constructor leave
    	// expiresAt null again.
    	if (expiresAt != null) {
    		sb.append("&expiresAt=" + expiresAt.getTime());
    	}
    	System.out.println("Writing token to String");
        return sb.toString();
    }
    
    /**
     * Both comparisons use the same "now", captured before the sleep and before the 60-second
     * expiry, so each prints -1.
     */
    public static void main(String[] args) {
    	try {
	    	OAuthTokenVO token = new OAuthTokenVO("access_token", "token_type", "scope", "appInstance", "refresh_token", 60);
	    	Date now = new Date();
	    	System.out.println(now.compareTo(token.expiresAt));
	    	Thread.sleep(2000);
	    	System.out.println(now.compareTo(token.expiresAt));
    	} catch (Exception e) {} 
    }
}
