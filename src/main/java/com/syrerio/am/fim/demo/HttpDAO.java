package com.syrerio.am.fim.demo;

import android.util.Log;

import com.syrerio.am.fim.demo.exception.DaoException;
import com.syrerio.am.fim.demo.exception.HttpStatusException;
import com.syrerio.am.fim.demo.exception.UnauthenticatedException;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Data Access Object (DAO) for JSON services
 */
public abstract class HttpDAO {

    /**
     * The logger for this class
     */
    private static final String LOG_TAG = HttpDAO.class.getName();


    /**
     * Stored for subclasses. Callers may pass null, as GetProfileActivity does for this one.
     */
    protected String pswd;

    protected String user = null;

    /**
     * The HTTP connection timeout
     */
    private static final int TIMEOUT = 20000;

    /**
     * The url of the token endpoint
     */
    private String url;

    /**
     * Creates a new data access object with the given parameters
     *
     * @param serverAddress
     *     the token server URL
     */
    public HttpDAO(String serverAddress, String user, String pswd) {
    	url = serverAddress;
    	this.user = user;
    	this.pswd = pswd;
    }

    /**
     * Create the HTTP client connection
     *
     * @return the HTTP client connection
     */
    private HttpClient createHttpClient()
    {
    	// A new client with its own timeouts is built for every request, so no connection state is
    	// shared between calls.
    	HttpClient result = new DefaultHttpClient();
		
	    // Set request timeout and connection timeout
        final HttpParams params = result.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);

        return result;
    }

    /**
     * Returns the correctly formatted server address.
     *
     * @param url
     *     the token server URL
     *
     * @return
     *     The correctly formatted server address.
     */
    private String getServerAddress(String url)
    {
    	String result;
    	if (url.endsWith("/")) {
    		result = url;
    	} else {
    		result = url;
    	}

		return result;
    }

    /**
     * Create an HTTP GET request.
     *
     * @param contentType
     *     the content type of the HTTP request
     * @param accept
     *     the accepted content type of the HTTP response
     *
     * @return the HTTP GET request
     */
    HttpGet createGetRequest(String contentType, String accept)
    {
        HttpGet req = new HttpGet(getServerAddress(url));
        req.setHeader("Content-Type", contentType);
        req.setHeader("Accept", accept);

        return req;
    }

    /**
     * Create an HTTP POST request.
     *
     * @param contentType
     *     the content type of the HTTP request
     * @param accept
     *     the accepted content type of the HTTP response
     *
     * @return the HTTP POST request
     */
    HttpPost createPostRequest(String contentType, String accept)
    {
        // A null or empty content type or accept value leaves that header unset.
        HttpPost req = new HttpPost(getServerAddress(url));
        if (contentType != null && contentType.length() > 0) {
            req.setHeader("Content-Type", contentType);
        }
        if (accept != null && accept.length() > 0) {
            req.setHeader("Accept", accept);
        }

        return req;
    }

    /**
     * Execute an HTTP Request.
     *
     * @param req
     *     the HTTP request to execute
     *
     * @return the HTTP response
     *
     * @throws HttpStatusException
     *     if the response status is neither 200 nor 401
     * @throws UnauthenticatedException
     *     if the response status is 401
     * @throws DaoException
     *     if the request could not be executed
     */
    
    HttpResponse execute(HttpRequestBase req) throws DaoException, UnauthenticatedException, HttpStatusException
    {
        HttpClient client = createHttpClient();

        try
        {
            Log.v(LOG_TAG, "Executing HTTP request: " + req.getRequestLine());

        	Log.v(LOG_TAG, client.toString());
        	Log.v(LOG_TAG, req.toString());

        	HttpResponse result = client.execute(req);

            Log.v(LOG_TAG, "Executed HTTP request: " + result.getStatusLine().toString());

            if (result.getStatusLine().getStatusCode() == 401)
            {
            	throw new UnauthenticatedException(result.getStatusLine().getReasonPhrase());
            }

            if (result.getStatusLine().getStatusCode() != 200)
            {
                throw new HttpStatusException(result.getStatusLine());
            }

            return result;
        }
        catch (ClientProtocolException x)
        {
            throw new DaoException(x);
        }
        catch (IOException x)
        {
            throw new DaoException(x);
        }
    }

    /**
     * Extract a JSON response.
     *
     * @param resp
     *     the response to extract the JSON from
     *
     * @return the extracted JSON object
     *
     * @throws DaoException
     *     if the body could not be read or parsed
     * @throws UnauthenticatedException
     *     if the response status is 401
     * @throws HttpStatusException
     *     if the response status is neither 200 nor 401
     */
    public static JSONObject extractJSONResponse(HttpResponse resp) throws DaoException, UnauthenticatedException, HttpStatusException
    {
        Log.v(LOG_TAG, "Received HTTP response: " + resp.getStatusLine().toString());
        if (resp.getStatusLine().getStatusCode() == 401)
        {
        	throw new UnauthenticatedException(resp.getStatusLine().getReasonPhrase());
        }

        if (resp.getStatusLine().getStatusCode() != 200)
        {
            throw new HttpStatusException(resp.getStatusLine().getReasonPhrase(), resp.getStatusLine().getStatusCode());
        }

        final HttpEntity e = resp.getEntity();
        final StringBuffer sb = new StringBuffer();
        final InputStreamReader isr;

        try
        {
            isr = new InputStreamReader(e.getContent());
            // The body is read one char at a time with the platform default charset.
            for (int c = isr.read() ; c != -1 ; c = isr.read())
            {
                sb.append((char)c);
            }
            Log.v(LOG_TAG, "Got a JSON response of " + sb.length() + " characters");
            return new JSONObject(sb.toString());
        }
        catch (IOException x)
        {
            throw new DaoException(x);
        }
        catch (JSONException x)
        {
            throw new DaoException(x);
        }
    }
}
