package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.scan.BarcodeScanner;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class MaterialActivity extends CommonActivity {

	/**
	 * Request codes tell the scanner result apart from the search result. Any other code goes to
	 * the superclass.
	 */
	private static final int SCAN_ACTIVITY = 153;
	private static final int SEARCH_ACTIVITY = 256;
	private String mSelectedBaustelle = null;
	 private String mSelectedLieferant = null;
	 // Copy of the saved instance state
	 private Bundle mSavedInstanceState = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View header = addInlayView(R.layout.material_header,true);
	    initSpinner();
		EditText txtTemp = (EditText) findViewById(R.id.txt_menge);
		txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 9, 3));
		//Wenn keine Kamera zur Verfügung steht, scan-Button ausschalten
		if(! getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA)) {
			ImageButton btn_scan=(ImageButton) header.findViewById(R.id.btn_scan);
	     	btn_scan.setEnabled(false);
		}
		if (savedInstanceState != null) {
			mSelectedBaustelle = savedInstanceState
					.getString("selected_baustelle");
			// onSaveInstanceState writes its keys only while a Baustelle is selected, so the copy
			// is kept only when a saved selection is present. onActivityResult later uses it as a
			// fallback and as a place to stash selections.
			if(mSelectedBaustelle != null) {
				mSavedInstanceState = (Bundle) savedInstanceState.clone();
			}
		}
	}
	
	 @Override
	 public void onBaustelleChanged(long baustelle_id, String baustelle_ident,String baustelle_name) {
		 // The old ident must be compared before it is overwritten below. The supplier list is
		 // rebound only when the Baustelle actually changes.
		 if(mSelectedBaustelle == null || !mSelectedBaustelle.equals(baustelle_ident)) {
	        	bindLieferantenSpinner(true);
	        }
		 mSelectedBaustelle = baustelle_ident;
	    }

	public void btn_scan_onClick(View view) {
		Intent i = new Intent(MaterialActivity.this, BarcodeScanner.class);
		startActivityForResult(i, SCAN_ACTIVITY);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Keeps an ident already set by onCreate or onBaustelleChanged, and reads the bundle only
		// when none is known.
		if (TextUtils.isEmpty(mSelectedBaustelle)) {
			mSelectedBaustelle = savedInstanceState.getString("selected_baustelle");
		}
		// The copy from onCreate takes precedence, because it may already hold selections stashed
		// by onActivityResult.
		if(mSavedInstanceState == null) {
			mSavedInstanceState = (Bundle)savedInstanceState.clone();
		}
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	 
	 private void restoreState(Bundle savedInstanceState) {
		 Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
	        Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
	        Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
	        Spinner spinEinheit = (Spinner) findViewById(R.id.spin_einheit);
	        EditText txtMenge = (EditText) findViewById(R.id.txt_menge);
	        EditText txtText = (EditText) findViewById(R.id.txt_notiz);
	        String lieferant = savedInstanceState.getString("lieferant");
	        String material = savedInstanceState.getString("material");
			String untermaterial = savedInstanceState
					.getString("untermaterial");
			String einheit = savedInstanceState.getString("einheit");
			String menge = savedInstanceState.getString("menge");
			String text = savedInstanceState.getString("text");
			// All three spinners are rebound without cascading, parent before child, so that each
			// child holds the rows its restored selection is looked up in.
			bindLieferantenSpinner(false);
			bindMaterialgruppenSpinner(lieferant,false);
			bindMaterialSpinner(material,false);
			
			// The counter is raised only after the three spinners are rebound and before their
			// selections are set. Each non-null value sets a selection that will fire one listener
			// call. Einheit is not counted because its spinner has no listener.
			if (lieferant != null)
				mSpinnerDisabledOnFirst++;
			if (material != null)
				mSpinnerDisabledOnFirst++;
			if (untermaterial != null)
				mSpinnerDisabledOnFirst++;
			mSelectedLieferant = lieferant;
			SpinnerUtil.setSpinnerSelection(spinLieferant, "Ident", lieferant);
			SpinnerUtil.setSpinnerSelection(spinMaterial, "Ident", material);
			SpinnerUtil.setSpinnerSelection(spinUntermaterial, "Ident",untermaterial);
			SpinnerUtil.setSpinnerSelection(spinEinheit, "Ident", einheit);
			// A key that is absent leaves the field unchanged. A key that is present with a null
			// value clears it.
			if (savedInstanceState.containsKey("menge")) {
				txtMenge.setText(menge);
			}
			if (savedInstanceState.containsKey("text")) {
				txtText.setText(text);
			}
	 }
	 
	 
	 @Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Nothing is saved without a Baustelle. The stored values are the "Ident" column of
			// each selected row, or null if there is none.
			if (hasBaustelleSelected()) {
				Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
				Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
				Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
		        Spinner spinEinheit = (Spinner) findViewById(R.id.spin_einheit);
		        EditText txtMenge = (EditText) findViewById(R.id.txt_menge);
		        EditText txtText = (EditText) findViewById(R.id.txt_notiz);
		        String lieferant=null,material=null,untermaterial=null,einheit=null;
		        Cursor curLieferant=(Cursor)spinLieferant.getSelectedItem();
		        if(curLieferant!=null)lieferant=curLieferant.getString(curLieferant.getColumnIndex("Ident"));
		        Cursor curMaterial=(Cursor)spinMaterial.getSelectedItem();
		        if(curMaterial!=null)material=curMaterial.getString(curMaterial.getColumnIndex("Ident"));
		        Cursor curUntermaterial=(Cursor)spinUntermaterial.getSelectedItem();
		        if(curUntermaterial!=null)untermaterial=curUntermaterial.getString(curUntermaterial.getColumnIndex("Ident"));
		        Cursor curEinheit=(Cursor)spinEinheit.getSelectedItem();
		        if(curEinheit!=null)einheit=curEinheit.getString(curEinheit.getColumnIndex("Ident"));
		        outState.putString("selected_baustelle",getBaustellenIdent());
		        outState.putString("lieferant",lieferant);
		        outState.putString("material", material);
		        outState.putString("untermaterial", untermaterial);
		        outState.putString("einheit", einheit);
		        outState.putString("menge", String.valueOf(txtMenge.getText()));
		        outState.putString("text", String.valueOf(txtText.getText()));
			}

		}

	
	protected void bindLieferantenSpinner(boolean passEvent) {
		Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
		SpinnerAdapter oldAdapter = spinLieferant.getAdapter();
		if (hasBaustelleSelected()) {
			LieferantenCursorAdapter adapter = new LieferantenCursorAdapter(
					getContext(), mSqlAdapter.getLieferantenCursor(getBaustellenIdent()));
			if (passEvent) {
				spinLieferant.setAdapter(adapter);
			} else {
				// With passEvent false, the listener is detached while the adapter is swapped and
				// then the same listener object is put back. With passEvent true, it stays
				// attached, so the new adapter's selection can cascade to the child spinners.
				OnItemSelectedListener selector = spinLieferant
						.getOnItemSelectedListener();
				spinLieferant.setOnItemSelectedListener(null);
				spinLieferant.setAdapter(adapter);
				spinLieferant.setOnItemSelectedListener(selector);
			}
			// A stored default supplier overrides the first row and becomes the tracked supplier.
			String ident = new UserSettings(this).getDefaultValue("Lieferant");
			if (ident != null) {
				SpinnerUtil.setSpinnerSelection(spinLieferant, "Ident", ident);
				mSelectedLieferant = ident;
			}

		} else {
			// Without a Baustelle, the supplier spinner is emptied.
			spinLieferant.setAdapter(null);
		}
		Utils.closeCursorOf(oldAdapter);
	}

	protected void bindEinheitenSpinner() {
		Spinner spinEinheit = (Spinner) findViewById(R.id.spin_einheit);
		Cursor c = mSqlAdapter.getEinheitenCursor();
	
		// create a SimpleCursorAdapter using the cursor and a default spinner
		// layout
		SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(getContext(),
				android.R.layout.simple_spinner_item, c,
				new String[] { "KurzName" },
				new int[] { android.R.id.text1 });
		// Specify the layout to use when the list of choices appears
		scAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinEinheit.setAdapter(scAdapter);

	}

	protected void bindMaterialgruppenSpinner(String lieferantIdent,
			boolean passEvent) {
		Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
		SpinnerAdapter oldAdapter = spinMaterial.getAdapter();
		if (hasBaustelleSelected() && !TextUtils.isEmpty(lieferantIdent)) {
			Cursor c = mSqlAdapter.getMaterialiengruppenCursor(lieferantIdent);

			SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(
					getContext(), android.R.layout.simple_spinner_item, c,
					new String[] { "Name" }, new int[] { android.R.id.text1 });
			scAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			if (passEvent) {
				spinMaterial.setAdapter(scAdapter);
			} else {
				OnItemSelectedListener selector = spinMaterial.getOnItemSelectedListener();
				spinMaterial.setOnItemSelectedListener(null);
				spinMaterial.setAdapter(scAdapter);
				spinMaterial.setOnItemSelectedListener(selector);
			}
			// An empty group list gives no selected row, so no listener call will clear the
			// material spinner. It is cleared here instead.
			if (c.getCount() == 0) {
				bindMaterialSpinner(null, true);
			}
		} else {
			spinMaterial.setAdapter(null);
			bindMaterialSpinner(null, true);
		}
		Utils.closeCursorOf(oldAdapter);
	}

	protected void bindMaterialSpinner(String materialIdent, boolean passEvent) {
		Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
		SpinnerAdapter oldAdapter = spinUntermaterial.getAdapter();
		if (hasBaustelleSelected() && !TextUtils.isEmpty(materialIdent)) {
			Cursor c = mSqlAdapter.getMaterialCursor(materialIdent);
			SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(
					getContext(), android.R.layout.simple_spinner_item, c,
					new String[] { "Name" }, new int[] { android.R.id.text1 });
			scAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (passEvent) {
				spinUntermaterial.setAdapter(scAdapter);
			} else {
				OnItemSelectedListener selector = spinUntermaterial
						.getOnItemSelectedListener();
				spinUntermaterial.setOnItemSelectedListener(null);
				spinUntermaterial.setAdapter(scAdapter);
				spinUntermaterial.setOnItemSelectedListener(selector);
			}
		} else {
			spinUntermaterial.setAdapter(null);
		}
		Utils.closeCursorOf(oldAdapter);
	}

	/**
	 * Only units are bound here. The supplier list is bound once a Baustelle is reported through
	 * onBaustelleChanged.
	 */
	private void initSpinner() {
		bindEinheitenSpinner();
		enableSpinner();
	}

	private void disableSpinner() {
		Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
		spinLieferant.setOnItemSelectedListener(null);
		Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
		spinMaterial.setOnItemSelectedListener(null);
		Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
		spinUntermaterial.setOnItemSelectedListener(null);
	}

	private void enableSpinner() {
		Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
		spinUntermaterial.setOnItemSelectedListener(materialSelector);
		Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
		spinMaterial.setOnItemSelectedListener(materialgruppenSelector);
		Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
		spinLieferant.setOnItemSelectedListener(lieferantenSelector);
	}
	
	 /**
	  * Counts programmatic selection events to swallow. restoreState adds one for each of
	  * lieferant, material and untermaterial that is non-null, and whichever of the three
	  * listeners fires next takes one off instead of rebinding its child spinner. This keeps the
	  * restored selections from being overwritten by the cascade.
	  */
	 private int mSpinnerDisabledOnFirst=0;
	 
	private OnItemSelectedListener materialSelector=new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (mSpinnerDisabledOnFirst > 0) {
				mSpinnerDisabledOnFirst--;
			} else {
				Spinner spinMaterial = (Spinner) parent;
				Cursor selUnterMaterial = (Cursor) spinMaterial
						.getSelectedItem();
				// Choosing a material presets the unit from that material's "EinheitIdent".
				String einheit = selUnterMaterial.getString(selUnterMaterial
						.getColumnIndex("EinheitIdent"));
				Spinner spinEinheit = (Spinner) findViewById(R.id.spin_einheit);
				SpinnerUtil.setSpinnerSelection(spinEinheit, "Ident", einheit);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
		
	};
	

	private OnItemSelectedListener materialgruppenSelector=new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(mSpinnerDisabledOnFirst>0) {
				mSpinnerDisabledOnFirst--;
			}else {
			Spinner spinMaterial = (Spinner) parent;
			Cursor selMaterial = (Cursor) spinMaterial.getSelectedItem();
			String material = selMaterial.getString(selMaterial.getColumnIndex("Ident"));
			bindMaterialSpinner(material,true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	
	private OnItemSelectedListener lieferantenSelector=new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (mSpinnerDisabledOnFirst > 0) {
				mSpinnerDisabledOnFirst--;
			} else {
				Spinner spinLieferant = (Spinner) parent;
				Cursor selLieferant = (Cursor) spinLieferant.getSelectedItem();
				String lieferant = selLieferant.getString(selLieferant
						.getColumnIndex("Ident"));
				// This is the tracked supplier that a scan falls back on first.
				mSelectedLieferant = lieferant;
				bindMaterialgruppenSpinner(lieferant, true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};
	
	@Override
	public void onPositiveButtonClicked() {

		// All validation messages are collected and shown together, one per line. Nothing is saved
		// while any of them remain.
		List<String> fehlerText = new ArrayList<String>();
		Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
		Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
		Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);
		Spinner spinEinheit = (Spinner) findViewById(R.id.spin_einheit);
		String lieferant = null, material = null, untermaterial = null, einheit = null;
		Cursor curLieferant = (Cursor) spinLieferant.getSelectedItem();
		if (curLieferant != null)
			lieferant = curLieferant.getString(curLieferant
					.getColumnIndex("Ident"));
		Cursor curMaterial = (Cursor) spinMaterial.getSelectedItem();
		if (curMaterial != null)
			material = curMaterial.getString(curMaterial
					.getColumnIndex("Ident"));
		Cursor curUntermaterial = (Cursor) spinUntermaterial.getSelectedItem();
		if (curUntermaterial != null)
			untermaterial = curUntermaterial.getString(curUntermaterial
					.getColumnIndex("Ident"));
		Cursor curEinheit = (Cursor) spinEinheit.getSelectedItem();
		if (curEinheit != null)
			einheit = curEinheit
					.getString(curEinheit.getColumnIndex("Ident"));
		EditText txtMenge = (EditText) findViewById(R.id.txt_menge);
		String strMenge = txtMenge.getText().toString();

		if (!hasBaustelleSelected()) {
			fehlerText.add("Bitte Baustelle wählen!");
		}
		if (TextUtils.isEmpty(lieferant)) {
			fehlerText.add("Bitte wählen sie einen Lieferanten aus!");
		}
		if (TextUtils.isEmpty(material)) {
			fehlerText.add("Bitte wählen sie eine Materialgruppe aus!");
		}
		if (TextUtils.isEmpty(untermaterial)) {
			fehlerText.add("Bitte wählen sie ein Material aus!");
		}
		if (TextUtils.isEmpty(einheit)) {
			fehlerText.add("Bitte wählen sie eine Einheit aus!");
		}
		if (TextUtils.isEmpty(strMenge) || !Utils.isNumber(strMenge)) {
			fehlerText.add("Bitte die Menge angeben!");
		}
		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText),
					Toast.LENGTH_SHORT).show();
		} else {

			// The input format is governed by the key listener set in onCreate.
			double menge = Double.parseDouble(strMenge);

			EditText txtText = (EditText) findViewById(R.id.txt_notiz);
			String text = txtText.getText().toString();
			// A result greater than 0 counts as saved. Only then is RESULT_OK set and the screen
			// closed.
			if (mSqlAdapter.addMaterialEZ(lieferant, material, untermaterial, einheit, menge, text, getBaustellenIdent(), mErfassungsdatum) > 0) {
				setActivityResult(Activity.RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, "Speichern nicht möglich!",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	public String onSetTitle() {
		return "Material";
	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if(requestCode ==SCAN_ACTIVITY) {
			 if (resultCode == Activity.RESULT_OK) {
				 String barcode = data.getStringExtra("Barcode");
				 Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
				 // The supplier for the lookup is resolved in this order: the last selected
				 // supplier, then the saved state, then the row currently shown in the spinner. It
				 // may still be null.
				 String tmpLieferant = mSelectedLieferant;
				 if(TextUtils.isEmpty(tmpLieferant) && mSavedInstanceState != null) {
					 tmpLieferant = mSavedInstanceState.getString("lieferant");
				 }
				 
				 if (TextUtils.isEmpty(tmpLieferant)) {
					 Cursor curLieferant = (Cursor) spinLieferant.getSelectedItem();
				if (curLieferant != null)
						  tmpLieferant = curLieferant.getString(curLieferant
								.getColumnIndex("Ident"));
				 }
				 String lieferantIdent = tmpLieferant;
				 Cursor curMaterial = null;
				 // A vCard payload is decoded and matched by ident with the "-M" suffix. Any other
				 // barcode is looked up as a raw barcode for the supplier.
				 if (barcode.startsWith("BEGIN:VCARD")) {
					 barcode = GeraeteActivity.decodeVCard(barcode);
				 String resultIdentV1 = GeraeteActivity.decodeQRtoIdentV1(barcode, "-M");
				 curMaterial = mSqlAdapter
									.getMaterialByIdent(resultIdentV1,lieferantIdent);
				 }else {
				 curMaterial = mSqlAdapter.getMaterialByBarcode(barcode,lieferantIdent);
				 }
						if ((curMaterial != null && curMaterial.getCount() > 0)) {
							if (!curMaterial.moveToFirst()) {
								return;
							}
								 Bundle tempBundle = new Bundle();
								 tempBundle.putString("lieferant", lieferantIdent);
								 tempBundle.putString("material", curMaterial.getString(curMaterial.getColumnIndex("MaterialgruppeIdent")));
								 tempBundle.putString("untermaterial", curMaterial.getString(curMaterial.getColumnIndex("Ident")));
								 tempBundle.putString("einheit", curMaterial.getString(curMaterial.getColumnIndex("EinheitIdent")));
								 // Reuses the restore path with a bundle that has no "menge" or
								 // "text" keys, so the quantity and note the user typed are kept.
								 restoreState(tempBundle);
								 String matName = curMaterial.getString(curMaterial.getColumnIndex("Name"));
										Toast.makeText(getContext(),
																matName +" erkannt!",
																Toast.LENGTH_SHORT).show();
										Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
										// If the spinners are not bound yet, the scanned selection
										// is also written into the saved copy, which is the copy
										// the later fallbacks read.
										if(spinMaterial.getAdapter() == null && mSavedInstanceState != null) {
											//Spinner noch ohne Adapter, Auswahl im gespeicherten Zustand ablegen
											 String einheitIdent = curMaterial.getString(curMaterial.getColumnIndex("EinheitIdent"));
											 mSavedInstanceState.putString("material", tempBundle.getString("material"));
											 mSavedInstanceState.putString("untermaterial", tempBundle.getString("untermaterial"));
											 mSavedInstanceState.putString("einheit", einheitIdent);
										}
						} else {
							Toast.makeText(getContext(),
									"Material beim Lieferanten nicht gefunden!",
									Toast.LENGTH_SHORT).show();
						}
						curMaterial.close();

			 }
		 }else if(requestCode == SEARCH_ACTIVITY) {
		 	if(resultCode == Activity.RESULT_OK) {
                String identV1 = data.getStringExtra("selection");
                // A search result is looked up without a supplier filter.
                Cursor curMaterial = mSqlAdapter.getMaterialByIdent(identV1, null);
                if(curMaterial.moveToFirst()) {
                    final String untermaterialIdent = curMaterial.getString(curMaterial.getColumnIndex("Ident"));
                    final Spinner spinMaterial = (Spinner) findViewById(R.id.spin_mataterialgruppe);
                    final Spinner spinUntermaterial = (Spinner) findViewById(R.id.spin_material);

                    final String materialIdent = curMaterial.getString(curMaterial.getColumnIndex("MaterialgruppeIdent"));
                    // If no material adapter is bound, the selection can only be kept in the saved
                    // copy. Without a saved copy it is dropped.
                    if(spinUntermaterial.getAdapter()== null) {
                        if(mSavedInstanceState != null) {
                            String einheitIdent = curMaterial.getString(curMaterial.getColumnIndex("EinheitIdent"));
                            mSavedInstanceState.putString("material", materialIdent);
                            mSavedInstanceState.putString("untermaterial", untermaterialIdent);
                            mSavedInstanceState.putString("einheit", einheitIdent);
                        }
                    }else {
                        SpinnerUtil.setSpinnerSelection(spinUntermaterial,"Ident", untermaterialIdent);
                        // Changing the group fires materialgruppenSelector, which rebinds the
                        // material spinner with passEvent true and so loses the material chosen on
                        // the line above. The callback selects it again after the group selection
                        // has been applied.
                        SpinnerUtil.setSpinnerSelection(spinMaterial,"Ident", materialIdent, new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                SpinnerUtil.setSpinnerSelection(spinUntermaterial,"Ident", untermaterialIdent);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                }
                curMaterial.close();
            }
		 }
		 else {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
	 }

	@Override
	public boolean onSearchRequested() {
		final Intent i = new Intent(this, SearchActivity.class);
		final Spinner spinLieferant = (Spinner) findViewById(R.id.spin_lieferant);
		Cursor selLieferant = (Cursor) spinLieferant.getSelectedItem();
		// The search is started only when a supplier is selected, and that supplier's ident is
		// passed as "lieferanten_ident". The method returns true only in that case.
		if(selLieferant != null) {
			String lieferant = selLieferant.getString(selLieferant
					.getColumnIndex("Ident"));
		
		i.putExtra("lieferanten_ident", lieferant);
		startActivityForResult(i, SEARCH_ACTIVITY);
		return true;
		}else {
			Toast.makeText(this, "Wählen Sie einen Lieferanten!", Toast.LENGTH_SHORT).show();
		}
       
		return false;
    }
	
	public void btn_find_material_onClick(View view){
		onSearchRequested();
	}
}
