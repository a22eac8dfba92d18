/*
 * Requests OAuth tokens by POSTing a form-encoded body to the endpoint address given at
 * construction, then turns the JSON reply into an OAuthTokenVO. A caller first sets either an
 * authorization code or a refresh token, because the two setters clear each other and getToken
 * picks the grant type from whichever one is left. getToken builds the body, sends it through the
 * inherited HttpDAO request helpers and hands the parsed JSON to createTokensVO. That parser
 * throws when the reply carries an error field, and returns null unless a bearer access token is
 * present.
 */
package com.syrerio.am.fim.demo;

import android.util.Log;

import com.syrerio.am.fim.demo.exception.DaoException;
import com.syrerio.am.fim.demo.exception.HttpStatusException;
import com.syrerio.am.fim.demo.exception.OAuthTokenEndpointCodeDAOException;
import com.syrerio.am.fim.demo.exception.UnauthenticatedException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenEndpointDAO extends HttpDAO {

    private static final String LOG_TAG = OAuthTokenEndpointDAO.class.getName();

    private static final String GRANT_TYPE_PARAM = "grant_type";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String CLIENT_SECRET_PARAM = "client_secret";
    private static final String AUTHORIZATION_CODE_PARAM = "code";
    private static final String REFRESH_TOKEN_PARAM = "refresh_token";

    private static final String ERROR = "error";
    private static final String ERROR_DESCRIPTION = "error_description";

    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String TOKEN_TYPE_BEARER = "bearer";
    private static final String SCOPE = "scope";
    private static final String APP_INSTANCE ="appInstance";
    private static final String REFRESH_TOKEN ="refresh_token";
    private static final String EXPIRES_IN = "expires_in";

    private static final String AUTHORIZATION_CODE_TYPE_PARAM = "authorization_code";
    private static final String REFRESH_TOKEN_TYPE_PARAM = "refresh_token";
    private static final String CONTENT_TYPE_X_WWW_URL_ENCODED = "application/x-www-form-urlencoded;charset=UTF-8";

    /**
     * clientId is always encoded into the body; clientSecret is optional and is left out of the
     * body when null or empty.
     */
    private String clientId = null;
    private String clientSecret = null;
    private String code = null;
    private String refreshToken = null;

    /**
     * The two extra HttpDAO constructor arguments are passed as null; only the address and the
     * client credentials are kept.
     */
    public OAuthTokenEndpointDAO(String address, String clientId, String clientSecret) {
        super(address,null,null);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Selects the authorization_code grant for the next getToken call; clearing refreshToken keeps
     * exactly one grant source set.
     */
    public void setAuthorizationCode(String code) {
        this.refreshToken = null;
        this.code = code;
    }

    /**
     * Selects the refresh_token grant for the next getToken call; clearing code matters because
     * getToken prefers code whenever it is non-null.
     */
    public void setRefreshToken(String refreshToken) {
        this.code = null;
        this.refreshToken = refreshToken;
    }

    /**
     * Example body: with clientId "app", no secret and code "a b", the request carries
     * client_id=app&grant_type=authorization_code&code=a+b, since URLEncoder turns a space into
     * '+'.
     */
    public OAuthTokenVO getToken() throws DaoException, UnauthenticatedException, HttpStatusException  {

        Log.v(LOG_TAG,"Getting access token from TFIM");

        HttpPost req = createPostRequest(CONTENT_TYPE_X_WWW_URL_ENCODED, null);

        try {

            StringBuilder sb = new StringBuilder();

            sb.append(CLIENT_ID_PARAM).append("=").append(URLEncoder.encode(clientId, "UTF-8")).append("&");

            // An empty secret is treated like a null one, so a blank value never produces a bare
            // client_secret= pair.
            if (clientSecret != null && clientSecret.length() > 0) {
                sb.append(CLIENT_SECRET_PARAM).append("=").append(URLEncoder.encode(clientSecret, "UTF-8")).append("&");
            }
            
            sb.append(GRANT_TYPE_PARAM).append("=");

            // The grant_type value and its credential pair are appended together, so the body
            // always ends with the credential and never with a trailing '&'.
            if (code != null) {
                sb.append(AUTHORIZATION_CODE_TYPE_PARAM).append("&").append(AUTHORIZATION_CODE_PARAM).append("=").append(URLEncoder.encode(code, "UTF-8"));
            } else {
                sb.append(REFRESH_TOKEN_TYPE_PARAM).append("&").append(REFRESH_TOKEN_PARAM).append("=").append(URLEncoder.encode(refreshToken, "UTF-8"));
            }

            Log.v(LOG_TAG, "Requesting token with grant type " + (code != null ? AUTHORIZATION_CODE_TYPE_PARAM : REFRESH_TOKEN_TYPE_PARAM));
            
            // Every part of the body is either an ASCII constant or URLEncoder output, so the body
            // holds only ASCII characters whatever charset StringEntity uses.
            HttpEntity reqEntity = new StringEntity(sb.toString());

            req.setEntity(reqEntity);
            HttpResponse resp = super.execute(req);
            JSONObject jsonData = super.extractJSONResponse(resp);
            return createTokensVO(jsonData);
        }
        catch (UnsupportedEncodingException x) {
            throw new DaoException(x);
        }
    }

    /**
     * Returns null, not an exception, when the reply has no error field but also lacks a bearer
     * token, so callers must check for null.
     */
    private OAuthTokenVO createTokensVO(JSONObject json) throws DaoException {
        Log.v(LOG_TAG,"ENTERING createTokensVO");

        OAuthTokenVO result = null;

        try {

            // Both error and error_description are read with getString, so an error reply without
            // a description raises JSONException, which surfaces as a DaoException.
            if (json.has(ERROR)) {
                Log.v(LOG_TAG,"JSON has ERROR");
                throw new OAuthTokenEndpointCodeDAOException(json.getString(ERROR_DESCRIPTION), json.getString(ERROR));
            }

            String accessToken = null;
            String scope = null;
            String tokenType = null;
            String appInstance = null;
            String refreshToken = null;
            // An expiresIn of 0 makes OAuthTokenVO store no expiry date, so that token is never
            // reported as expired.
            int expiresIn = 0;

            if(json.has(ACCESS_TOKEN))
                accessToken = json.getString(ACCESS_TOKEN);

            if(json.has(TOKEN_TYPE))
                tokenType = json.getString(TOKEN_TYPE);

            if(json.has(SCOPE))
                scope = json.getString(SCOPE);

            if(json.has(APP_INSTANCE))
                appInstance = json.getString(APP_INSTANCE);

            if(json.has(REFRESH_TOKEN))
                refreshToken = json.getString(REFRESH_TOKEN);
            
            if(json.has(EXPIRES_IN))
                expiresIn = json.getInt(EXPIRES_IN);
            

            // The comparison is case-sensitive: a token_type of "Bearer" fails this check and the
            // method returns null even with an access token present.
            if(TOKEN_TYPE_BEARER.equals(tokenType) && notNullOrEmpty(accessToken)) {
            Log.v(LOG_TAG,"Access token received. Setting result.");
            result = new OAuthTokenVO(accessToken, tokenType, scope, appInstance, refreshToken, expiresIn);
            }
            else {
                Log.v(LOG_TAG,"Access token is " + (notNullOrEmpty(accessToken) ? "present" : "missing"));
                Log.v(LOG_TAG,"Token type is " + tokenType);
            }
        }
        catch (JSONException x) {

            // Malformed fields, such as a non-numeric expires_in, end up here and are rethrown as
            // DaoException.
            Log.v(LOG_TAG,"Caught JSONException: " + x.getMessage());
            throw new DaoException(x);
        }
        finally {
            Log.v(LOG_TAG,"EXITING createTokensVO " + (result != null ? "with token" : "without token"));
        }

        return result;
    }

    private static boolean notNullOrEmpty(String s) {
        return (s != null && s.length() > 0);
    }

}
