/*
 * Shows the device's coordinates, the fix time and a street and place looked up from them.
 * onCreate shows the last known GPS fix; the update button picks the best fine-accuracy provider,
 * registers a listener that removes itself after its first location, and meanwhile shows that
 * provider's cached fix. Every shown location goes to UpdateStreet, which queries a geocoding URL
 * on a background thread and posts the split address back to the UI. mListener is kept so
 * onDestroy and the next click can unregister it.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.HttpRequestHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JSONHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSLocation extends Activity {
	private LocationListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gps_location);

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		UpdateCurrentLocation(lm, LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onDestroy() {
		// Unregisters a pending listener so no updates arrive after the activity is gone.
		if (mListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);
			mListener = null;
		}
		super.onDestroy();
	}

	private void updateState(String text) {
		TextView txtState = (TextView) findViewById(R.id.txt_state);
		txtState.setText(text);
	}

	public void btn_update_onClick(View view) {
		updateState("You clicked!");

		final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			Criteria cr = new Criteria();
			cr.setAccuracy(Criteria.ACCURACY_FINE);
			// Passing false lets a disabled provider be returned as well.
			String prov = lm.getBestProvider(cr, false);

			// *** Darauf lauschen, bis die Position gelesen ist ***
			if (mListener != null) {
				lm.removeUpdates(mListener);
			}
			mListener = new LocationListener() {
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}

				public void onLocationChanged(final Location loc) {
					// The views are updated through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (loc != null) {
								String lon = String.valueOf(loc.getLongitude());
								String lat = String.valueOf(loc.getLatitude());
								Date upd = new Date(loc.getTime());
								SimpleDateFormat dtFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

								TextView txtLong = (TextView) findViewById(R.id.txt_long);
								TextView txtLat = (TextView) findViewById(R.id.txt_lat);
								txtLong.setText(lon);
								txtLat.setText(lat);
								updateState(dtFormat.format(upd));

								UpdateStreet(loc.getLatitude(), loc.getLongitude());
							}
						}
					});

					// *** Nach dem Update-Event den Listener abmelden ***
					lm.removeUpdates(this);
				}
			};
			// Zero minimum time and distance ask for updates as soon as possible; the listener
			// unregisters itself after the first one.
			lm.requestLocationUpdates(prov, 0l, 0, mListener);

			// *** Ermittelte Koordinaten Anzeigen ***
			UpdateCurrentLocation(lm, prov);
		}
	}

	private void UpdateCurrentLocation(LocationManager lm, String prov) {
		// Null when the provider has no fix yet; then the views stay unchanged.
		Location loc = lm.getLastKnownLocation(prov);
		if (loc != null) {
			String lon = String.valueOf(loc.getLongitude());
			String lat = String.valueOf(loc.getLatitude());
			Date upd = new Date(loc.getTime());
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

			TextView txtLong = (TextView) findViewById(R.id.txt_long);
			TextView txtLat = (TextView) findViewById(R.id.txt_lat);
			txtLong.setText(lon);
			txtLat.setText(lat);
			updateState(dtFormat.format(upd));

			UpdateStreet(loc.getLatitude(), loc.getLongitude());
		}
	}

	private void UpdateStreet(final double lon, final double lat) {
		// *** Sollte im Hintergrund stattfinden ***
		new Thread(new Runnable() {
			public void run() {
				HttpRequestHandler httpHandler = new HttpRequestHandler();
				JSONHandler hdl = new JSONHandler(httpHandler);

				String url = "http://maps.google.com/maps/geo?q=" + String.valueOf(lon) + "," + String.valueOf(lat);
				try {
					JSONObject result = hdl.sendJsonRequest(url, null, true);
					if (result != null) {
						// Only the first placemark is used.
						JSONArray array = result.getJSONArray("Placemark");
						if (array != null) {
							if (array.length() > 0) {
								JSONObject json = array.getJSONObject(0);

								final String address = json.getString("address");
								if ((address != null) && (address.length() != 0)) {
									// Splits at the first comma: "A, B C" gives street "A" and
									// place "B C", with idx + 2 skipping the comma and the
									// following space.
									int idx = address.indexOf(',');
									final String strasse = idx < 0 ? address : address.substring(0, idx);
									// Math.min keeps the index in range when the comma is the last
									// character, giving an empty place.
									final String ort = idx < 0 ? "" : address.substring(Math.min(idx + 2, address.length()));

									runOnUiThread(new Runnable() {
										public void run() {
											TextView txtStreet = (TextView) findViewById(R.id.txt_street);
											TextView txtPlace = (TextView) findViewById(R.id.txt_place);

											txtStreet.setText(strasse);
											txtPlace.setText(ort);
										}
									});
								}
							}
						}
					}
				} catch (ClientProtocolException e) {
					// Request and parse errors are only printed; the street and place views keep
					// their text.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the activity itself as its Context.
	 */
	public Context getContext() {
		return this;
	}
}
