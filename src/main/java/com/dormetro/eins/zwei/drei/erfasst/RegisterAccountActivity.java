/*
 * Registers the device with a webservice. The screen gathers user, password and service URL, which
 * can be typed, taken from a fixed server entry, scanned as a QR code or filled in from a
 * registration link. It checks the input and then logs in through RESTSyncFactory on a background
 * thread. Each result is posted back with runOnUiThread, which either shows an error or starts a
 * sync and opens MainActivity. mFirstRegistration is cleared by showRegistredInfo when the device
 * is already registered, and it decides whether the user name must match the stored one and
 * whether the first-sync notice appears. Field texts survive recreation through the saved-instance
 * bundle.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.scan.BarcodeScanner;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.Base64;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SyncUtils;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class RegisterAccountActivity extends ActionBarActivity
{
    /**
     * Request code passed to BarcodeScanner so that onActivityResult can tell the scan result
     * apart from other results.
     */
    private final static int SCAN_URL_BARCODE = 153;
    /**
     * Created anew for each login attempt; every result branch dismisses it, which is why each one
     * checks it for null.
     */
    private ProgressDialog progDialog = null;
    /**
     * Stays true unless onCreate finds the device registered. When false, btn_ok_onClick demands
     * the stored user name and skips the first-sync notice dialog.
     */
    private boolean mFirstRegistration = true;

     @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        SystemSettings settings = new SystemSettings(this);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        //schon registriert? dann Login Button weg
        if (settings.isDeviceRegistered())
        {
            View v = findViewById(R.id.btn_account);
            if (v != null)
                v.setVisibility(View.GONE);
        }
       
        //Login Fehler Benachrichtigung löschen
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Removes any pending login-failure notification from SyncService now that the login
    	// screen is open.
    	nm.cancel(SyncService.LOGIN_FAILED_NOTIFICATION);
    	
         //Anmeldedaten aus Registrierungs-Link übernehmen
        decodeURLParameter();
        
        //Webservice URL immer auf nicht editierbar setzen
        EditText txtURL = (EditText)findViewById(R.id.txt_url);
        // Locked before any text is set; only the manual-entry option in onChangeUrl makes it
        // editable again.
        txtURL.setEnabled(false);
        
        // Runs after decodeURLParameter, so on a registered device the stored user name replaces
        // any name taken from the link and the field is locked.
        if (settings.isDeviceRegistered())
        	showRegistredInfo();
        
        // Set last, so a stored URL overrides one taken from the link; null leaves the field as it
        // is.
        String sUrl = settings.getWebserviceURL();
        if (sUrl != null)
        	txtURL.setText(sUrl);
            
        //gibt es sinnvolle Verbindung? Wenn nicht Fehlermeldung
        checkConnection();
    }
    
    /**
     * Marks this as a re-registration. Unless the starting intent carries prevent_question=true,
     * it asks whether to continue: 'Nein' finishes the activity and 'Ja' only closes the dialog.
     * In every case the user field is locked and shows the stored login user.
     */
    private void showRegistredInfo()
    {
    	mFirstRegistration = false;
    	
    	boolean showDialog = true;
    	Bundle extra = getIntent().getExtras();
    	if (extra != null && extra.containsKey("prevent_question"))
    	{
    		// A missing key or prevent_question=false shows the question; true suppresses it.
    		showDialog = !extra.getBoolean("prevent_question");
    	}
    	
    	if (showDialog)
    	{
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setMessage("Ihr Ger\u00e4t ist bereits registriert. M\u00f6chten sie trotzdem fortfahren?");
	    	// A null listener just closes the dialog, so the form stays open for a new login.
	    	dialog.setPositiveButton("Ja", null);
	    	dialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dlg, int which)
	    		{
	    			RegisterAccountActivity.this.finish();
	    		}
	    	});
	    	
	    	dialog.create().show();
    	}
    	
    	//editierbare felder sperren,...
    	
    	EditText txtUser = (EditText)findViewById(R.id.txt_benutzer);
    	txtUser.setEnabled(false);
    	txtUser.setText(new SystemSettings(this).getLoginUser());
    }
    
    /**
     * Click handler for the URL options, where the chosen index picks the source. Index 0 fills
     * the field from a string resource and locks it. Index 1 starts the barcode scanner, and the
     * URL arrives later in onActivityResult. Index 2 unlocks the field and puts the cursor at its
     * end.
     */
    public void onChangeUrl(View v)
    {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);        
        dialog.setTitle("Webservice Optionen");
        
        String[] selection = {"zeitportal.example Server", "QR-Code Scan", "Manuelle Eingabe"};
        
        dialog.setItems(selection, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dlg, int which)
    		{
    			EditText txtURL = (EditText)findViewById(R.id.txt_url);
    			switch (which)
    			{
	    			case 0:
	    				txtURL.setText(getResources().getString(R.string.webservice123));
	    				txtURL.setEnabled(false);
	    				break;
	    			case 1:
	    				// getContext supplies the activity here because inside the listener 'this'
	    				// refers to the listener.
	    				Intent intent = new Intent(getContext(), BarcodeScanner.class);
	    				startActivityForResult(intent, SCAN_URL_BARCODE);
	    				break;
	    			case 2:
	    				txtURL.setEnabled(true);
	    				txtURL.setSelection(txtURL.length());
	    				break;
    			}
    		}
    	});
        
        dialog.setNegativeButton("Abbrechen", null);
        dialog.create().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if ( requestCode == SCAN_URL_BARCODE)
    	{
    		if (resultCode == RESULT_OK)
    		{
    			String barcodeValue = data.getExtras().getString("Barcode");
    			if (barcodeValue.startsWith("http://") || barcodeValue.startsWith("https://"))
    			{
    				EditText txtURL = (EditText)findViewById(R.id.txt_url);
    				txtURL.setText(barcodeValue);
    				txtURL.setEnabled(false);
    			}
    			else
    			{
    				Toast.makeText(this, "URL nicht erkannt.", Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    	
    	// Passed to the base class for every request code, including the one handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns whether SyncUtils reports a usable connection, and shows the error text when it does
     * not. It runs once at start and again before each login; a passing check does not hide an
     * earlier error.
     */
    private boolean checkConnection()
    {
    	boolean connected = false;
    	if ( !SyncUtils.hasRequiredConnection(this))
        {
        	TextView txtError = (TextView)findViewById(R.id.txt_error);
        	txtError.setText("Keine oder zu schwache Verbindung!");
        	txtError.setVisibility(View.VISIBLE);
        }
        else
        	connected = true;
    	
    	return connected;
    }
    
    //Parameter zum automatischen Anmelden aus dem Registrierungs-Link
    private void decodeURLParameter()
    {
    	// Reads only intent data that begins with the registration-link prefix. The query is split
    	// into name=value pairs. user and pass are URL-decoded and then Base64-decoded as UTF-8,
    	// while url is only URL-decoded. Any exception is caught below, for example a pair without
    	// '=', which fails at index 1. The fields are filled only at the end, so a failure leaves
    	// them untouched and onCreate continues.
    	try {
    		String url = getIntent().getDataString();
    		
    		if (url != null && url.startsWith("http://zeitportal.example/register"))
    		{
    			URL tmpUrl = null;
    			
    			try {
					tmpUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
    			
    			String query = tmpUrl.getQuery();
    			String[] params = query.split("&");
    			// Duplicate names keep the last value seen.
    			HashMap<String, String> map = new HashMap<String, String>();
    			for (String param : params)
    			{
    				String name = param.split("=")[0];
    			    String value = param.split("=")[1];
    			    map.put(name, value);
    			}
    			
    			String user = new String(Base64.decode(URLDecoder.decode(map.get("user"), "utf-8")), "utf-8");
    			String pass = new String(Base64.decode(URLDecoder.decode(map.get("pass"), "utf-8")), "utf-8");
    			String sUrl = URLDecoder.decode(map.get("url"), "utf-8");
    			
    			EditText txtUser = (EditText)findViewById(R.id.txt_benutzer);
    			EditText txtPass = (EditText)findViewById(R.id.txt_passwort);
    			EditText txtURL = (EditText)findViewById(R.id.txt_url);
    			txtUser.setText(user);
    			txtPass.setText(pass);
    			txtURL.setText(sUrl);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    
    /**
     * Returns the activity itself; anonymous listeners and runnables use it where 'this' would
     * mean the inner object.
     */
    protected Activity getContext()
    {
      return this;
    }
    
    /**
     * Adds the storage-location item (id 32) only while the device is unregistered, and disables
     * it when external storage is not mounted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	SystemSettings settings = new SystemSettings(this);
    	
    	//Speicherort nur wählbar wenn man noch nicht registriert ist!
    	if (!settings.isDeviceRegistered())
    	{
            MenuItem it2 = menu.add(0, 32, 2, "Speicherort");
            it2.setIcon(android.R.drawable.ic_menu_save);

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	{
            	it2.setEnabled(false);
        	}
    	}
       
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Id 16 reveals the URL field and its label.
    	if (item.getItemId() == 16)
    	{
    		EditText txtURL = (EditText)findViewById(R.id.txt_url);
    		TextView textView_URL = (TextView)findViewById(R.id.textView_URL);
    		
    		//Webservice URL wird sichtbar
    		txtURL.setVisibility(View.VISIBLE);
    		textView_URL.setVisibility(View.VISIBLE);
    	}
    	else
    	if (item.getItemId() == 32)
    	{
    		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());        
            dialog.setTitle("Speicherort f\u00fcr Daten");

            String[] selection = {"Intern", "SD Karte"};
            
            // Preselects 'SD Karte' whenever any storage value is stored, and 'Intern' when it is
            // null.
            int index = 0;
            if ((new SystemSettings(this)).getDataStorage() != null)
            	index = 1;
            
            dialog.setSingleChoiceItems(selection, index, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dlg, int selectedItem)
        		{
        			// Stores "sdcard" for index 1 and null for index 0, the same encoding read
        			// back above.
        			new SystemSettings(getContext()).edit()
        								.setDataStorage((selectedItem == 1) ? "sdcard" : null)
        								.save();
        			dlg.dismiss();
        		}
        	});
            dialog.setNegativeButton("Abbrechen", null);

            dialog.create().show();
    	}
    	
    	// Every id, handled or not, is also passed to the base class.
    	return super.onOptionsItemSelected(item);
    }
    
    private void showErrorMessage(String msg)
    {
    	TextView txtError = (TextView)findViewById(R.id.txt_error);
    	txtError.setText(msg);
    	txtError.setVisibility(View.VISIBLE);
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState)
    {
    	// Saves all three field texts, the password included. onRestoreInstanceState writes them
    	// back after onCreate, so they replace the URL and user that onCreate set.
    	super.onSaveInstanceState(outState);
    	
    	EditText txtUser = (EditText)findViewById(R.id.txt_benutzer);
    	EditText txtPass = (EditText)findViewById(R.id.txt_passwort);
    	EditText txtURL = (EditText)findViewById(R.id.txt_url);
    	
    	outState.putString("user_name", txtUser.getText().toString());
    	outState.putString("user_pass", txtPass.getText().toString());
    	outState.putString("service_url", txtURL.getText().toString());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	EditText txtUser = (EditText)findViewById(R.id.txt_benutzer);
    	EditText txtPass = (EditText)findViewById(R.id.txt_passwort);
    	EditText txtURL = (EditText)findViewById(R.id.txt_url);
    	
    	txtUser.setText(savedInstanceState.getString("user_name"));
    	txtPass.setText(savedInstanceState.getString("user_pass"));
		txtURL.setText(savedInstanceState.getString("service_url"));
    }
    
    /**
     * Validates in order: user, then password, then a URL starting with 'http'. The first failure
     * shows a message and focuses that field. On a re-registration the entered user must equal the
     * stored login user. After that, if a connection exists, the login runs on a new thread and
     * each outcome is handed to the UI thread.
     */
    public void btn_ok_onClick(View view)
    {
    	EditText txtUser = (EditText)findViewById(R.id.txt_benutzer);
    	EditText txtPass = (EditText)findViewById(R.id.txt_passwort);
    	EditText txtURL = (EditText)findViewById(R.id.txt_url);
    	final String user = txtUser.getText().toString();
    	final String pass = txtPass.getText().toString();
    	final String webserviceUrl = txtURL.getText().toString();
    	
    	//User+Pass eingetragen?
    	if ( TextUtils.isEmpty(user))
    	{
    		showErrorMessage("Bitte Benutzernamen eingeben!");
        	txtUser.requestFocus();
    	}
        else
        if ( TextUtils.isEmpty(pass))
        {
        	showErrorMessage("Bitte Kennwort eingeben!");
        	txtPass.requestFocus();
        }
        else
        //Webservice URL eingetragen?
        if ( TextUtils.isEmpty(webserviceUrl) || !webserviceUrl.startsWith("http"))
        {
        	showErrorMessage("Bitte g\u00fcltige WebserviceURL eingeben!");
        	txtURL.requestFocus();
        	
        	TextView textView_URL = (TextView)findViewById(R.id.textView_URL);
    		
    		//Webservice URL wird sichtbar
    		txtURL.setVisibility(View.VISIBLE);
    		textView_URL.setVisibility(View.VISIBLE);
        }
        else
        {
        	final SystemSettings settings = new SystemSettings(this);
        	if (!mFirstRegistration)
        	{
        		String userName = settings.getLoginUser();
        		View btnError = findViewById(R.id.txt_error);
        		if (!userName.equals(user))
        		{
        			// Shows txt_error with whatever text it already holds; no message is set on
        			// this path.
        			btnError.setVisibility(View.VISIBLE);
        			return;
        		}
        		else
        		{
        			btnError.setVisibility(View.INVISIBLE);
        		}
        	}
        	
        	//noch verbunden?
        	if (checkConnection())
        	{
        	    progDialog = new ProgressDialog(this);
        	    progDialog.setTitle("Anmeldung...");
        	    progDialog.setMessage("Gerät wird angemeldet, bitte warten...");
        	    progDialog.show();
        	    
        	    Thread t = new Thread(new Runnable() {
    				
    				@Override
    				public void run()
    				{
    					// A blocking login call, so it runs off the UI thread. user, pass and
    					// webserviceUrl are final copies read before the thread started.
    					final CommonSettings.SYNC_STATE result = RESTSyncFactory.loginUser(getContext(), user, pass, webserviceUrl);
    					
    		            switch (result)
    		            {
    		            	case Success:{
    		            		// Reached only on Success. The service version is fetched, and a
    		            		// negative compare against 2.3.6 rejects the service and clears
    		            		// the settings on the UI thread.
    		            		String version = RESTSyncFactory.webserviceVersion(getContext(), webserviceUrl);
    		            		VersionNumber vNum = new VersionNumber(version);
    		            		
    		            		//zu alte Webservice Version: Fehler, sonst weiter wie bei Erfolg
    		            		if (vNum.compare(new int[]{2, 3, 6}) < 0)
    		            		{
    		            			runOnUiThread(new Runnable() {
    									
									@Override
									public void run() {
										TextView txtError = (TextView)findViewById(R.id.txt_error);
			            				txtError.setText("Version nicht kompatibel!");
			    			        	txtError.setVisibility(View.VISIBLE);
			    			        	
			    			        	settings.clear();
			    			        	
			    			        	if (progDialog != null)
				                			progDialog.dismiss();
									}
								});
    		            			
    		            			// Leaves the switch after a rejection. A new enough version
    		            			// has no break here and falls into default, where it is
    		            			// handled as success.
    		            			break;
    		            		}
    		            	}
    		            	
    		            	// Also catches any result other than the two failure cases below.
    		            	default:
    		            		
    		                if (progDialog != null)
    		                	progDialog.dismiss();
                  		  
                  		 runOnUiThread(new Runnable() {							
							@Override
							public void run()
							{
								//Start syncronisation
								CommonSettings.syncDeviceData(getContext(), true);
	                          	  
	                          	if (mFirstRegistration)
	            	  			{
	            					AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
	            					dialog.setTitle("Zeitportal - Erstanmeldung");
	            					dialog.setMessage("Diese Ger\u00e4t wird nun zum ersten mal Synchronisiert, dieser Vorgang kann einige Zeit in Anspruch nehmen. Bitte haben sie Geduld.\n"
	            							+ "Das Icon rechts oben zeigt den aktuellen Synchronisationsstatus an. Warten sie bis die Erstsynchronisation abgeschlossen ist, bevor sie Daten erfassen.");
	            					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            						@Override
	            						public void onClick(DialogInterface dlg, int which)
	            						{
	            							gotoMain();
	            						}
	            					});
	            					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog)
										{
											gotoMain();
										}
									});
	            					
	            					dialog.create().show();
	            	  			}
	            	  			else
	            	  			{
	            	  				gotoMain();
	            	  			}
									
							}
						});
    		                break;
    		                
    		            // Wrong or unreachable service: also reveals the URL row so it can be
    		            // corrected.
    		            case Failed_to_Connect:
    		            	
    		        		runOnUiThread(new Runnable() {
								
								@Override
								public void run()
								{
									//Fehlermeldung
				            		TextView txtError = (TextView)findViewById(R.id.txt_error);
				    	        	txtError.setText("Fehler bei Verbindung! Bitte URL kontrollieren!");
				    	        	txtError.setVisibility(View.VISIBLE);
				    	        	
				    	        	EditText txtURL = (EditText)findViewById(R.id.txt_url);
				            		TextView textView_URL = (TextView)findViewById(R.id.textView_URL);
				            		
				            		//Webservice URL wird sichtbar
				            		txtURL.setVisibility(View.VISIBLE);
				            		textView_URL.setVisibility(View.VISIBLE);
				    	        	
				        			if (progDialog != null)
			                			progDialog.dismiss();
								}
							});
		            		break;
		            		
		            	// Rejected credentials: only the message is shown, and the form keeps its
		            	// input.
		            	case Failed_to_Login:
		            		
		            		runOnUiThread(new Runnable() {
								
								@Override
								public void run()
								{
									//Fehlermeldung
				        			TextView txtError = (TextView)findViewById(R.id.txt_error);
				    	        	txtError.setText("Anmeldedaten fehlerhaft! Bitte kontrollieren!");
				    	        	txtError.setVisibility(View.VISIBLE);
				    	        	
				    	        	if (progDialog != null)
			                			progDialog.dismiss();
								}
							});
		            		break;
    		            }
    					
    				}
    			});
        	    
        	    // The click handler returns at once; the progress dialog stays up until a result
        	    // branch dismisses it.
        	    t.start();
        	}
        }

    }

	/**
	 * Sets two custom user flags to "yes", finishes this screen, opens MainActivity with
	 * force_sync=true and confirms with a toast. Since finish runs first, pressing back in
	 * MainActivity does not return to this form.
	 */
	private void gotoMain()
	{
		//den Fenstern Hinweis das eine Uhrz. Änderung gewünscht ist
		(new UserSettings(this)).edit().setCustomValue("change_button_time", "yes").setCustomValue("add_button_time", "yes").save();
		
		finish();
		Intent intent = new Intent(getContext(), MainActivity.class);
		intent.putExtra("force_sync", true);
		startActivity(intent);
		Toast.makeText(getContext(), "Gerät wurde erfolgreich angemeldet.", Toast.LENGTH_SHORT).show();
	}

    
    /**
     * Opens the registration site in a browser and closes this screen.
     */
    public void btn_register_onClick(View view)
	{
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zeitportal.example"));
    	startActivity(intent);
    	
    	finish();
	}
}
