/*
 * Home screen that reads the saved token at start and shows one of two states. The registered
 * state shows the app instance id, a reset button and an enabled profile button; the unregistered
 * state hides the id and disables the profile button. register and getProfile open
 * RegisterAppActivity and GetProfileActivity, while reregister deletes the token file and switches
 * this screen to the unregistered state in place.
 */
package com.syrerio.am.fim.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class OAuthClientAppActivity extends Activity {

	private static final String LOG_TAG = RegisterAppActivity.class.getName();

	private OAuthTokenVO token = null;
	/**
	 * True only when a token was read and it carries an app instance id; a token without one
	 * counts as unregistered.
	 */
	private boolean registered = false;
	private TextView registrationStatus = null;
	private TextView appInstance = null;
	private Button registerButton = null;
	private Button profileButton = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        // Check to see if the device is already registered
        try {
        	// A missing or unreadable file leaves token null, which counts as unregistered.
        	token = Util.readTokenFromFile(this);
        } catch (IOException e) {
        	// if the file could not be found, the bearer token doesn't exist, ignore...
        }
        if (token != null && token.getAppInstance() != null) {
        	registered = true;
        }
        
        init();
    }
    
    /**
     * Back is ignored, so the back key cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    private void init()
    {
    	registerButton = findViewById(R.id.register_button);
    	profileButton = findViewById(R.id.profile_button);
    	registrationStatus = findViewById(R.id.home_registration_status);
    	appInstance = findViewById(R.id.home_app_instance);
    	
    	// In the registered state the register button is relabelled and rewired to reregister; the
    	// unregistered state keeps the button's existing label and handler.
    	if (registered)
    	{
    		String appInstanceId = token.getAppInstance();
    		
        	registrationStatus.setText("This device is currently registered as: ");
    		appInstance.setText(appInstanceId);
    		registerButton.setText(getString(R.string.home_reset_button));
    		registerButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				reregister(v);
    			}
    		});
    		
    		profileButton.setEnabled(true);
    	}
    	else
    	{
    		appInstance.setVisibility(View.GONE);
    		profileButton.setEnabled(false);
    	}
    }
    
    public void register(View view)
    {
        Intent myIntent = new Intent(this, RegisterAppActivity.class);
    	startActivityForResult(myIntent, 0);
    }
    
    public void getProfile(View view)
    {
        Intent myIntent = new Intent(this, GetProfileActivity.class);
    	startActivityForResult(myIntent, 0);
    }
    
	public void reregister(View view)
	{
		Log.v(LOG_TAG, "ENTERING unregister");
		
		try
		{
			if (token != null) 
			{
	    		Log.v(LOG_TAG, "Unregistering...");
			    Context ctx = view.getContext();
			    Util.deleteTokenFile(ctx);
				Log.v(LOG_TAG, "Unregistered");
				
				Log.v(LOG_TAG, "Toasting...");
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(ctx, "The application has been reset, please visit " + 
						"your application management interface to manage your registrations.", duration);
				toast.show();

	    		// The button is rewired to register, so the next tap starts registration instead
	    		// of another reset.
	    		registerButton.setText(getString(R.string.home_register_button));
	    		registerButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				register(v);
	    			}
	    		});
	    		
	    		profileButton.setEnabled(false);
	    		appInstance.setVisibility(View.GONE);
	    		
	    		registrationStatus.setText(getString(R.string.home_registration_status));

	    		Log.v(LOG_TAG, "Redirecting...");
			} else {
	    		Log.v(LOG_TAG, "No access token");
				Context ctx = view.getContext();
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(ctx, "This device is not currently registered", duration);
				toast.show();
			}
		}
		finally
		{
	    	Log.v(LOG_TAG, "EXITING unregister");
		}
	}
}
