package com.syrerio.am.fim.demo;

/**
 * Constants
 */
public class Constants {

    /**
     * The HTTP Authentication token type for handling access tokens
     */
    public static final String TOKEN_TYPE_BEARER = "Bearer";

    /** The length of a user access token */
    public static final int ACCESS_TOKEN_LENGTH = 20;

    /**
     * The response timestamp field name for HTTP responses from the protected resource
     */
    public static final String TIMESTAMP = "timestamp";

    /**
     * The mobile client's OAuth 2.0 client id
     */
    public static final String MOBILE_CLIENT_ID = "mobileClient";

    /** The OAuth server's base URL: the system property oauth.server, if set. */
    private static final String OAUTH_SERVER = System.getProperty("oauth.server", "https://oauth.server.example");

    /** Url of the OAuth Token End Point. */
   public static final String OAUTH_TOKEN_ENDPOINT = OAUTH_SERVER + "/FIM/sps/oauth20sp/oauth20/token";

    /** Url of the Protected resource - the URL of the user profile. */
    public static final String PROTECTED_RESOURCE_ENDPOINT = OAUTH_SERVER + "/FIM/demo/oauthprotected/profile.jsp";

    public static final String OAUTH_TOKEN_VO = "oauth_token_vo";

}
