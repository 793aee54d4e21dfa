/*
 * Screen for capturing or editing an allowance entry, titled "Zulagen", for one or more staff
 * members on the current Baustelle. onCreate fills the cost type spinner from mSqlAdapter and sets
 * up a PersonalSelector with the Baustelle's active staff. When the intent carries an item_id of 0
 * or more, onCreate also loads that record and preselects its Baustelle, person, cost type, amount
 * and note. onPositiveButtonClicked validates the inputs and collects every problem into one
 * toast; if there are none, it saves through addSpesenEZ and finishes with RESULT_OK. The person
 * selection is kept across recreation through onSaveInstanceState and onRestoreInstanceState, and
 * onActivityResult forwards results to the selector.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.util.ArrayList;
import java.util.List;

public class SpesenActivity extends CommonActivity {
    private static final int REQUEST_PERSONAL = 1;
    /**
     * Cost type names passed to getKostentypenCursor, together with the user element ident, when
     * the spinner is filled. Being public and static, the same list can be read from other
     * classes.
     */
    public static String filterOutList[] = new String[]{
            "Verpflegung",
            "Fahrgeld",
            "Fahrgeld (Euro)",
            "Fahrgeld (km)",
            "Abzug Unterkunft (Auslöse)",
            "Abzug Frühstück (Auslöse)",
            "Eigene Unterkunft (Auslöse)",
            "Auslöse",
            "WE-Fahrgeld",
            "WE-Fahrgeld (Euro)",
            "WE-Fahrgeld (km)"
    };


    private PersonalSelector mPersSelector = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View header = addInlayView(R.layout.spesen_header, true);

        // Fill the Kostentypen spinner
        String elementIdent = new SystemSettings(this).getUserElementIdent();
        Spinner spinKostentypen = (Spinner)header.findViewById(R.id.spin_kostentypen);
        Cursor cur = mSqlAdapter.getKostentypenCursor(elementIdent, filterOutList);
        SpinnerUtil.fillSpinnerData(cur, spinKostentypen);

        // Adapts the amount field to the chosen cost type; the label shows the unit when there is
        // one, e.g. "Betrag in km" for unit km. For a BOOL type the field is disabled, set to "1"
        // and labelled "---", but only while it is still enabled. The else branch re-enables and
        // clears a field that was disabled. Moving from one non-BOOL type to another therefore
        // only changes the label and keeps the typed amount.
        spinKostentypen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                Cursor cur = (Cursor) adapter.getItemAtPosition(pos);
                if(cur != null) {
                    String einheit = cur.getString(cur.getColumnIndex("Einheit"));
                    String typ = cur.getString(cur.getColumnIndex("Typ"));
                    TextView tvBetrag = (TextView)findViewById(R.id.tv_betrag);
                    EditText txtBetrag = (EditText)findViewById(R.id.txt_betrag);
                    if(TextUtils.isEmpty(einheit)) {
                        tvBetrag.setText("Betrag");
                    }
                    else {
                        tvBetrag.setText("Betrag in " + einheit);
                    }
                    if("BOOL".equalsIgnoreCase(typ) && txtBetrag.isEnabled()) {
                        txtBetrag.setEnabled(false);
                        txtBetrag.setText("1");
                        tvBetrag.setText("---");
                    }
                    else if(txtBetrag.isEnabled() == false) {
                        txtBetrag.setEnabled(true);
                        txtBetrag.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The selector gets REQUEST_PERSONAL, and onActivityResult later hands it every result
        // together with that code. It is first filled with the active staff of the current
        // Baustelle.
        mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
        Cursor curPers = mSqlAdapter.getActivePersonal(getBaustellenId(), false);
        mPersSelector.setSelection(curPers, this);
        EditText txtTemp = (EditText)findViewById(R.id.txt_betrag);
        txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));

        // Edit mode: an item_id of 0 or more names the record to load. The record is read only on
        // a fresh start; after recreation, savedInstanceState is non-null and the person selection
        // comes back through onRestoreInstanceState instead of being read again from the record.
        long itemId = getIntent().getLongExtra("item_id", -1);
        if(itemId >= 0 && savedInstanceState == null) {
            Cursor tmpCur = mSqlAdapter.getLohnzulageEZ(itemId);
            // Staff cannot be changed while an existing entry is edited, so the record keeps its
            // one person.
            mPersSelector.setEnabled(false);
            try {
                if(tmpCur.moveToFirst()) {
                    long bstRowId = tmpCur.getLong(tmpCur.getColumnIndex("BaustelleRowId"));
                    long persRowId = tmpCur.getLong(tmpCur.getColumnIndex("PersonalRowId"));
                    final String kstIdent = tmpCur.getString(tmpCur.getColumnIndex("KostentypIdent"));
                    final float betrag = tmpCur.getFloat(tmpCur.getColumnIndex("Betrag"));
                    String notiz = tmpCur.getString(tmpCur.getColumnIndex("Text"));

                    // The view switches to the record's Baustelle first, and then sets the
                    // selector to exactly the one stored PersonalRowId.
                    changeBaustelle(bstRowId);
                    mPersSelector.setSelection(new long[]{persRowId}, getContext());

                    final EditText txtBetrag = (EditText)findViewById(R.id.txt_betrag);
                    EditText txtNotiz = (EditText)findViewById(R.id.txt_notiz);
                    txtBetrag.setText(String.valueOf(betrag));

                    Spinner spinBaubereich = (Spinner) findViewById(R.id.spin_kostentypen);

                    // The cost-type listener above can replace the amount with "1" or an empty
                    // string when the selection changes. This callback therefore writes the stored
                    // amount back in both outcomes once the spinner is moved to the record's
                    // Ident.
                    SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", kstIdent, true,
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    txtBetrag.setText(String.valueOf(betrag));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    txtBetrag.setText(String.valueOf(betrag));
                                }
                            });
                    txtNotiz.setText(notiz);
                }
            } finally {
                // Closed in finally so the cursor is released even when reading a column throws.
                tmpCur.close();
            }
        }
    }

    @Override
    public void onBaustelleChanged(long id, String ident, String name) {
        super.onBaustelleChanged(id, ident, name);
        // Copies the new Baustelle row id into the selector's mCurrentBaustelle after the base
        // class has handled the change.
        mPersSelector.mCurrentBaustelle = id;
    }

    @Override
    public void onPositiveButtonClicked() {
        // Every check appends to fehlerText instead of returning early, so the user sees all
        // problems at once, joined by line breaks in one long toast.
        List<String> fehlerText = new ArrayList<String>();
        String[] personalIdents = mPersSelector.getSelectionIdents();
        Spinner spinKostentyp = (Spinner)findViewById(R.id.spin_kostentypen);
        Cursor itemKostentyp = (Cursor)spinKostentyp.getSelectedItem();
        String mKostentypIdent = null;
        if(itemKostentyp != null) {
            mKostentypIdent = itemKostentyp.getString(itemKostentyp.getColumnIndex("Ident"));
        }
        EditText txtBetrag = (EditText)findViewById(R.id.txt_betrag);
        EditText txtText = (EditText)findViewById(R.id.txt_notiz);
        String text = txtText.getText().toString();
        double betrag = 0;

        if(!hasBaustelleSelected())
            fehlerText.add("Bitte Baustelle wählen!");

        if(personalIdents == null || personalIdents.length == 0) {
            fehlerText.add("Bitte Personal wählen!");
        }
        if(TextUtils.isEmpty(mKostentypIdent)) {
            fehlerText.add("Bitte Kostentyp wählen!");
        }
        // betrag stays 0 when the text is empty or not a number; it is parsed only after
        // Utils.isNumber accepts it.
        if(TextUtils.isEmpty(txtBetrag.getText()) || !Utils.isNumber(txtBetrag.getText().toString())) {
            fehlerText.add("Bitte Betrag eingeben!");
        }
        else {
            betrag = Double.parseDouble(txtBetrag.getText().toString());
        }

        long itemId = getIntent().getLongExtra("item_id", -1);

        // The range and once-per-day checks run only when all basic checks passed, so betrag is
        // parsed and personalIdents is non-null and non-empty here. A null Minimum or Maximum
        // column means no bound. For example, with Maximum 50 and an amount of 60, the message
        // ends in "max. 50.0", because String.valueOf prints a double.
        if(itemKostentyp != null && fehlerText.size() == 0) {
            // Prüfe Wertebereich für Einheiten
            if (itemKostentyp.isNull(itemKostentyp.getColumnIndex("Minimum")) == false) {
                double min = itemKostentyp.getDouble(itemKostentyp.getColumnIndex("Minimum"));
                if (betrag < min) {
                    fehlerText.add("Wert-Angabe ist zu niedrig, mind. " + String.valueOf(min));
                }
            }
            if (itemKostentyp.isNull(itemKostentyp.getColumnIndex("Maximum")) == false) {
                double max = itemKostentyp.getDouble(itemKostentyp.getColumnIndex("Maximum"));
                if (betrag > max) {
                    fehlerText.add("Wert-Angabe ist zu hoch, max. " + String.valueOf(max));
                }
            }
            // Prüfe auf Einmal pro Tag Kostentyp
            if (itemId < 0 &&
                    itemKostentyp.isNull(itemKostentyp.getColumnIndex("EinmalProTag")) == false &&
                    itemKostentyp.getInt(itemKostentyp.getColumnIndex("EinmalProTag")) == 1) {
                // Only new entries are checked, since itemId is below 0 only for them. Each
                // selected person for whom isSpesenCaptured returns non-null for this cost type
                // and mErfassungsdatum gets a separate message naming them.
                List<String> identsToCheck = new ArrayList<String>();
                for (String ident : personalIdents) {
                    if (mSqlAdapter.isSpesenCaptured(ident, mKostentypIdent, mErfassungsdatum) != null) {
                        identsToCheck.add(ident);
                    }
                }
                for (String ident : identsToCheck) {
                    Cursor tmpCur = mSqlAdapter.getPersonal(ident);
                    try {
                        // The name comes from the person's Personal record; if getPersonal returns
                        // no row, no message is added for that ident.
                        if (tmpCur.moveToFirst()) {
                            String Vorname = tmpCur.getString(tmpCur.getColumnIndex("Vorname"));
                            String Nachname = tmpCur.getString(tmpCur.getColumnIndex("Nachname"));
                            fehlerText.add(String.format("Kostentyp ist für [%s, %s] heute bereits erfasst.", Vorname, Nachname));
                        }
                    } finally {
                        tmpCur.close();
                    }
                }
            }
        }
        if(fehlerText.size()>0) {
            String fehlerTextMsg = TextUtils.join("\n", fehlerText);
            Toast.makeText(this, fehlerTextMsg, Toast.LENGTH_LONG).show();
        }
        else {
            // A new entry passes null as its id and an edited entry passes its item_id; both use
            // the same idents, cost type, amount, note, Baustelle ident and capture date. Only a
            // true result closes the screen with RESULT_OK. On false, the screen stays open with
            // the input intact.
            if(mSqlAdapter.addSpesenEZ(itemId < 0 ? null : itemId,
                                       personalIdents,
                                       mKostentypIdent,
                                       betrag,
                                       text,
                                       getBaustellenIdent(),
                                       mErfassungsdatum)) {
                setActivityResult(Activity.RESULT_OK);
                finish();
            }
            else {
                Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public String onSetTitle() {
        return "Zulagen";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selector's own state bundle is stored under "personal", the key that
        // onRestoreInstanceState reads back.
        outState.putBundle("personal", mPersSelector.getStateBundle());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPersSelector.restoreStateFromBundle(savedInstanceState.getBundle("personal"), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selector sees each result before the base class does.
        mPersSelector.onActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
