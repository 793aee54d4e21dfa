/*
 * Shows the state of the last data synchronization: its time, the time of the last attempt, its
 * duration, a status text, an icon and a progress bar. The activity listens to CommonSettings
 * between onStart and onStop, and every reported change re-runs updateState on the UI thread;
 * onResume runs it once as well. A tap on the sync button binds the sync service and starts a
 * synchronization. A long press lets the user choose tables whose stored sync times are deleted
 * before that synchronization starts.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncStateActivity extends AppBaseActivity implements CommonSettings.StateChangedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sync_state);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		View btnSync = findViewById(R.id.btn_sync_now);
		btnSync.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View button) {
				// These names are both the dialog labels and the TableName values deleted from
				// TM_TableSyncTime, so each must match the stored table name exactly.
				final String[] items = { "ST_Baustellen", "ST_Baubereiche", 
						"ST_Bauteile", "ST_Einheiten", "ST_Geraete", "ST_Materialgruppen", 
						"ST_Material", "ST_Nachunternehmer", "ST_Lieferanten", 
						"ST_Kontakte", "ST_Kostentypen", "ST_Fehlarten", 
						"ST_PersonalTypen", "ST_Personal", "ST_Taetigkeiten", 
						"ST_Teams", "ST_Elemente", "SY_Wetter", "PL_AZKalender",
						"ST_ElementeKalender" };
				// Starts all false; the multi-choice listener writes each check change into it,
				// and the OK handler reads it by the same index as items.
				final boolean[] selection = new boolean[items.length];
				
				AlertDialog.Builder bld = new AlertDialog.Builder(button.getContext());
				bld.setTitle("Vollabgleich");
				bld.setMultiChoiceItems(items, selection, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						 selection[which] = isChecked;
					}
				});
				bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
							SQLiteAdapter sqlAdapt = SQLiteAdapter.getInstance(getContext());
							SQLiteDatabase db = sqlAdapt.getWritableDatabase();
							// All selected deletes run in one transaction, so either every chosen
							// sync time is removed or none is.
							db.beginTransaction();
							try {
								for(int i=0; i<selection.length; i++) {
									if (selection[i]) {
										db.delete("TM_TableSyncTime", "TableName = ?", new String[]{items[i]});
									}
								}
								db.setTransactionSuccessful();
								} finally {
									if (db != null) { db.endTransaction(); db.close(); }
									if (sqlAdapt != null) sqlAdapt.close();
								}
							
							dialog.dismiss();
							// The sync starts only after the transaction has ended and the
							// database is closed, so the chosen tables already have no stored sync
							// time.
							btn_sync_onClick(button);
						}
					});			
				bld.create().show();
				// Returning false does not consume the long press.
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registering in onStart and removing in onStop limits callbacks to the time the activity
		// is visible.
		CommonSettings.registerStateChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every resume, so changes made while stopped, when no listener was
		// registered, are still shown.
		updateState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		CommonSettings.removeStateChangedListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void updateState() {
		TextView txtState = (TextView)findViewById(R.id.txt_state);
		TextView txtLastUpdate = (TextView)findViewById(R.id.txt_date);
		TextView txtLastUpdateTry = (TextView)findViewById(R.id.txt_date_last_try);
		TextView txtDuration = (TextView)findViewById(R.id.txt_duration);
		TextView txtError = (TextView)findViewById(R.id.txt_error);
		ImageView imgState = (ImageView)findViewById(R.id.img_state);
		ProgressBar barProgress = (ProgressBar)findViewById(R.id.progressBar);

		final Date dt = CommonSettings.getLastUpdateDate(this);
		final Date dt_last_try = CommonSettings.getLastUpdateTryDate(this);
		final CommonSettings.SYNC_STATE state = CommonSettings.getLastUpdateState(this);
		final SimpleDateFormat dtFormat = new SimpleDateFormat(
				"dd.MM.yyyy - HH:mm:ss", Locale.US);
		
		// Each unit is printed with two significant digits (%.2g). For example, 5400000 ms is
		// above 3600000 and shows 1.5 Std, 90000 ms shows 1.5 Min, and 1500 ms shows 1.5 Sec; 0
		// means no duration is stored and shows "-".
		long duration = CommonSettings.getLastUpdateDuration(this);
		if (duration == 0) {
			txtDuration.setText("-");
		} else {
			if (duration > 3600000) {
				txtDuration.setText(String.format("%.2g Std", ((float)duration)/3600000.0));
			} else if (duration > 60000) {
				txtDuration.setText(String.format("%.2g Min", ((float)duration)/60000.0));
			} else {
				// Values up to 1000 inclusive are printed as whole milliseconds, so exactly 1000
				// shows "1000 Ms".
				if(duration>1000) {
					txtDuration.setText(String.format("%.2g Sec", ((float)duration)/1000.0));
				} else {
					txtDuration.setText(String.format("%d Ms", duration));
				}
			}
		}
		
		// Any rotation left from an earlier call is stopped here; only the Synchronizing branches
		// start a new one.
		imgState.clearAnimation();
		
		if(dt_last_try==null) {
			txtLastUpdateTry.setText("- Keine -");	
		} else {
			txtLastUpdateTry.setText(dtFormat.format(dt_last_try));	
		}
		
		// No successful update date is stored. A running sync still shows the spinning icon, and
		// any other state shows the data as outdated.
		if (dt == null) {
			if (state == CommonSettings.SYNC_STATE.Synchronizing) {
				txtState.setText("Wird aktualisiert");
				imgState.setImageResource(R.drawable.img_sync);
				txtError.setText("Keine");
				barProgress.setVisibility(View.VISIBLE);
				Resources r = getResources();
				// The fallback pivot is 10 dp in pixels plus 17, used when the view has no size
				// yet.
				int px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						10, r.getDisplayMetrics())+17);
				
				// The pivot is the image centre; width and height are 0 before layout, which is
				// why fallbacks replace zero values.
				int w = imgState.getWidth()/2;
				int h = imgState.getHeight()/2;
				if (w==0) w = px;
				if (h==0) h = px;
				Animation rotation = new RotateAnimation(0f, 359f, w,  h);
				rotation.setDuration(5000);
				rotation.setInterpolator(new LinearInterpolator());
				rotation.setRepeatCount(Animation.INFINITE);
				imgState.startAnimation(rotation);
			} else {
				txtState.setText("Veraltet");
				imgState.setImageResource(R.drawable.img_bad);
				barProgress.setVisibility(View.GONE);
			}
			txtLastUpdate.setText("- Keine -");
			txtError.setText("Keine!");
		} else {
			txtLastUpdate.setText(dtFormat.format(dt));
			
			// The current time is compared with the last success date to decide between "Aktuell"
			// and "Veraltet".
			final Date dtCmp = new Date();
			
			switch (state) {
				case Edited: {
					txtState.setText("Bearbeitet");
					imgState.setImageResource(R.drawable.img_ok);
					txtError.setText("Keine");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case Success: {
					// 1900000 ms is 31 min 40 s; a success younger than that counts as current.
					// An older one is shown as outdated.
					if (dtCmp.getTime() - dt.getTime() < 1900000) {
						txtState.setText("Aktuell");
						imgState.setImageResource(R.drawable.img_good);
					} else {
						txtState.setText("Veraltet");
						imgState.setImageResource(R.drawable.img_ok);
					}
					txtError.setText("Keine");
					barProgress.setVisibility(View.GONE);
					
					break;
				}
				// The Old state shows the progress bar with an unknown error, unlike the failure
				// states, which hide it.
				case Old: {
					txtState.setText("Wird geprüft!");
					imgState.setImageResource(R.drawable.img_bad);
					txtError.setText("Unbekannt!");
					barProgress.setVisibility(View.VISIBLE);
					break;
				}
				case Synchronizing: {
					txtState.setText("Wird aktualisiert");
					imgState.setImageResource(R.drawable.img_sync);
					txtError.setText("Keine");
					barProgress.setVisibility(View.VISIBLE);
					int w = imgState.getWidth()/2;
					int h = imgState.getHeight()/2;
					// This branch uses a fixed fallback of 17 pixels, unlike the density-based
					// fallback used when no update date exists.
					if (w==0) w = 17;
					if (h==0) h = 17;
					Animation rotation = new RotateAnimation(0f, 359f, w,  h);
					rotation.setDuration(5000);
					rotation.setInterpolator(new LinearInterpolator());
					rotation.setRepeatCount(Animation.INFINITE);
					imgState.startAnimation(rotation);
					break;
				}
				case Failed_to_Sync: {
					txtState.setText("Fehler beim Aktualisieren!");
					imgState.setImageResource(R.drawable.img_bad);
					txtError.setText("Fehler bei Aktualisieren!");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case Failed_to_Login: {
					txtState.setText("Fehler bei Anmeldung!");
					imgState.setImageResource(R.drawable.img_bad);
					txtError.setText("Fehler bei Anmeldung!");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case Failed_to_Connect: {
					txtState.setText("Keine Verbindung!");
					imgState.setImageResource(R.drawable.img_failed);
					txtError.setText("Keine oder zu schlechte Verbindung!");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case Failed_to_locate_GPS: {
					txtState.setText("Fehler bei GPS!");
					imgState.setImageResource(R.drawable.img_bad);
					txtError.setText("Fehler beim GPS Signal suchen!");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case NoConnection: {
					txtState.setText("Datenverbindung fehlt!");
					imgState.setImageResource(R.drawable.img_failed);
					txtError.setText("Die erforderliche Internetverbindung für den Datenabgleich ist nicht vorhanden!");
					barProgress.setVisibility(View.GONE);
					break;
				}
				case WaitingForGPS: {
					txtState.setText("Warte auf GPS Signal!");
					imgState.setImageResource(R.drawable.img_gps);
					txtError.setText("");
					barProgress.setVisibility(View.GONE);
					break;
				}
				default: {
					txtState.setText("Unbekannter Status!");
					imgState.setImageResource(R.drawable.img_ok);
					txtError.setText("Unbekannter Status!");
					barProgress.setVisibility(View.GONE);
					break;
				}
			}
		}
	}
	
	public void btn_sync_onClick(View view) {
		// Binding goes through the application context, so the connection is not tied to this
		// activity's lifetime.
		SyncUtils.bindSyncServiceManual(getApplicationContext(), new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				
			}

			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {
				try {
					SyncService.SyncBinder binder = (SyncService.SyncBinder)arg1;
					binder.getService().performSynchronization(true);
					// The state is refreshed right after the sync is triggered, so the screen can
					// show the new state before any listener callback.
					updateState();
					Toast.makeText(getContext(), "Synchronisation gestartet.",
							Toast.LENGTH_LONG).show();
				} catch(Exception ex) {
					// ignore
				}
				// The service is unbound after the try, so the connection is released whether the
				// call succeeded or threw.
				getApplicationContext().unbindService(this);
				
			}
		});

	}
	
	@Override
	public void onStateChanged(CommonSettings.SYNC_STATE newState) {
		// The callback may come from another thread, so the view update is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateState();
			}
		});
	}
	
	@Override
	public String onSetTitle() {
		return "Status - Synchronisation";
	}
	
}
