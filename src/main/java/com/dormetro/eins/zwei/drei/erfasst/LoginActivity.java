/*
 * Login screen that pre-fills the last user name from SystemSettings and checks the credentials
 * off the UI thread. On OK, a progress dialog opens and a worker thread calls
 * RESTSyncFactory.loginUser with the configured webservice URL. Every view change is posted back
 * through runOnUiThread. On success, MainActivity is started with the "login" extra and this
 * screen finishes. On any failure, the error text is shown and the dialog is dismissed.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

public class LoginActivity extends Activity 
{
	private ProgressDialog progDialog = null;
	/**
	 * Empty array, so the autocomplete adapter built on it offers no suggestions.
	 */
	private String[] mUserList = {};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login);
		
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode
		( 
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN 
		);
		
		AutoCompleteTextView txtUser = (AutoCompleteTextView) findViewById(R.id.txt_benutzer);
		ArrayAdapter<String> userAdapter = new ArrayAdapter<String>(this, 
				R.layout.common_row_single, android.R.id.text1, mUserList);
		
		txtUser.setAdapter(userAdapter);
		
		// A null or empty stored user leaves the field blank.
		String lastUser = new SystemSettings(this).getLoginUser();
		
		if(!TextUtils.isEmpty(lastUser))
			txtUser.setText(lastUser);
	}
	
	public 
	void btn_ok_onClick(View view) 
	{
		AutoCompleteTextView txtUser = (AutoCompleteTextView) findViewById(R.id.txt_benutzer);
		EditText txtPassword = (EditText) findViewById(R.id.txt_passwort);
		
		// The inputs are read on the UI thread before the worker starts, and are final so the
		// Runnable can capture them.
		final String user = txtUser.getText().toString();
		final String pass = txtPassword.getText().toString();
		
		progDialog = new ProgressDialog(this);
		progDialog.setTitle("Anmeldung...");
		progDialog.setMessage("Benutzer wird verifiziert, bitte warten...");
		progDialog.show();
		
		// The login request runs on its own thread so the network call does not block the UI
		// thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
	        	{
	        		// A failed login and any exception both show the same error text. The return
	        		// stops the success path from running.
	        		if(RESTSyncFactory.loginUser(getContext(), user, pass, new SystemSettings(getContext()).getWebserviceURL())
	        				!= CommonSettings.SYNC_STATE.Success)
	        		{
	        			runOnUiThread(new Runnable()
	        			{
							@Override
							public void run() 
							{
								((TextView)findViewById(R.id.txt_error)).setVisibility(View.VISIBLE);
								progDialog.hide();
								progDialog.dismiss();
							}
	        			});
	        		
	        			return;
	        		}
	        		
	        	} catch (Exception e) 
	        	{
	        		runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							((TextView)findViewById(R.id.txt_error)).setVisibility(View.VISIBLE);
							progDialog.hide();
							progDialog.dismiss();
						}
					});
	        		
	        		return;
	        	}
	        	
	        	runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						Intent intent = new Intent(getContext(), MainActivity.class);
						// Sets the boolean extra "login" to true on the intent that opens
						// MainActivity.
						intent.putExtra("login", true);
						
						Log.v("intent",intent.toString());
						
						startActivity(intent);
						// finish removes the login screen from the back stack, so Back from
						// MainActivity does not return here.
						finish();
						
						progDialog.hide();
						progDialog.dismiss();
					}
				});
			}
		}).start();
	}
	
	public
	Context getContext()
	{
		// Returns the activity itself, which the anonymous Runnables need because inside them this
		// refers to the Runnable.
		return this;
	}
}
