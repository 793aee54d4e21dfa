/*
 * Runs the app's home screen: a greeting, a grid of menu buttons filtered by the configured menu
 * entries, a capture-date button and a sync-state icon in the action bar. onCreate starts location
 * updates and the sync service, and can force one synchronization through a manual bind. onStart
 * may load rights for another user identifier on a background thread, registers for sync-state
 * changes (removed again in onStop) and rebuilds the grid. Button taps are looked up in the
 * MenuItemInfo table and open sub-activities for result. Returns that report RESULT_OK or pending
 * changes restart location updates and mark the data as edited.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.GPSLocationHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.MyApp;
import com.dormetro.eins.zwei.drei.erfasst.util.SyncUtils;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserRights;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MainActivity extends AppBaseActivity implements CommonSettings.StateChangedListener {
	/**
	 * Request codes for the options and sync-state screens; onActivityResult switches on these two
	 * values.
	 */
	public static final int REQUEST_EXTRA_OPTIONS = 4144;
	public static final int REQUEST_SYNC_MENU = 4160;
	/**
	 * Each entry ties a request code, the id of the layout button it serves and the activity that
	 * button opens.
	 */
	public static final MenuItemInfo REQUEST_ARBEITSZEITEN = new MenuItemInfo(8193, R.id.icon_zeiterfassung, ZeitenUebersicht.class);
	public static final MenuItemInfo REQUEST_LEISTUNG = new MenuItemInfo(8194, R.id.icon_leistung, LeistungenUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_WETTER = new MenuItemInfo(8195, R.id.icon_wetter, WetterUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_MATERIAL = new MenuItemInfo(8196, R.id.icon_material, MaterialUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_GERAETE = new MenuItemInfo(8197, R.id.icon_geraet, GeraeteUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_TAGELOHN = new MenuItemInfo(8198, R.id.icon_tagelohn, TagelohnUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_NACHUNTERNEHMER = new MenuItemInfo(8199, R.id.icon_nachunternehmer, NachunternehmerUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_NOTIZEN = new MenuItemInfo(8200, R.id.icon_notizen, NotizenUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_SPESEN = new MenuItemInfo(8201, R.id.icon_ausgaben, SpesenUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_ABWESENHEITEN = new MenuItemInfo(8202, R.id.icon_abwesenheiten, AbwesenheitenUebersichtActivity.class);
	public static final MenuItemInfo REQUEST_FOTOS = new MenuItemInfo(8203, R.id.icon_bilder, BilddokumentationActivity.class);
	public static final MenuItemInfo REQUEST_TAGESUEBERSICHT = new MenuItemInfo(8204, R.id.icon_uebersicht, TagesuebersichtActitity.class);
	public static final MenuItemInfo REQUEST_KONTAKTE = new MenuItemInfo(8205, R.id.icon_kontakt, KontaktAnruf.class);
	public static final MenuItemInfo REQUEST_FEIERABEND = new MenuItemInfo(8206, R.id.icon_feierabend, FeierabendActivity.class);
	/**
	 * onMenuItemClick searches this table in order by button id; an id found in no entry only
	 * shows a toast.
	 */
	private static final MenuItemInfo[] mAllMenuItems = { REQUEST_ARBEITSZEITEN, REQUEST_LEISTUNG, REQUEST_WETTER, REQUEST_MATERIAL, REQUEST_GERAETE, REQUEST_TAGELOHN, REQUEST_NACHUNTERNEHMER, REQUEST_NOTIZEN, REQUEST_SPESEN, REQUEST_ABWESENHEITEN, REQUEST_FOTOS, REQUEST_TAGESUEBERSICHT, REQUEST_KONTAKTE, REQUEST_FEIERABEND };
	/**
	 * Action view of the sync menu item, set in onCreateOptionsMenu; updateState does nothing
	 * while it is still null.
	 */
	private View mSyncViewItem = null;
	/**
	 * Identifier of another user whose rights are shown; saved under "FremdUserIdent", and cleared
	 * by a back press or by a new intent without the "BenutzerIdent" extra.
	 */
	private String mUserIdent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		SystemSettings settings = new SystemSettings(this);
		TextView txtUser = (TextView) findViewById(R.id.txt_user);
		txtUser.setText(String.format("Guten Tag %s %s!", settings.getUserVorname(), settings.getUserNachname()));
		GPSLocationHelper.startUpdateLocation(this, true);
		boolean force_sync = getIntent().getBooleanExtra("force_sync", false);
		Intent intent = new Intent(this, SyncService.class);
		intent.putExtra("force_sync", force_sync);
		startService(new Intent(this, SyncService.class));
		// With force_sync set, the service is bound only long enough to run one synchronization;
		// exceptions from it are swallowed so that the unbind after it still runs.
		if (force_sync) {
			SyncUtils.bindSyncServiceManual(this.getApplicationContext(), new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
				}
				@Override
				public void onServiceConnected(ComponentName arg0, IBinder arg1) {
					try {
						((SyncService.SyncBinder) arg1).getService().performSynchronization(true);
					} catch (Exception e) {
					}
					getApplicationContext().unbindService(this);
				}
			});
		}
		// Restores the other-user identifier after recreation; onRestoreInstanceState sets it from
		// the same key again later.
		if(savedInstanceState!=null&&savedInstanceState.containsKey("FremdUserIdent")){
			mUserIdent = savedInstanceState.getString("FremdUserIdent");
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent replaces the identifier; without the extra the screen falls back to the own
		// user's rights.
		if (intent.hasExtra("BenutzerIdent")) {
			mUserIdent = intent.getStringExtra("BenutzerIdent");
		} else {
			mUserIdent = null;
		}
		super.onNewIntent(intent);
	}
	@Override
	protected void onStart() {
		super.onStart();
		final SystemSettings settings = new SystemSettings(this);
		UserRights userRights = MyApp.getContext().getTempUserRights();
		// The launching intent's extra overrides a restored value and is removed, so later onStart
		// calls do not take it again.
		if(getIntent().hasExtra("BenutzerIdent")){
			mUserIdent = getIntent().getStringExtra("BenutzerIdent");
			getIntent().removeExtra("BenutzerIdent");
		}
		if (!TextUtils.isEmpty(mUserIdent)) {
			// Rights are fetched only when none are cached or the cached ones belong to a
			// different personal identifier, compared ignoring case.
			if ((userRights == null) || (!userRights.personalIdent.equalsIgnoreCase(mUserIdent))) {
				if (!TextUtils.isEmpty(mUserIdent)) {
					final ProgressDialog prog = new ProgressDialog(this);
					prog.setMessage("Benutzerrechte werden geladen...");
					prog.show();
					final JsonRESTHandler restWeb = new JsonRESTHandler(this, settings.getLoginUser(), settings.getLoginPassword());
					// The web request runs off the UI thread while the progress dialog stays open.
					// Any exception leaves userRights null, which clears the cached rights; the
					// grid is rebuilt only after a successful load.
					new Thread(new Runnable() {
						@Override
						public void run() {
							UserRights userRights = null;
							try {
								userRights = RESTSyncFactory.loadUserSettingsFromWebservice(settings, settings.getWebserviceURL(), restWeb, mUserIdent);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}catch (Exception e){
								e.printStackTrace();
							}
							MyApp.getContext().setTempUserRights(userRights);
							if (userRights != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										enableMenuItemsByRight();
									}
								});
							}
							if (prog != null) {
								prog.dismiss();
							}
						}
					}).start();
				}
			}
		} else {
			// Without another user, the temporary rights are dropped so the grid reflects the
			// logged-in user.
			MyApp.getContext().setTempUserRights(null);
		}
		// Paired with removeStateChangedListener in onStop; onStateChanged posts to the UI thread
		// before touching views.
		CommonSettings.registerStateChangedListener(this);
		// The grid is built at once with the current rights and built again if a background load
		// succeeds.
		enableMenuItemsByRight();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FremdUserIdent", mUserIdent);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mUserIdent = savedInstanceState.getString("FremdUserIdent");
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Clamps the capture date, refreshes the greeting and lays out the button grid again. Buttons
	 * come from a freshly inflated copy of the main layout, so each call starts from the full
	 * button set, whatever an earlier call removed.
	 */
	private void enableMenuItemsByRight() {
		SystemSettings settings = new SystemSettings(this);
		UserSettings settingsUsr = new UserSettings(this); 
		List<String> menuEntries = settings.getMenuEntries();
		ArrayList<Button> buttons = new ArrayList<Button>();
		Button dateChange = (Button)findViewById(R.id.dateChange);
		if(dateChange!=null){
			Date time = settingsUsr.getErfassungsdatum();
			// A back-capture range of zero hides the date button and resets both stored dates to
			// today when day, month or year differ.
			if(settings.getRueckerfassungZeitraum()==0){
                dateChange.setVisibility(View.GONE);
				Date today = new Date();
				if(today.getDate()!=time.getDate()||today.getMonth()!=time.getMonth()||today.getYear()!=time.getYear()){
					settingsUsr.edit().setErfassungsdatum(today).save();
					settings.edit().setErfassungsdatum(today).save();
				}
			}else{
					// The system-settings date records the day the choice was made; if that is not
					// today, the user's capture date is reset to today.
					Date sysTimeChanged = settings.getErfassungsdatum();
					Date timeNow = new Date();
					if(sysTimeChanged.getDate()!=timeNow.getDate()||sysTimeChanged.getMonth()!=timeNow.getMonth()||sysTimeChanged.getYear()!=timeNow.getYear()){
						time = timeNow;
						settingsUsr.edit().setErfassungsdatum(time).save();
						settings.edit().setErfassungsdatum(time).save();
					}else{
						// keep the capture date within the allowed back-capture range
						long  diffDays = (timeNow.getTime()-time.getTime())/(24*3600*1000);
						// Days are whole and truncated toward zero. With a range of 3 and a date 5
						// days back, diffDays is 5, so the date becomes now minus 3 days. A date
						// 12 hours ahead gives 0 and is kept; one a full day or more ahead becomes
						// now. Only the user date is saved here.
						long backDayCapture = settings.getRueckerfassungZeitraum();
						if(diffDays>backDayCapture){
							time.setTime(timeNow.getTime()-backDayCapture*24*3600*1000);
							settingsUsr.edit().setErfassungsdatum(time).save();
						}else if(diffDays<0){
							time = timeNow;
							settingsUsr.edit().setErfassungsdatum(time).save();
						}
					}
						
                   // The button shows the date as day.month with a two-digit year.
                   SimpleDateFormat dtFormat = new SimpleDateFormat("dd.MM.yy",Locale.US);
                   dateChange.setText(dtFormat.format(time));
			}
		}
		TextView txtUser = (TextView) findViewById(R.id.txt_user);
		txtUser.setText(String.format("Guten Tag %s %s!", settings.getUserVorname(), settings.getUserNachname()));
		if (menuEntries != null) {
			// Below web service version 3.0.5, the Feierabend button's content description becomes
			// "Zeiterfassung", so it is matched against a menu entry of that name.
			VersionNumber apiVersion = new VersionNumber(new SystemSettings(this).getWebserviceVersion());
			boolean oldFeierabendBehaviour = (apiVersion.compare(new int[] { 3, 0, 5 }) < 0); 
			// The copy is never shown. Each row is emptied after its buttons are collected, which
			// detaches them so they can be added to new rows.
			View mainView = getLayoutInflater().inflate(R.layout.main, null);
			TableLayout menuLayTable = (TableLayout) mainView.findViewById(R.id.icon_list_table);
			int rows = menuLayTable.getChildCount(); 
			for (int j = 0; j < rows; j++) {
				TableRow row = (TableRow) menuLayTable.getChildAt(j);
				for (int i = 0; i < row.getChildCount(); i++) {
					Button button = (Button) row.getChildAt(i);
					if(button.getId()==R.id.icon_feierabend&&oldFeierabendBehaviour){
						CharSequence contentDesc = button.getContentDescription();
						contentDesc.toString();
						button.setContentDescription("Zeiterfassung");
					}
					buttons.add(button);
				}
				row.removeAllViews();
			}
			TableLayout menuTable = (TableLayout) findViewById(R.id.icon_list_table);
			// The on-screen table is emptied before the allowed buttons are placed again.
			menuTable.removeAllViews();
			// place the allowed buttons two per row
			TableRow templateRow = null;
			for (int i = 0; i < buttons.size(); i++) {
				Button button = buttons.get(i);
				CharSequence desc = button.getContentDescription();
				for (String itemName : menuEntries) {
					// A button is kept when its content description equals an entry, ignoring
					// case. The break means a duplicate entry adds it only once, and buttons keep
					// layout order, not entry order.
					if (!TextUtils.isEmpty(desc) && desc.toString().equalsIgnoreCase(itemName)) {
						// A null templateRow starts a new row, and the first button gets zero
						// margins. The second button gets a left margin of 10 and the first a
						// right margin of 10, then the row is closed. Five allowed buttons give
						// rows of 2, 2 and 1.
						if (templateRow == null) {
							templateRow = new TableRow(this);
							menuTable.addView(templateRow);
							templateRow.setGravity(Gravity.CENTER);
							LinearLayout.LayoutParams paramRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							paramRow.setMargins(10, 10, 10, 10);
							templateRow.setLayoutParams(paramRow);
							LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
							param.setMargins(0, 0, 0, 0);
							templateRow.addView(button);
							button.setLayoutParams(param);
						} else {
							Button button0 = (Button)templateRow.getChildAt(0);
							LinearLayout.LayoutParams param0 = (LinearLayout.LayoutParams) button0.getLayoutParams();
							param0.setMargins(0, 0, 10, 0);		
							button0.setLayoutParams(param0);
							LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
							param.setMargins(10, 0, 0, 0);
							templateRow.addView(button);
							button.setLayoutParams(param);
							templateRow = null;
						}
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateState();
	}

	@Override
	protected void onStop() {
		CommonSettings.removeStateChangedListener(this);
		super.onStop();
	}
	
	
/**
 * Offers today plus the previous back-capture days, newest first, as a single-choice list. The
 * first entry is marked "(Heute)" and the others with their German weekday. The preselected index
 * is the whole number of days between now and the stored date, so a date two days back preselects
 * the third entry.
 */
public void onDateChange(View view){
	final UserSettings settingsUsr = new UserSettings(this);
	final SystemSettings sysSet = new SystemSettings(this);
	AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
	Date erDatum = settingsUsr.getErfassungsdatum();
	// Array length is range plus one: a range of 3 gives today and three earlier days.
	String dates[] = new String[sysSet.getRueckerfassungZeitraum()+1];
	Calendar cal = Calendar.getInstance();
	long diff = (cal.getTimeInMillis()-erDatum.getTime())/(24*3600*1000);
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.US);
	for(int i = 0;i<dates.length;i++){
	  Date time = cal.getTime();
	  dates[i] = sdf.format(time);
	  if(i!=0){
		  switch(cal.get(Calendar.DAY_OF_WEEK)){
		  case Calendar.SUNDAY:
				  dates[i] = dates[i]+" (Sonntag)";
			  break;
		  case Calendar.MONDAY:
			  	dates[i] = dates[i]+" (Montag)";
			  break;
		  case Calendar.TUESDAY:
			  dates[i] = dates[i]+" (Dienstag)";
			  break;
		  case Calendar.WEDNESDAY:
			  dates[i] = dates[i]+" (Mittwoch)";
			  break;
		  case Calendar.THURSDAY:
			  dates[i] = dates[i]+" (Donnerstag)";
			  break;
		  case Calendar.FRIDAY:
			  dates[i] = dates[i]+" (Freitag)";
			  break;
		  case Calendar.SATURDAY:
			  dates[i] = dates[i]+" (Samstag)";
			  break;
		  }
	  }
	  // Steps back one day per entry, so the weekday checked on the next pass matches that entry's
	  // date.
	  cal.add(Calendar.DATE, -1);
	}
	dates[0] = dates[0]+" (Heute)";
	dlg.setSingleChoiceItems(dates, (int)diff, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Calendar date = Calendar.getInstance();
			// Index which means which days before today, matching the order the list was built in.
			date.add(Calendar.DATE, -which);
			settingsUsr.edit().setErfassungsdatum(date.getTime()).save();
			(new SystemSettings(getContext())).edit().setErfassungsdatum(new Date()).save();
			dialog.dismiss();
			Button dateChange = (Button)findViewById(R.id.dateChange);
			if(dateChange!=null){
                   SimpleDateFormat dtFormat = new SimpleDateFormat("dd.MM.yy",Locale.US);
                   dateChange.setText(dtFormat.format(date.getTime()));
			}
		}
	});
	dlg.setNegativeButton("Abbrechen", null);
	dlg.create().show();
}
/**
 * Shows the last sync state on the action icon. The animation is cleared first, so only the
 * Synchronizing state keeps the image rotating.
 */
private void updateState() {
		  if( mSyncViewItem != null ){
			  ImageView imgState = (ImageView)mSyncViewItem.findViewById(R.id.sync);
		        Date dt = CommonSettings.getLastUpdateDate(this);
		        CommonSettings.SYNC_STATE state = CommonSettings.getLastUpdateState(this);
		        imgState.clearAnimation();
		        switch (state) {
		        case Synchronizing:
		            imgState.setImageResource(R.drawable.img_sync_rotation);
		            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotrate_progress);
		            rotation.setRepeatCount(Animation.INFINITE);
		            imgState.startAnimation(rotation);
		            break;
		        case Success:
		            if (dt == null) {
		                imgState.setImageResource(R.drawable.img_bad);
		            } else {
		                Date dtCmp = new Date();
		                // Success less than 1,900,000 ms ago shows the good image; more than one
		                // hour ago shows the ok image.
		                if (dtCmp.getTime() - dt.getTime() < 1900000L) {
		                	imgState.setImageResource(R.drawable.img_good);
		                } else if (dtCmp.getTime() - dt.getTime() > 1000 * 60 * 60) {
		                	imgState.setImageResource(R.drawable.img_ok); 
		                }
		            }
		            break;
		        case Edited:
		        	imgState.setImageResource(R.drawable.img_ok);
		            break;
		        case WaitingForGPS:
		        	imgState.setImageResource(R.drawable.img_gps);
		        	break;
		        // No connection and a failed connect share the failed image; the remaining failure
		        // states and any other value show the bad image.
		        case NoConnection: 
		        case Failed_to_Connect:
		        	imgState.setImageResource(R.drawable.img_failed);
					break;			        	
		        case Failed_to_Sync:
		        case Failed_to_locate_GPS:
		        	imgState.setImageResource(R.drawable.img_bad);
					break;
		        case Failed_to_Login:
		        	imgState.setImageResource(R.drawable.img_bad);
		        	break;
		        default: 
		        	imgState.setImageResource(R.drawable.img_bad);
		        	break;
		        }
		  }
	}

	public void onMenuItemClick(View button) {
		if (button != null) {
			// The clicked view's id selects the entry, and that entry's request code comes back in
			// onActivityResult.
			int idToFind = button.getId();
			for (MenuItemInfo menuItem : mAllMenuItems) {
				if (menuItem.RecourceID == idToFind) {
					Intent intent = new Intent(getContext(), menuItem.ClassID);
					startActivityForResult(intent, menuItem.ID);
					return;
				}
			}
			Toast.makeText(this, "Menu Item Funktion nicht gefunden!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
        // A tap on the custom sync view opens the sync-state screen. updateState runs right away
        // because it does nothing while mSyncViewItem was null.
        mSyncViewItem = getLayoutInflater().inflate(R.layout.sync_icon_view, null);
        mSyncViewItem.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SyncStateActivity.class);
                startActivityForResult(intent, REQUEST_SYNC_MENU);
            }
        });
        MenuItemCompat.setActionView(menu.findItem(R.id.action_sync), mSyncViewItem);
       
        updateState();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		// Home opens the options screen. The sync item toggles a rotating action view: it is set
		// when none is present and removed when one is, and tapping the rotating view removes it
		// too.
		if( item.getItemId() == android.R.id.home ){
			Intent intent = new Intent(this, ExtraOptionsActivity.class);
		    startActivityForResult(intent, REQUEST_EXTRA_OPTIONS);
		}else if (item.getItemId() == R.id.action_sync) {
            View iv = getLayoutInflater().inflate(R.layout.sync_icon_view, null);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotrate_progress);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	MenuItemCompat.setActionView(item, null);
                }
            });
            if(MenuItemCompat.getActionView(item)!=null){
            	MenuItemCompat.setActionView(item, null);
            }
            else {
            	MenuItemCompat.setActionView(item, iv);
            }
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Immutable link from a request code and button id to the activity class that button opens.
	 */
	protected static class MenuItemInfo {
		public final int ID;
		public final int RecourceID;
		public final Class<?> ClassID;

		public MenuItemInfo(int id, int resourceID, Class<?> classID) {
			this.ID = id;
			this.RecourceID = resourceID;
			this.ClassID = classID;
		}
	}

	public void img_logo_onClick(View view) {
		Intent intent = new Intent(this, ExtraOptionsActivity.class);
	    startActivityForResult(intent, REQUEST_EXTRA_OPTIONS);
	}
	@Override
	public void onBackPressed(){
		mUserIdent = null;
		super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// From the options screen, result 29 finishes and opens login, and 19 opens registration
		// and finishes; other codes do nothing here.
		switch (requestCode) {
			case REQUEST_EXTRA_OPTIONS:
				switch (resultCode) {
					case 29 :
						finish();
						Intent intent = new Intent(this, LoginActivity.class);
						startActivity(intent);
						break;
					case 19 :
						Intent startItself = new Intent(this, RegisterAccountActivity.class);
						startActivity(startItself);
						finish();
						break;
					default:
						break;
				}
				break;
			case REQUEST_SYNC_MENU :
				updateState();
				break;
		}
		// RESULT_OK from any screen, or a pending-changes flag, restarts location updates and
		// marks the data edited. The flag is reset first, so it triggers this only once.
		if( resultCode == RESULT_OK ){
			GPSLocationHelper.startUpdateLocation(this, false);
        	CommonSettings.markEdited(this);
		}
		if(new UserSettings(this.getContext()).getHasChanges()){
			new UserSettings(this.getContext()).edit().setHasChanges(false).save();
			GPSLocationHelper.startUpdateLocation(this, false);
        	CommonSettings.markEdited(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public String onSetTitle() {
        return "123erfasst";
    }
 
	@Override
	public void onStateChanged(CommonSettings.SYNC_STATE newState) {
        // Posted to the UI thread because updateState changes views.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        updateState();
			}
        });		
	}
}
