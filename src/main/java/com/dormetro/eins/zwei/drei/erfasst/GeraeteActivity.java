/*
 * Records machine entries (hours, counter start and end, a note) for one or more selected devices
 * on the chosen construction site and capture date. Devices are picked through a search screen or
 * by scanning a code, and both paths store database row ids in mSelectedGerate. updateGeraeteList
 * then turns those ids into display text and identifiers and shows or hides input rows from each
 * device's settings. It also loads an existing or still-open entry into the fields. Saving
 * validates the input, then updates or inserts one entry per selected identifier.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.scan.BarcodeScanner;
import com.dormetro.eins.zwei.drei.erfasst.util.Base64;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GeraeteActivity extends CommonActivity {

	/**
	 * Request codes that onActivityResult uses to tell a scan result from a search result.
	 */
	private static int BARCODE_SCAN = 153;
	private static int SEARCH = 144;
	/**
	 * Database row ids of the selected devices, not their identifiers; null until something is
	 * chosen.
	 */
	private long[] mSelectedGerate = null;
	/**
	 * Row id of the entry to update on save; null means new entries are inserted.
	 */
	private Long mCurrentEditEntry = null;
	/**
	 * Parallel to mSelectedGerate and rebuilt by updateGeraeteList, so index 0 matches the first
	 * selected row id.
	 */
	private String[] mSelectedGeraeteIdents = null;
	/**
	 * Passed to the search screen and taken back from its result, so the search reopens in the
	 * view last used.
	 */
	private String mDefaultView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View header = addInlayView(R.layout.gerate_header, true);
		// editEntry hat dann den Wert der Eintragung, sonst bleibt er null
		mCurrentEditEntry = getIntent().getLongExtra("edit_item", -1);

		// The extra defaults to -1, so any negative value means a new entry rather than an edit.
		if (mCurrentEditEntry < 0) {
			mCurrentEditEntry = null;
		} else {
			// Geräte Row ID holen und als selektiert setzen, da Gerät bei Edit nicht mehr änderbar
			Cursor tmpCur = mSqlAdapter.getGeraeteEZ(mCurrentEditEntry);
			if (tmpCur != null && tmpCur.moveToFirst()) {
				mSelectedGerate =
						new long[] { tmpCur.getLong(tmpCur.getColumnIndex("GeraetRowID")) };
				// In edit mode the device is fixed, so both selection controls are disabled.
				findViewById(R.id.txt_geraete).setEnabled(false);
				findViewById(R.id.btn_scan).setEnabled(false);
			}
			if (tmpCur != null) {
				tmpCur.close();
			}
		}

		EditText txtTemp = (EditText) findViewById(R.id.txt_hours);
		txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			((ImageButton) header.findViewById(R.id.btn_scan)).setEnabled(false);
		}

		// Runs before the version checks below, so rows hidden there stay hidden on creation even
		// when a device's settings would show them.
		updateGeraeteList();
		
		// Webservice prüfen
		SystemSettings sysSettings = new SystemSettings(getContext());
		VersionNumber versionNum = new VersionNumber(sysSettings.getWebserviceVersion());
		// A web service version below 3.0.5 hides the "without value" checkbox; below 3.0.8 the
		// counter rows are hidden too.
		if(versionNum.compare(new int[] { 3, 0, 5 }) < 0 ) {
			View ohneWert 	= findViewById(R.id.ohne_wert);
			if( ohneWert != null) {
				ohneWert.setVisibility(View.GONE);
			}
		}
		
		if(versionNum.compare(new int[] { 3, 0, 8 }) < 0 ) {
			View zaehlwerkBeginn = findViewById(R.id.zaehlwerk_beginn);
			View zaehlwerkEnde = findViewById(R.id.zaehlwerk_ende);
			if( zaehlwerkBeginn != null) {
				zaehlwerkBeginn.setVisibility(View.GONE);
			}
			if( zaehlwerkEnde != null) {
				zaehlwerkEnde.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		super.onBaustelleChanged(id, ident, name);
		updateGeraeteList();
	}

	@Override
	public void onPositiveButtonClicked() {
		// All validation messages are collected first and shown together in one toast, for example
		// "[Bitte Baustelle wählen!, Bitte Gerät/e wählen!]".
		List<String> fehlerText = new ArrayList<String>();

		EditText txtStunden = (EditText) findViewById(R.id.txt_hours);
		EditText txtZaehlwerkBeginn = (EditText) findViewById(R.id.txt_zaehlwerk);
		EditText txtZaehlwerkEnde = (EditText) findViewById(R.id.txt_zaehlwerk2);
		EditText txtText = (EditText) findViewById(R.id.txt_notiz);
		String text = txtText.getText().toString();
		CheckBox box = (CheckBox) findViewById(R.id.ohne_wert);

		if (!hasBaustelleSelected()) {
			fehlerText.add("Bitte Baustelle wählen!");
		}

		if (mSelectedGerate == null || mSelectedGerate.length == 0) {
			fehlerText.add("Bitte Gerät/e wählen!");
		}

		// A lone "." passes the key listeners but is no number.
		if (!TextUtils.isEmpty(txtStunden.getText()) && !Utils.isNumber(txtStunden.getText().toString()))
			fehlerText.add("Bitte Stunden eingeben.");
		// && binds tighter than ||, so the message is added when either counter field is non-empty
		// and not a number.
		if (!TextUtils.isEmpty(txtZaehlwerkBeginn.getText()) && !Utils.isNumber(txtZaehlwerkBeginn.getText().toString())
				|| !TextUtils.isEmpty(txtZaehlwerkEnde.getText()) && !Utils.isNumber(txtZaehlwerkEnde.getText().toString()))
			fehlerText.add("Bitte Zählwerk eingeben.");

		if (!fehlerText.isEmpty()) {
			Toast.makeText(this, fehlerText.toString(), Toast.LENGTH_SHORT).show();
		} else {
			// Wenn Zählwerk abgefragt wird, muss der Wert gefüllt sein.
			Boolean zaehlwerkAktiv = null;
			Boolean tagestundenAktiv = null;
			String tagesstundenEingabe = null;

			// Einstellungen des ersten gewählten Geräts lesen
			if (mSelectedGerate.length > 0) {
				Cursor c = mSqlAdapter.getGeraet(mSelectedGerate[0]);
				try {
					// On a fresh cursor moveToNext positions on the first row.
					c.moveToNext();
					// tage/stunden anfordern
					tagestundenAktiv = 
						c.getInt(c.getColumnIndex("AbfrageTagesstunden")) == 1;
					zaehlwerkAktiv = 
							c.getInt(c.getColumnIndex("AbfrageZaehlwerk")) == 1;
					tagesstundenEingabe = 
							c.getString(c.getColumnIndex("TagesstundenEingabeTyp"));
				} finally {
					c.close();
				}
			}

			// Manual input with daily hours requested needs an explicit hours value; for other
			// input types an empty field is allowed.
			if (tagestundenAktiv && TextUtils.isEmpty(txtStunden.getText()) && tagesstundenEingabe.equalsIgnoreCase("MANUELL")) {
				Toast.makeText(this, "Bitte Stunden eingeben.", Toast.LENGTH_SHORT).show();
			} else {
				// Leeres Feld wird als 0 gewertet
				if (TextUtils.isEmpty(txtStunden.getText())) {
					txtStunden.setText("0");
				}
				// Safe to parse because an empty field was set to "0" and non-numbers were
				// rejected above.
				double stunden = Double.parseDouble(txtStunden.getText().toString());

				Double zaehlwerkBeginn = null;
				Double zaehlwerkEnde = null;
				if (!TextUtils.isEmpty(txtZaehlwerkBeginn.getText())) {
					zaehlwerkBeginn =
							Double.parseDouble(txtZaehlwerkBeginn.getText().toString());
				}
				if (!TextUtils.isEmpty(txtZaehlwerkEnde.getText())) {
					zaehlwerkEnde = Double.parseDouble(txtZaehlwerkEnde.getText().toString());
				}

				// Zähler ist aktiv Prüfen obeginn oder ende gefüllt ist
				if (tagestundenAktiv || !zaehlwerkAktiv || (
						!TextUtils.isEmpty(txtZaehlwerkBeginn.getText()) || !
								TextUtils.isEmpty(txtZaehlwerkEnde.getText()))) {
					// For any type other than FREI or MANUELL the typed hours are discarded.
					// Example: type AUSKALENDER with 5 entered stores 0.
					if (!tagesstundenEingabe.equalsIgnoreCase("FREI") && !tagesstundenEingabe.equalsIgnoreCase("MANUELL")) {
						// auskalender/auto markt die stunden mit 0
						stunden = 0;
					}

					// One entry is written per selected device, all sharing the same hours,
					// counters, note, site and date.
					for (String ident : mSelectedGeraeteIdents) {
						// Marks the entry as having no value when daily hours are requested and
						// either FREI was left at 0 hours or the type is AUSKALENDER.
						boolean ohneWertB =
							tagestundenAktiv && (
								(tagesstundenEingabe.equalsIgnoreCase("FREI") && stunden == 0)
								||
								tagesstundenEingabe.equalsIgnoreCase("AUSKALENDER"))	
							;
						// Such value-less entries are skipped if the device already has one for
						// this site and date, so saving twice does not duplicate them.
						if (
								ohneWertB &&
								mSqlAdapter.isGeraeteEZErfasst(
									ident, getBaustellenIdent(), mErfassungsdatum)
						) {
							Log.v("123", 
								"Geraet ist bereits erfasst " 
								+ "und wird nicht erneut eingetragen.");
						} else if (mCurrentEditEntry != null
								&& TextUtils.equals(ident, mSelectedGeraeteIdents[0])) {
							mSqlAdapter.updateGeraeteEZ(
								mCurrentEditEntry, ohneWertB, 
								stunden, zaehlwerkBeginn, zaehlwerkEnde, 
								text, getBaustellenIdent(), mErfassungsdatum);
						} else {
							mSqlAdapter.addGeraeteEZ(
								ident, ohneWertB, stunden, 
								zaehlwerkBeginn, zaehlwerkEnde, 
								text, getBaustellenIdent(), mErfassungsdatum);
						}
					}
					setActivityResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(this, "Bitte Zählwerk eingeben.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public String onSetTitle() {
		return "Geräte";
	}

	/**
	 * The result comes back through onActivityResult with BARCODE_SCAN.
	 */
	public void btn_scan_onClick(View view) {
		Intent intent = new Intent(this, BarcodeScanner.class);
		startActivityForResult(intent, BARCODE_SCAN);
	}

	/**
	 * A checked "without value" box disables the hours field; unchecking enables it again.
	 */
	public void onOhneClick(View view) {
		CheckBox check = (CheckBox) view;
		View hours = findViewById(R.id.txt_hours);
		if (check.isChecked()) {
			hours.setEnabled(false);
		} else {
			hours.setEnabled(true);
		}
	}

	/**
	 * Sends the current selection, the site and the last view to the search screen; its result
	 * arrives with SEARCH.
	 */
	public void find_geraet_onClick(View view) {
		Intent intent = new Intent(getContext(), GeraeteSearchActivity.class);

		if (this.mSelectedGerate != null && mSelectedGerate.length > 0) {
			intent.putExtra(GeraeteSearchActivity.PARAM_SELECTED_GERAETE, mSelectedGerate);
		}

		intent.putExtra(GeraeteSearchActivity.PARAM_BAUSTELLE, mBaustelleIdent);
		
		if (!TextUtils.isEmpty(mDefaultView)) {
			intent.putExtra(GeraeteSearchActivity.PARAM_DEFAULT_VIEW, mDefaultView);
		}
		
		startActivityForResult(intent, SEARCH);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the selection is stored; the rest is rebuilt from it on restore.
		outState.putLongArray("selected_geraete", mSelectedGerate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The selection is restored before updateGeraeteList, which needs it to rebuild names and
		// identifiers.
		this.mSelectedGerate = savedInstanceState.getLongArray("selected_geraete");

		updateGeraeteList();
		// Gleich nochmal aufrufen um Korrektheit zu erzwingen
		onOhneClick(findViewById(R.id.ohne_wert));
	}

	/**
	 * Rebuilds the device text, identifiers and row visibility from mSelectedGerate and may set
	 * mCurrentEditEntry to an entry that is then loaded into the fields.
	 */
	private void updateGeraeteList() {
		TextView txt_geraet = (TextView) findViewById(R.id.txt_geraete);
		// Kein Edit-Eintrag übergeben
		if (getIntent().getLongExtra("edit_item", -1) < 0) {
			// Without an edit extra, any entry found by an earlier call is dropped, so a changed
			// selection does not update the wrong entry.
			mCurrentEditEntry = null;
		}

		if (mSelectedGerate != null) {
			StringBuilder sb = new StringBuilder();

			mSelectedGeraeteIdents = new String[mSelectedGerate.length];
			Boolean zaehlwerkAktiv = false;
			Boolean tagestundenAktiv = null;
			String tagesstundenEingabe = null;
			// Each pass overwrites the settings variables, so the visibility below follows the
			// last selected device.
			for (int i = 0; i < mSelectedGerate.length; i++) {
				Cursor c = mSqlAdapter.getGeraet(mSelectedGerate[i]);
				try {
					c.moveToNext();
					mSelectedGeraeteIdents[i] = c.getString(c.getColumnIndex("Ident"));

					// A device with an empty ID shows "Name\n"; otherwise "[ID]\nName\n". Every
					// entry ends in a newline.
					if (TextUtils.isEmpty(c.getString(c.getColumnIndex("ID")))) {
						sb.append(String.format("%s\n",
								c.getString(c.getColumnIndex("Name"))));
					} else {
						sb.append(String.format("[%s]\n%s\n",
								c.getString(c.getColumnIndex("ID")),
								c.getString(c.getColumnIndex("Name"))));
					}

					tagestundenAktiv =
							c.getInt(c.getColumnIndex("AbfrageTagesstunden")) == 1;
					zaehlwerkAktiv =
							c.getInt(c.getColumnIndex("AbfrageZaehlwerk")) == 1;
					tagesstundenEingabe = 
							c.getString(c.getColumnIndex("TagesstundenEingabeTyp"));
				} finally {
					c.close();
				}
			}

			// Sichtbarkeit der Tagesstunden steuern
			View tagesstundenView = findViewById(R.id.tagesstunden);
			// The checkbox is hidden in every branch here; only the hours row changes.
			CheckBox ohneStunden = (CheckBox)findViewById(R.id.ohne_wert);
			if (tagesstundenView != null) {
				// The null check covers tagestundenAktiv staying null when the selection array is
				// empty.
				if ( tagestundenAktiv != null && tagestundenAktiv) {
					if (tagesstundenEingabe.equalsIgnoreCase("MANUELL") ||
						tagesstundenEingabe.equalsIgnoreCase("FREI")) {
						tagesstundenView.setVisibility(View.VISIBLE);	
					} else {
						// chk_ohne bleibt auf unsichtbar
						tagesstundenView.setVisibility(View.GONE);
					}
					// chk_ohne wird prinzipiell nicht angezeigt!
					ohneStunden.setVisibility(View.GONE);
				} else {
					// chk_ohne bleibt auf unsichtbar
					tagesstundenView.setVisibility(View.GONE);
					ohneStunden.setVisibility(View.GONE);
				}
			}
			
			//Zaehlwerk sichtbarkeit steuern
			View zaehlwerkBeginn = findViewById(R.id.zaehlwerk_beginn);
			View zaehlwerkEnde = findViewById(R.id.zaehlwerk_ende);
			if( zaehlwerkBeginn != null) {
				zaehlwerkBeginn.setVisibility(zaehlwerkAktiv ? View.VISIBLE : View.GONE);
			}
			if( zaehlwerkEnde != null) {
				zaehlwerkEnde.setVisibility(zaehlwerkAktiv ? View.VISIBLE : View.GONE);
			}
		
			// Erfasst das nicht abgeschlossene Gerät
			if ( zaehlwerkAktiv ){
				// Looks for an entry of the first device on this site and date that has no counter
				// end yet; if found, saving updates it instead of adding a new one.
				Cursor tmpCur = mSqlAdapter.getGeraeteEZOhneZaehlerende(
				  mSelectedGeraeteIdents[0], 
				  getBaustellenIdent(), 
				  mErfassungsdatum
				);
				if (tmpCur != null && tmpCur.moveToFirst()) {
					//Update auf das offene Gerät
					mCurrentEditEntry = tmpCur.getLong(tmpCur.getColumnIndex("_id"));
				}
				if (tmpCur != null) {
					tmpCur.close();
				}
			}
			
			// Loads the stored values into the fields; an empty counter field takes focus, and
			// when both are empty the end field keeps it because it asks last.
			if (mCurrentEditEntry != null && mCurrentEditEntry >= 0) {
				// Felder mit den Werten füllen, nachschlagen mit _id
				Cursor tmpCur = mSqlAdapter.getGeraeteEZ(mCurrentEditEntry);
				if (tmpCur != null && tmpCur.moveToFirst()) {
					EditText txtStunden = (EditText) findViewById(R.id.txt_hours);
					EditText txtZaehlwerkBeginn = (EditText) findViewById(R.id.txt_zaehlwerk);
					EditText txtZaehlwerkEnde = (EditText) findViewById(R.id.txt_zaehlwerk2);
					EditText txtText = (EditText) findViewById(R.id.txt_notiz);
					ohneStunden.setChecked(
							tmpCur.getInt(
									tmpCur.getColumnIndex("AutomatischeStunden")) == 1);
					// prüfen ob null
					if (!tmpCur.isNull(tmpCur.getColumnIndex("Stunden"))) {
						txtStunden.setText(
								String.valueOf(
										tmpCur.getFloat(tmpCur.getColumnIndex("Stunden"))
								));
					}
					if (!tmpCur.isNull(tmpCur.getColumnIndex("ZaehlwerkBeginn"))) {
						txtZaehlwerkBeginn.setText(
								String.valueOf(
										tmpCur.getFloat(
												tmpCur.getColumnIndex("ZaehlwerkBeginn")))
						);
					} else {
						txtZaehlwerkBeginn.requestFocus();
					}
					if (!tmpCur.isNull(tmpCur.getColumnIndex("ZaehlwerkEnde"))) {
						txtZaehlwerkEnde.setText(
								String.valueOf(
										tmpCur.getFloat(
												tmpCur.getColumnIndex("ZaehlwerkEnde")))
						);
					} else {
						txtZaehlwerkEnde.requestFocus();
					}

					if (!tmpCur.isNull(tmpCur.getColumnIndex("Text"))) {
						txtText.setText(tmpCur.getString(tmpCur.getColumnIndex("Text")));
					}
					tmpCur.close();
				}
			}

			// Drops the last newline so the text does not end with an empty line.
			if (sb.length() > 1) {
				// Removes the trailing newline.
				sb.setLength(sb.length() - 1);
			}

			if (sb.length() > 0) {
				txt_geraet.setText(sb.toString());
			} else {
				txt_geraet.setText("<Bitte wählen>");
			}
		} else {
			// Nothing selected yet, so the placeholder is shown.
			txt_geraet.setText("<Bitte wählen>");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan branch does not call super; every other result does.
		if (requestCode == BARCODE_SCAN && resultCode == RESULT_OK) {
			String barcodeValue = data.getExtras().getString("Barcode");

			// A vCard payload is reduced to its IDENT row first; if there is none, null goes on
			// and is rejected below.
			if (barcodeValue.startsWith("BEGIN:VCARD")) {
				barcodeValue = decodeVCard(barcodeValue);
			}
			String resultIdentV1 = decodeQRtoIdentV1(barcodeValue, "-G");
			if (resultIdentV1 == null) {
				Toast.makeText(getContext(), "Kein gültiger QR-Code!", Toast.LENGTH_LONG).show();
			} else {
				Cursor curGeraet = mSqlAdapter.getGeraet(resultIdentV1);
				if (curGeraet != null && curGeraet.moveToFirst()) {
					String ident = curGeraet.getString(curGeraet.getColumnIndex("Ident"));
					String name = curGeraet.getString(curGeraet.getColumnIndex("Name"));

					Log.v("123", "Gerät: Select " + ident);

					// The set drops duplicates, so scanning a selected device again leaves the
					// selection's contents unchanged. The rebuilt array follows set order, so
					// earlier entries may move position.
					HashSet<Long> tmp = new HashSet<Long>();
					if (mSelectedGerate != null) {
						for (long id : mSelectedGerate) {
							tmp.add(id);
						}
					}

					// darf nicht die Geräte ID sein, sondern die _id, geliefert von der sql
					tmp.add(curGeraet.getLong(curGeraet.getColumnIndex("_id")));
					mSelectedGerate = Utils.toArray(new ArrayList<Long>(tmp));
					updateGeraeteList();
					Toast.makeText(getContext(), name + " erkannt!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), "Gerät nicht gefunden!", Toast.LENGTH_LONG).show();
				}
				curGeraet.close();
			}
		} else {
			if (requestCode == SEARCH && resultCode == RESULT_OK) {
				// The search returns the full new selection, which replaces the old one rather
				// than being merged.
				mSelectedGerate = data.getLongArrayExtra(GeraeteSearchActivity.PARAM_SELECTED_GERAETE);
				mDefaultView = data.getStringExtra(GeraeteSearchActivity.PARAM_DEFAULT_VIEW);
				updateGeraeteList();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the text after the first "IDENT" row's first six characters ("IDENT" and one
	 * separator), without a trailing carriage return; null if no row starts with "IDENT".
	 */
	public static String decodeVCard(String barcodeValue) {
		String identV1 = null;
		String[] rows = barcodeValue.split("\n");
		for (String item : rows) {
			if (item.startsWith("IDENT")) {
				identV1 = item.substring(6);
				if (identV1.charAt(identV1.length() - 1) == '\r') {
					identV1 = identV1.substring(0, identV1.length() - 1);
				}
				break;
			}
		}
		return identV1;
	}

	/**
	 * Returns the identifier as 32 hex digits grouped 8-4-4-4-12 with dashes, or null for empty
	 * input, a wrong prefix or suffix, a decode failure, fewer than 17 bytes or a checksum
	 * mismatch.
	 */
	public static String decodeQRtoIdentV1(String qrCode, String end) {
		String identV1 = null;

		if ((qrCode != null) && (qrCode.length() != 0)) {
			if (qrCode.startsWith("SI-") && qrCode.endsWith(end)) {
				// Strips "SI-" and the last two characters, then appends "=" before Base64
				// decoding. Example: "SI-abc-G" becomes "abc=".
				qrCode = qrCode.substring(3, qrCode.length() - 2) + "=";
				byte identBytes[] = null;

				try {
					identBytes = Base64.decode(qrCode, 0);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				// 16 Bytes Ident plus 1 Byte Prüfsumme
				if (identBytes == null || identBytes.length < 17)
					return null;

				// One weight per ident byte; the weighted sum checks byte 16.
				final int multiplikator[] = {16, 12, 9, 7, 4, 2, 3, 11, 14, 6, 1, 5, 8, 10, 13, 15};
				StringBuilder hexString = new StringBuilder(36);
				String hexVal;
				int byteVal;
				int val = 0;

				// Each byte is read unsigned and written as two lowercase hex digits, with a
				// leading zero below 0x10.
				for (int i = 0; i < 16; i++) {
					byteVal = identBytes[i] & 0xFF;
					val += (multiplikator[i] * byteVal);

					hexVal = Integer.toString(byteVal, 16);
					if (hexVal.length() == 1) hexString.append('0');
					hexString.append(hexVal);
				}

				Log.v("123", "Hex: " + hexString);

				// Checksum überprüfen
				if ((val % 256) != (identBytes[16] & 0xFF))
					return null;

				// Each offset counts the dashes already inserted, so 8, 13, 18 and 23 split 32
				// digits into groups of 8, 4, 4, 4 and 12, giving 36 characters.
				hexString.insert(8, '-');
				hexString.insert(13, '-');
				hexString.insert(18, '-');
				hexString.insert(23, '-');

				identV1 = hexString.toString();

				Log.v("123", "identV1: " + identV1);
			}
		}

		return identV1;
	}
}
