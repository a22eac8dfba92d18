/*
 * Shows the user's profile attributes, fetched with a stored OAuth bearer token, as a two-line
 * list, and offers a reset that deletes the saved token. onCreate binds profileList to the
 * adapter, reads the token from storage and starts a GetResourceTask; if the read fails, the user
 * is sent to RegisterAppActivity instead. The task runs getProtectedResource off the UI thread.
 * That method refreshes the token when it has expired or gets a 401, saves it, and reduces the
 * JSON reply to a map of string lists. The task turns that map into rows, and onPostExecute either
 * shows an error toast or swaps the rows into profileList and updates the last-refreshed label.
 */
package com.syrerio.am.fim.demo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerio.am.fim.demo.exception.HttpStatusException;
import com.syrerio.am.fim.demo.exception.UnauthenticatedException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetProfileActivity extends ListActivity {
	private static final String LOG_TAG = GetProfileActivity.class.getName();

	private ProgressDialog progressDialog = null;
	/**
	 * When true, doInBackground makes no request and builds three fixed sample attributes after a
	 * two-second pause.
	 */
	private boolean debug = false;

	/**
	 * Loaded by init and replaced by getProtectedResource with each refreshed token; unregister
	 * acts only when it is non-null.
	 */
	OAuthTokenVO token = null;
	/**
	 * Backing list of simpleAdapter. Each run of GetResourceTask builds its own rows, and
	 * onPostExecute puts them here and tells the adapter, on the UI thread.
	 */
	private ArrayList<Map<String, String>> profileList = new ArrayList<Map<String, String>>();
	private SimpleAdapter simpleAdapter = null;
	private TextView lastRefreshed = null;
	/**
	 * Set from the response's timestamp field during the background fetch and shown by
	 * onPostExecute; stays null if the response has no such field.
	 */
	private String lastRefreshedString = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.profile);

        // Each profileList entry maps "name" to text1 and "value" to text2 of the built-in
        // two-line item, so a row shows the attribute key above its value.
        simpleAdapter = new SimpleAdapter(this, profileList,
                android.R.layout.simple_list_item_2,
                new String[] {"name","value"},
                new int[] {android.R.id.text1, android.R.id.text2});
        setListAdapter(simpleAdapter);

        init();
    }

    private void init() {
    	lastRefreshed = findViewById(R.id.profile_last_refreshed);
    	lastRefreshed.setText("");

    	try {
    		// An IOException here counts as not registered; the fetch starts only when the token
    		// was read.
    		token = Util.readTokenFromFile(this);
    		addItems(null);
    	} catch (IOException ioe) {
    		System.out.println(ioe.getMessage());
    		ioe.printStackTrace();
    		goToRegistrationStep();
    	}
    }

    @Override
    public void onBackPressed() {
		// Back launches the home screen instead of finishing this activity.
		Intent myIntent = new Intent(this, OAuthClientAppActivity.class);
		startActivityForResult(myIntent, 0);
    }

    private void goToRegistrationStep() {
		Intent myIntent = new Intent(this, RegisterAppActivity.class);
		startActivityForResult(myIntent, 0);
    }

    /**
     * Takes a View so it can serve as a click handler. The endpoint is the task's single
     * parameter, read as params[0]; the method returns at once and results arrive in
     * onPostExecute.
     */
    public void addItems(View view) {
		Log.v(LOG_TAG, "ENTERING addItems");

		GetResourceTask task = new GetResourceTask();
		task.execute(Constants.PROTECTED_RESOURCE_ENDPOINT);

		Log.v(LOG_TAG, "EXITING addItems");
    }

    /**
     * Runs on the task's worker thread. With a null token it returns an empty map and sends no
     * request. Otherwise it refreshes an expired token first, sends one GET with the bearer
     * header, and on a 401 refreshes once and retries; a second 401 or any other failure
     * propagates to doInBackground.
     */
    private Map<String, List<String>> getProtectedResource(String endpoint) throws Exception {
    	Log.v(LOG_TAG, "ENTERING getProtectedResource");

		Map<String, List<String>> result = new HashMap<String, List<String>>();

		try {
        	if (token != null) {
	    		HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(endpoint);

				if (token.isExpired()) {
					Log.v(LOG_TAG, "Refreshing access token with refresh token");
					OAuthTokenEndpointDAO tokenEndpoint = new OAuthTokenEndpointDAO(Constants.OAUTH_TOKEN_ENDPOINT,
							Constants.MOBILE_CLIENT_ID, null);
					tokenEndpoint.setRefreshToken(token.getRefreshToken());
					// The app instance id is carried from the old token onto the refreshed one
					// before saving, because OAuthClientAppActivity counts the device as
					// registered only when the saved token has one.
					String appInstance = token.getAppInstance();
					token = tokenEndpoint.getToken();
					token.setAppInstance(appInstance);
					Util.writeTokenToFile(this, token);
				}
				Log.v(LOG_TAG, "Using stored access token");
				httpGet.addHeader("Authorization", "Bearer " + token.getAccessToken());
				String responseString;
				try {
					responseString = extractResponse(httpClient.execute(httpGet));
				} catch (UnauthenticatedException e) {
					Log.v(LOG_TAG, "Refreshing access token with refresh token");
					OAuthTokenEndpointDAO tokenEndpoint = new OAuthTokenEndpointDAO(Constants.OAUTH_TOKEN_ENDPOINT,
							Constants.MOBILE_CLIENT_ID, null);
					tokenEndpoint.setRefreshToken(token.getRefreshToken());
					String appInstance = token.getAppInstance();
					token = tokenEndpoint.getToken();
					token.setAppInstance(appInstance);
					Util.writeTokenToFile(this, token);

					// This is a new request rather than httpGet, because httpGet already carries
					// the old Authorization header. It goes through a new client, because the
					// refused response still holds the first client's only connection.
					httpClient = new DefaultHttpClient();
					HttpGet retryGet = new HttpGet(endpoint);
					retryGet.addHeader("Authorization", "Bearer " + token.getAccessToken());
					responseString = extractResponse(httpClient.execute(retryGet));
				}
				// Only top-level keys are kept. The timestamp key fills lastRefreshedString, a
				// non-empty string becomes a one-item list, and an array becomes the list of its
				// string elements; nested objects, numbers, booleans, empty strings and empty
				// arrays are dropped. For example {"mail":"m","groups":["x",3]} gives mail=[m] and
				// groups=[x], while an array of only non-strings is stored as an empty list that
				// doInBackground later skips.
				JSONObject jsonResponse = new JSONObject(responseString);

				for (Iterator<String> i = jsonResponse.keys(); i.hasNext();) {
					Object key = i.next();
					if (key instanceof String) {
						String keyString = (String)key;
						Object value = jsonResponse.get(keyString);
						System.out.println(keyString + " = " + value.toString());
						if (keyString.equals(Constants.TIMESTAMP)) {
							// Date reads the value as milliseconds since the epoch, and the result
							// is formatted for the device locale.
							Long timestamp = (Long)value;
							lastRefreshedString = new Date(timestamp).toLocaleString();
						} else if (value instanceof JSONObject) {
							// Nested objects are skipped
						} else if (value instanceof JSONArray) {
							JSONArray valueArray = (JSONArray)value;
							if(valueArray.length() > 0) {
								List<String> valueList = new ArrayList<String>();
								for( int j = 0; j < valueArray.length(); ++j ) {
									Object obj = valueArray.get(j);
									if (obj instanceof String) {
										valueList.add((String)obj);
									}
								}
								result.put(keyString, valueList);
							}
						} else if (value instanceof String) {
							String valueString = (String)value;
							if (valueString.length() > 0) {
								List<String> valueList = new ArrayList<String>();
								valueList.add(valueString);
								result.put(keyString, valueList);
							}
						}
					}
				}
         	}
		} finally {
	    	Log.v(LOG_TAG, "EXITING getProtectedResource");
		}
		return result;
    }

	/**
	 * A 401 becomes UnauthenticatedException, which getProtectedResource treats as its cue to
	 * refresh and retry; any other status except 200 becomes HttpStatusException. The body is read
	 * one char at a time through a reader using the platform default charset.
	 */
	public static String extractResponse(HttpResponse resp) throws UnauthenticatedException, HttpStatusException, IOException {
        Log.v(LOG_TAG, "Received HTTP response: " + resp.getStatusLine().toString());

        if (resp.getStatusLine().getStatusCode() == 401)
        {
        	throw new UnauthenticatedException(resp.getStatusLine().toString());
        }

        if (resp.getStatusLine().getStatusCode() != 200)
        {
            throw new HttpStatusException(resp.getStatusLine().getReasonPhrase(), resp.getStatusLine().getStatusCode());
        }

        HttpEntity e = resp.getEntity();
        StringBuffer sb = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(e.getContent());

        for (int c = isr.read() ; c != -1 ; c = isr.read())
        {
            sb.append((char)c);
        }
        Log.v(LOG_TAG, "Got the following response: " + sb.toString());
        return sb.toString();
	}

	/**
	 * Click handler that deletes the saved token file, shows a long toast and opens
	 * RegisterAppActivity; with no token loaded it only shows a short toast.
	 */
	public void unregister(View view) {
		Log.v(LOG_TAG, "ENTERING unregister");

		try {
			if (token != null) {
	    		Log.v(LOG_TAG, "Unregistering...");
			    Context ctx = view.getContext();
			    Util.deleteTokenFile(ctx);
				Log.v(LOG_TAG, "Unregistered");

				Log.v(LOG_TAG, "Toasting...");
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(ctx, "The application has been reset, please visit " +
						"your application management interface to manage your registrations.", duration);
				toast.show();

	    		Log.v(LOG_TAG, "Redirecting...");
				goToRegistrationStep();
			} else {
	    		Log.v(LOG_TAG, "No access token");
				Context ctx = view.getContext();
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(ctx, "This device is not currently registered", duration);
				toast.show();
			}
		} finally {
	    	Log.v(LOG_TAG, "EXITING unregister");
		}
	}

    /**
     * errorMessage and rows are filled on the worker thread and read only in onPostExecute, after
     * doInBackground has returned. addItems creates a new instance for each run, as an AsyncTask
     * executes once.
     */
    private class GetResourceTask extends AsyncTask<String, Integer, String> {

    	private String errorMessage = null;
    	private ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(GetProfileActivity.this);
	        progressDialog.setTitle(GetProfileActivity.this.getString(R.string.profile_dialog_title));
	        progressDialog.setMessage(GetProfileActivity.this.getString(R.string.profile_dialog_message));
	        // Not cancelable, so it stays until onPostExecute dismisses it, which happens on both
	        // the error and the success path.
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        }

		@Override
        protected String doInBackground(String... params) {
			final String methodName = "doInBackground";
			Log.v(LOG_TAG, "ENTERING: " + methodName);

			try {
		    	String result = null;
		    	try {
		    		// Get the user's profile information and assign it to attrs...
		    		Map<String, List<String>> attrs = null;

		    		if (debug) {
		    			List<String> firstName = new ArrayList<String>();
		    			firstName.add("Jane");
		    			List<String> lastName = new ArrayList<String>();
		    			lastName.add("Doe");
		    			List<String> email = new ArrayList<String>();
		    			email.add("jane.doe@mail.example");

		                attrs = new HashMap<String, List<String>>();
		                attrs.put("FirstName", firstName);
		                attrs.put("LastName", lastName);
		                attrs.put("Email", email);

		                Thread.sleep(2000);
		    		}
		    		else {
		     			attrs = getProtectedResource(params[0]);
		     		}

		    		if (attrs == null) {
		    			errorMessage = "Could not retrieve your profile information.";
		    		}

		    		// A non-empty username is removed from the map and becomes the first row, so
		    		// it is not repeated among the sorted rows below.
		    		List<String> values = attrs.get("username");
		    		if (values != null && values.size() > 0) {
		    			attrs.remove("username");
			    		Map<String,String> m = new HashMap<String,String>();
			    		m.put("name",  "username");

	    				// Several values are joined with newlines, so ["a","b"] shows as a on one
	    				// line and b on the next.
	    				StringBuilder sb = new StringBuilder();
	    				for (int j = 0; j < values.size(); ++j) {
	    					sb.append(values.get(j));
			    			if (j < values.size()-1) { sb.append('\n'); }
	    				}
			    		m.put("value",  sb.toString());
			    		rows.add(m);
		    		}

                    // TreeSet orders the remaining keys by String.compareTo, so uppercase keys
                    // sort before lowercase ones; empty keys and keys with no values give no row.
                    TreeSet<String> keys = new TreeSet<String>(attrs.keySet());
		    		for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
		    			String key = i.next();
		    			if (key != null && key.length() > 0) {
			    			values = attrs.get(key);
			    			if (values != null && values.size() > 0) {
					    		Map<String,String> m = new HashMap<String,String>();
					    		m.put("name",  key);

			    				StringBuilder sb = new StringBuilder();
			    				for (int j = 0; j < values.size(); ++j) {
			    					sb.append(values.get(j));
					    			if (j < values.size()-1) { sb.append('\n'); }
			    				}
					    		m.put("value",  sb.toString());
					    		rows.add(m);
			    			}
		    			}
		    		}
	     		} catch (UnauthenticatedException ue) {
	     			// Reached, for example, when the retry after a refresh also gets a 401.
	     			errorMessage = "Failed to retrieve profile";
		    	} catch (Exception e) {
		    		// Falls back to the exception's toString when the message is empty, so the
		    		// toast shows the exception class instead of a blank text.
		    		errorMessage = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
					e.printStackTrace();
		    	}

		    	return result;
			} finally {
				Log.v(LOG_TAG, "EXITING " + methodName);
			}
		}

        @Override
        protected void onPostExecute(String result) {

        	progressDialog.dismiss();

        	// On error the old list and label stay as they were, and any rows built before the
        	// failure are discarded.
        	if (!TextUtils.isEmpty(errorMessage))
        	{
    			int duration = Toast.LENGTH_LONG;
    			Toast toast = Toast.makeText(GetProfileActivity.this, errorMessage, duration);
    			toast.show();
        	}
        	else
        	{
        		// refresh the list view with the new profile data
        		profileList.clear();
        		// The rows go into the list simpleAdapter was built on, and notifyDataSetChanged
        		// makes the ListView redraw from it.
        		profileList.addAll(rows);
            	simpleAdapter.notifyDataSetChanged();

            	lastRefreshed.setText(lastRefreshedString);
            }
        }
    }
}
