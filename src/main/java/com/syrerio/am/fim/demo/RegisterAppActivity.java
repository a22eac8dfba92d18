/*
 * Obtains and stores a token from a registration code the user types in. onCreate first tries to
 * load a saved token through Util; if one is read it goes straight to GetProfileActivity,
 * otherwise it shows the register layout. A register click passes the token endpoint, client id
 * and code to a background RegistrationTask, which fetches a token through OAuthTokenEndpointDAO
 * and writes it to file. Errors are kept in a field and shown as a toast on the UI thread, and
 * success goes through onBackPressed to OAuthClientAppActivity.
 */
package com.syrerio.am.fim.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerio.am.fim.demo.exception.UnauthenticatedException;

import java.io.IOException;

public class RegisterAppActivity extends Activity {
	
    private static final String LOG_TAG = RegisterAppActivity.class.getName();
    
	private EditText registerEditText = null;
	private TextView messageTextView = null;
	private ProgressDialog progressDialog = null;
	/**
	 * When true, the task skips the endpoint and, after two seconds, saves a fixed token with a
	 * 60-second lifetime.
	 */
	private boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OAuthTokenVO token = null;
		// When no token file exists, openFileInput throws FileNotFoundException, an IOException.
		// It is ignored here and leaves token null, which selects the registration screen.
		try {
			token = Util.readTokenFromFile(this);
		} catch (IOException e) {
		}
		
		if ( token == null ) {
			setContentView(R.layout.register);
			// Must run after setContentView, because findViewById searches the layout just set; in
			// the other branch the view fields stay null.
			init();			
		} else {
	        goToGetResourceStep();
		}
	}
	
	private void init() {
		messageTextView = findViewById(R.id.message);
		registerEditText = findViewById(R.id.register_edit);
	}
	
	/**
	 * Instead of finishing, back starts OAuthClientAppActivity; it is also called after a
	 * successful registration.
	 */
	public void onBackPressed() {
        Intent myIntent = new Intent(this, OAuthClientAppActivity.class);
        startActivityForResult(myIntent, 0);		
	}
	
	private void goToGetResourceStep() {
        Intent myIntent = new Intent(this, GetProfileActivity.class);
        startActivityForResult(myIntent, 0);
	}
    
    public void onRegisterClick(View view) {       	
    	String code = registerEditText.getText().toString();

    	// An empty code shows a short toast and sends no request.
    	if (TextUtils.isEmpty(code)) {
    		int duration = Toast.LENGTH_SHORT;
    		Toast toast = Toast.makeText(view.getContext(), getString(R.string.empty_registration_code), duration);
    		toast.show();
    	} else {
        	// Get the tokens
        	getAccessToken(code);
    	}
    }
    
    private void getAccessToken(String code) {

	    Log.v(LOG_TAG, "ENTERING getAccessToken");
	    	
		try {
			RegistrationTask task = new RegistrationTask();
			
			// doInBackground reads this array by position: 0 is the endpoint, 1 the client id and
			// 2 the code.
			task.execute(new String[] { 
    				Constants.OAUTH_TOKEN_ENDPOINT,
    				Constants.MOBILE_CLIENT_ID,
    				code});
    				
		} finally {
			// execute returns at once, so this logs after the task has started, not after it
			// finishes.
			Log.v(LOG_TAG,"EXITING getAccessToken");
		}
    }

	/**
	 * errorMessage is written in doInBackground on a worker thread and read in onPostExecute on
	 * the UI thread, which AsyncTask runs afterwards. The String result is always null; the
	 * outcome travels only through errorMessage.
	 */
	private class RegistrationTask extends AsyncTask<String, Integer, String> {

		private String errorMessage = null;
		        	
		@Override
		protected void onPreExecute(){
	        progressDialog = new ProgressDialog(RegisterAppActivity.this);
	        progressDialog.setTitle(RegisterAppActivity.this.getString(R.string.registering_dialog_title));
	        progressDialog.setMessage(RegisterAppActivity.this.getString(R.string.registering_dialog_message));
	        // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
	        // dismisses it.
	        progressDialog.setCancelable(false);
	        progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... stringArray) {

			String methodName = "doInBackground";
		    Log.v(LOG_TAG, "ENTERING: " + methodName );
		    	
			try {
				
				if ( debug ) {
					
					OAuthTokenVO token = new OAuthTokenVO("access_token", "token_type", "scope", "appInstance", "refresh_token", 60);
					Thread.sleep(2000);
					Util.writeTokenToFile(RegisterAppActivity.this, token);
					
				} else {
					OAuthTokenEndpointDAO tokenEndpoint = new OAuthTokenEndpointDAO(stringArray[0], stringArray[1], null);
					tokenEndpoint.setAuthorizationCode(stringArray[2]);
					OAuthTokenVO oauthToken = tokenEndpoint.getToken();			
					
					// A null token without an exception gets its own message, separate from a
					// failed save.
					if (oauthToken != null) {
						try {
							Util.writeTokenToFile(RegisterAppActivity.this, oauthToken);
						} catch (IOException e) {
							errorMessage = "Could not save the access token";
						}
					} else {
						errorMessage = "Could not retrieve an access token";
					}			
				}
			} catch(UnauthenticatedException ue) {
				// The endpoint rejected the code, so the user sees the invalid registration code
				// message instead of the exception text.
				errorMessage = getString(R.string.invalid_registration_code);
				ue.printStackTrace();
			} catch (Exception e) {
				// Falls back to toString when the message is empty; for example, a
				// NullPointerException with no message shows its class name.
				errorMessage = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
				e.printStackTrace();
			} finally {
				Log.v(LOG_TAG,"EXITING " + methodName);
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(String result) {
			progressDialog.dismiss();
			
			// An empty errorMessage means the token was fetched and saved.
			if (!TextUtils.isEmpty(errorMessage)) {
	    		int duration = Toast.LENGTH_LONG;
	    		Toast toast = Toast.makeText(RegisterAppActivity.this, errorMessage, duration);
	    		toast.show();
			} else {
				onBackPressed();
			}
	    }	
	}
}
