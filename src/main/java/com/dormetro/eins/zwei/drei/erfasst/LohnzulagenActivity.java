/*
 * Records per-person wage supplements for one capture date (mErfassungsdatum) at a Baustelle. One
 * group holds Verpflegung and Fahrgeld; the other holds Auslöse with its deduction options and
 * WE-Fahrgeld. onCreate shows only the checkboxes and amount fields whose Kostentyp exists for the
 * user's element ident, then loads the Personal selector. When editing, it switches to the entry's
 * Baustelle and person. Selecting exactly one person refills the form from stored entries, and
 * onCheck keeps the two groups from being checked together and enables the amount fields. On OK
 * the input is validated, each stored entry of these types for the selected people on that date is
 * deleted, and the checked types are written anew.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.util.ArrayList;
import java.util.List;

public class LohnzulagenActivity extends CommonActivity implements PersonalSelector.PersonalChangedListener {
    /**
     * Kostentyp names, each looked up with getKostentypByName for the user's element ident. A type
     * missing for that ident hides its control in onCreate and is skipped when loading, deleting
     * and saving. Names without a unit are plain flag entries stored with 1; names with (Euro) or
     * (km) carry the typed amount.
     */
    public static final String Verpflegung = "Verpflegung";
    public static final String Fahrgeld_Euro_ = "Fahrgeld (Euro)";
    public static final String Fahrgeld_km_ = "Fahrgeld (km)";
    public static final String Abzug_Unterkunft_Ausloese_ = "Abzug Unterkunft (Auslöse)";
    public static final String Abzug_Frühstück_Ausloese_ = "Abzug Frühstück (Auslöse)";
    public static final String Eigene_Unterkunft_Ausloese_ = "Eigene Unterkunft (Auslöse)";
    public static final String WE_Fahrgeld_Euro_ = "WE-Fahrgeld (Euro)";
    public static final String WE_Fahrgeld_km_ = "WE-Fahrgeld (km)";
    public static final String Fahrgeld = "Fahrgeld";
    public static final String Ausloese = "Auslöse";
    public static final String WE_Fahrgeld = "WE-Fahrgeld";

    /**
     * Request code handed to the PersonalSelector; onActivityResult passes every result to the
     * selector before the base class sees it.
     */
    private static final int REQUEST_PERSONAL = 1;

    /**
     * Container of the Verpflegung/Fahrgeld group, disabled recursively as a whole while Auslöse
     * or WE-Fahrgeld is checked.
     */
    private LinearLayout verpflegungView;
    private CheckBox verpflegung;
    private CheckBox fahrgeld;
    private LinearLayout fahrgeld_km_view;
    private EditText fahrgeld_km;
    private LinearLayout fahrgeld_euro_view;
    private EditText fahrgeld_euro;

    /**
     * Auslöse and its three options. In onCheck the two Abzug options exclude Eigene Unterkunft
     * and the reverse, and checking any option checks Auslöse.
     */
    private CheckBox ausloese;
    private CheckBox ausloeseAbzugUnterkunft;
    private CheckBox ausloeseAbzugFruehstueck;
    private CheckBox ausloeseEigeneUnterkunft;
    /**
     * Container of the Auslöse group; it also holds WE-Fahrgeld and its amount fields, so
     * disabling it disables those too.
     */
    private LinearLayout ausloeseView;

    /**
     * WE-Fahrgeld flag with an optional km or Euro amount, handled like Fahrgeld but on the
     * Auslöse side.
     */
    private CheckBox we_fahrgeld;
    private LinearLayout we_fahrgeld_km_view;
    private EditText we_fahrgeld_km;
    private LinearLayout we_fahrgeld_euro_view;
    private EditText we_fahrgeld_euro;

    /**
     * Holds the chosen Personal; assigned in onCreate and read by the Baustelle, save, restore and
     * activity-result callbacks.
     */
    private PersonalSelector mPersSelector = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add the inlay screen
        View header = addInlayView(R.layout.lohnzulagen_header, true);

        // start find the input fields
        verpflegungView = header.findViewById(R.id.verpflegung_view);
        verpflegung = verpflegungView.findViewById(R.id.verpflegung);

        fahrgeld = verpflegungView.findViewById(R.id.fahrgeld);
        // Both amount rows use the same inner ids km_betrag and euro_betrag, so each EditText is
        // found inside its own container and not in the header.
        fahrgeld_km_view = verpflegungView.findViewById(R.id.fahrgeld_km);
        fahrgeld_km = fahrgeld_km_view.findViewById(R.id.km_betrag);

        fahrgeld_euro_view = verpflegungView.findViewById(R.id.fahrgeld_euro);
        fahrgeld_euro = fahrgeld_euro_view.findViewById(R.id.euro_betrag);

        ausloeseView = header.findViewById(R.id.ausloese_view);
        ausloese = ausloeseView.findViewById(R.id.ausloese);
        ausloeseAbzugUnterkunft = ausloeseView.findViewById(R.id.abzugUnterkunft);
        ausloeseAbzugFruehstueck = ausloeseView.findViewById(R.id.abzugFruehstueck);
        ausloeseEigeneUnterkunft = ausloeseView.findViewById(R.id.eigeneUnterkunft);

        // WE-Fahrgeld is looked up inside ausloeseView, which is why disabling the Auslöse group
        // also covers it.
        we_fahrgeld = ausloeseView.findViewById(R.id.we_fahrgeld);
        we_fahrgeld_km_view = ausloeseView.findViewById(R.id.we_fahrgeld_km);
        we_fahrgeld_km = we_fahrgeld_km_view.findViewById(R.id.km_betrag);

        we_fahrgeld_euro_view = ausloeseView.findViewById(R.id.we_fahrgeld_euro);
        we_fahrgeld_euro = we_fahrgeld_euro_view.findViewById(R.id.euro_betrag);
        // end find the input fields

        // start check which kst type should be visible
        SystemSettings sysSet = new SystemSettings(this);
        String elementIdent = sysSet.getUserElementIdent();
        // Each lookup below only asks whether a row exists. A defined type leaves its control
        // visible and enabled; otherwise the control is set GONE and takes no space in the layout.
        Cursor cur = mSqlAdapter.getKostentypByName(Verpflegung, elementIdent);
        boolean isActiv = cur.moveToNext();
        verpflegung.setEnabled(isActiv);
        verpflegung.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        cur = mSqlAdapter.getKostentypByName(Fahrgeld, elementIdent);
        isActiv = cur.moveToNext();
        fahrgeld.setEnabled(isActiv);
        fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        // fahrgeld is written again by the Euro lookup and then by the km lookup, so its final
        // enabled and visible state follows the last of the three (km).
        cur = mSqlAdapter.getKostentypByName(Fahrgeld_Euro_, elementIdent);
        isActiv = cur.moveToNext();
        fahrgeld.setEnabled(isActiv);
        fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        fahrgeld_euro_view.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        // The amount rows start disabled even when shown; onCheck enables the fields only while
        // Fahrgeld is checked.
        setEnabledGroup(fahrgeld_euro_view, false);
        // A key listener is installed only on a shown field, and all four amount fields get the
        // same DecimalNumberKeyListener arguments.
        if (isActiv)
            fahrgeld_euro.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
        cur.close();

        cur = mSqlAdapter.getKostentypByName(Fahrgeld_km_, elementIdent);
        isActiv = cur.moveToNext();
        fahrgeld.setEnabled(isActiv);
        fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        fahrgeld_km_view.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        setEnabledGroup(fahrgeld_km_view, false);
        if (isActiv)
            fahrgeld_km.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
        cur.close();

        cur = mSqlAdapter.getKostentypByName(Abzug_Unterkunft_Ausloese_, elementIdent);
        isActiv = cur.moveToNext();
        ausloeseAbzugUnterkunft.setEnabled(isActiv);
        ausloeseAbzugUnterkunft.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        cur = mSqlAdapter.getKostentypByName(Abzug_Frühstück_Ausloese_, elementIdent);
        isActiv = cur.moveToNext();
        ausloeseAbzugFruehstueck.setEnabled(isActiv);
        ausloeseAbzugFruehstueck.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        cur = mSqlAdapter.getKostentypByName(Eigene_Unterkunft_Ausloese_, elementIdent);
        isActiv = cur.moveToNext();
        ausloeseEigeneUnterkunft.setEnabled(isActiv);
        ausloeseEigeneUnterkunft.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        // Runs after the three option lookups and overwrites their result. Without the Auslöse
        // type all three options are hidden even if their own types exist; with it, all three are
        // shown and enabled.
        cur = mSqlAdapter.getKostentypByName(Ausloese, elementIdent);
        isActiv = cur.moveToNext();
        ausloese.setEnabled(isActiv);
        ausloese.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        ausloeseAbzugUnterkunft.setEnabled(isActiv);
        ausloeseAbzugFruehstueck.setEnabled(isActiv);
        ausloeseEigeneUnterkunft.setEnabled(isActiv);
        ausloeseAbzugUnterkunft.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        ausloeseAbzugFruehstueck.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        ausloeseEigeneUnterkunft.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld, elementIdent);
        isActiv = cur.moveToNext();
        we_fahrgeld.setEnabled(isActiv);
        we_fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        cur.close();

        // As with Fahrgeld, we_fahrgeld is rewritten by the Euro and km lookups, so the km lookup
        // decides its final state.
        cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld_Euro_, elementIdent);
        isActiv = cur.moveToNext();
        we_fahrgeld.setEnabled(isActiv);
        we_fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        we_fahrgeld_euro_view.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        setEnabledGroup(we_fahrgeld_euro_view, false);
        if (isActiv)
            we_fahrgeld_euro.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
        cur.close();

        cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld_km_, elementIdent);
        isActiv = cur.moveToNext();
        we_fahrgeld.setEnabled(isActiv);
        we_fahrgeld.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        we_fahrgeld_km_view.setVisibility(isActiv ? View.VISIBLE : View.GONE);
        setEnabledGroup(we_fahrgeld_km_view, false);
        if (isActiv)
            we_fahrgeld_km.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
        cur.close();

        // end check which kst type should be visible

        // start load personal list
        mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
        mPersSelector.addPersonalChangedListenr(this);
        // The selector starts with the active Personal of the current Baustelle; the false flag is
        // passed through unchanged.
        Cursor curPers = mSqlAdapter.getActivePersonal(getBaustellenId(), false);
        mPersSelector.setSelection(curPers, this);
        // end load personal list


        // start check if this activity was called to edit a spesen
        long itemId = getIntent().getLongExtra("item_id", -1);
        // Applied only on a fresh start. After recreation the selection comes back through
        // onRestoreInstanceState, so the stored entry is not applied again over the restored
        // state.
        if (itemId >= 0 && savedInstanceState == null) {
            Cursor tmpCur = mSqlAdapter.getLohnzulageEZ(itemId);
            try {
                // An item_id with no stored row leaves the form as set up above.
                if (tmpCur.moveToFirst()) {
                    long bstRowId = tmpCur.getLong(tmpCur.getColumnIndex("BaustelleRowId"));
                    long persRowId = tmpCur.getLong(tmpCur.getColumnIndex("PersonalRowId"));
                    // Switches to the entry's Baustelle first, then selects only the entry's
                    // person.
                    changeBaustelle(bstRowId);
                    mPersSelector.setSelection(new long[]{persRowId}, getContext());
                }
            } finally {
                // Closed in finally so the cursor is released on every path, including a failing
                // column read.
                tmpCur.close();
            }
        }
        // end check if this activity was called to edit a spesen
    }

    /**
     * Compares against mLastBaustelleId so that the Personal list is reloaded only on a real
     * change. The selector is given the new id, loads that site's Personal and preselects the
     * active ones.
     */
    @Override
    public void onBaustelleChanged(long id, String ident, String name) {
        super.onBaustelleChanged(id, ident, name);
        if (mLastBaustelleId != id) {
            mPersSelector.mCurrentBaustelle = id;
            mPersSelector.loadBaustellenPersonal(id, this, false);
            mPersSelector.selectActivePersonal(id, this);
        }
    }

    /**
     * Refills the form from stored entries only when exactly one person is selected. With none or
     * several selected, the checkboxes keep their current state, and OK then writes the same
     * choices for every selected person.
     */
    @Override
    public void personalChnaged(long[] id) {
        if (id != null && id.length == 1) {
            // Clearing first makes each type without a stored entry end up unchecked.
            resetValues();

            // load values for the position
            Cursor tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Verpflegung, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                // setChecked(false) followed by performClick always ends checked, whatever the
                // prior state. It also runs the click handling, so the opposite group is disabled
                // as on a real tap.
                verpflegung.setChecked(false);
                verpflegung.performClick();
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Fahrgeld_Euro_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                fahrgeld.setChecked(false);
                fahrgeld.performClick();
                // The amount is set after the click because onCheck for fahrgeld empties both
                // amount fields. A stored 12.5 is shown as "12.5".
                float wert = tmpCur.getFloat(tmpCur.getColumnIndex("Betrag"));
                fahrgeld_euro.setText(String.valueOf(wert));
            }
            tmpCur.close();

            // This lookup clicks fahrgeld again, which also empties the Euro field. When both a km
            // and a Euro entry exist, only the km value stays in the form.
            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Fahrgeld_km_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                fahrgeld.setChecked(false);
                fahrgeld.performClick();
                float wert = tmpCur.getFloat(tmpCur.getColumnIndex("Betrag"));
                fahrgeld_km.setText(String.valueOf(wert));
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Ausloese, mErfassungsdatum, getBaustellenIdent());
            // Clicking Auslöse disables the Verpflegung/Fahrgeld group through onCheck.
            if (tmpCur.moveToFirst()) {
                ausloese.setChecked(false);
                ausloese.performClick();
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Abzug_Unterkunft_Ausloese_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                // Each option click rechecks Auslöse and updates which of the other options remain
                // enabled.
                ausloeseAbzugUnterkunft.setChecked(false);
                ausloeseAbzugUnterkunft.performClick();
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Abzug_Frühstück_Ausloese_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                ausloeseAbzugFruehstueck.setChecked(false);
                ausloeseAbzugFruehstueck.performClick();
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], Eigene_Unterkunft_Ausloese_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                ausloeseEigeneUnterkunft.setChecked(false);
                ausloeseEigeneUnterkunft.performClick();
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], WE_Fahrgeld_Euro_, mErfassungsdatum, getBaustellenIdent());
            // Same order as for Fahrgeld: the click empties both WE amount fields, so the stored
            // value is written afterwards.
            if (tmpCur.moveToFirst()) {
                we_fahrgeld.setChecked(false);
                we_fahrgeld.performClick();
                float wert = tmpCur.getFloat(tmpCur.getColumnIndex("Betrag"));
                we_fahrgeld_euro.setText(String.valueOf(wert));
            }
            tmpCur.close();

            tmpCur = mSqlAdapter.getLohnzulageEZ(id[0], WE_Fahrgeld_km_, mErfassungsdatum, getBaustellenIdent());
            if (tmpCur.moveToFirst()) {
                we_fahrgeld.setChecked(false);
                we_fahrgeld.performClick();
                float wert = tmpCur.getFloat(tmpCur.getColumnIndex("Betrag"));
                we_fahrgeld_km.setText(String.valueOf(wert));
            }
            tmpCur.close();
        }
    }

    // reset all checks and values
    private void resetValues() {
        // setChecked(true) followed by performClick always ends unchecked and runs the click
        // handling. That handling re-enables the opposite group and empties the amount fields.
        verpflegung.setChecked(true);
        verpflegung.performClick();

        // Fahrgeld is toggled this way twice; each pass ends unchecked, and each click empties
        // both Fahrgeld amount fields.
        fahrgeld.setChecked(true);
        fahrgeld.performClick();
        fahrgeld.setChecked(true);
        fahrgeld.performClick();
        fahrgeld_km.setText("");

        // Unchecking Auslöse already clears and re-enables its three options in onCheck. Each
        // option is then toggled the same way, which re-enables the others.
        ausloese.setChecked(true);
        ausloese.performClick();
        ausloeseAbzugUnterkunft.setChecked(true);
        ausloeseAbzugUnterkunft.performClick();
        ausloeseAbzugFruehstueck.setChecked(true);
        ausloeseAbzugFruehstueck.performClick();
        ausloeseEigeneUnterkunft.setChecked(true);
        ausloeseEigeneUnterkunft.performClick();

        // After the last click all checkboxes are unchecked and enabled, and all four amount
        // fields are empty and disabled.
        we_fahrgeld.setChecked(true);
        we_fahrgeld.performClick();
        we_fahrgeld_euro.setText("");
        we_fahrgeld.setChecked(true);
        we_fahrgeld.performClick();
        we_fahrgeld_km.setText("");
    }

    /**
     * Reacts to a checkbox that has just changed, reading its new checked value. It keeps the
     * Verpflegung/Fahrgeld and Auslöse/WE-Fahrgeld groups from being checked together by disabling
     * the other group. Amount fields are enabled only next to a checked Fahrgeld or WE-Fahrgeld,
     * and the Auslöse options are kept in line with Auslöse. setChecked alone does not run it, so
     * the code uses performClick or calls it directly.
     */
    public void onCheck(View checkedView) {
        if (checkedView == verpflegung || checkedView == fahrgeld) {
            if (verpflegung.isChecked() || fahrgeld.isChecked()) {
                // if "Verpflegung" or "Fahrgeld" is enabled, disable all "Auslöse" checkboxes
                setEnabledGroup(ausloeseView, false);
            } else {
                // Enabling the whole group also enables the WE amount fields, so they are disabled
                // again here; only a WE-Fahrgeld click opens them.
                setEnabledGroup(ausloeseView, true);
                we_fahrgeld_euro.setEnabled(false);
                we_fahrgeld_km.setEnabled(false);
            }

            if (checkedView == fahrgeld) {
                fahrgeld_euro.setEnabled(fahrgeld.isChecked());
                // Both amounts are emptied on every Fahrgeld click, checked or not, so a new check
                // always starts with empty fields.
                fahrgeld_euro.setText("");

                fahrgeld_km.setEnabled(fahrgeld.isChecked());
                fahrgeld_km.setText("");
            }
        } else if (checkedView == ausloese || checkedView == we_fahrgeld) {
            if (ausloese.isChecked() || we_fahrgeld.isChecked()) {
                // if "Auslöse" or "We-Fahrgeld" is enabled, disable "Verpflegung" and "Fahrgeld" checkboxes
                setEnabledGroup(verpflegungView, false);
            } else {
                // Same pattern on the other side: the Fahrgeld amount fields stay closed until
                // Fahrgeld itself is clicked.
                setEnabledGroup(verpflegungView, true);
                fahrgeld_euro.setEnabled(false);
                fahrgeld_km.setEnabled(false);
            }

            // if the "Auslöse" is reset all checkboxes for "Auslöse" to false
            if (!ausloese.isChecked()) {
                ausloeseAbzugFruehstueck.setChecked(false);
                ausloeseAbzugUnterkunft.setChecked(false);
                ausloeseEigeneUnterkunft.setChecked(false);

                ausloeseAbzugFruehstueck.setEnabled(true);
                ausloeseAbzugUnterkunft.setEnabled(true);
                ausloeseEigeneUnterkunft.setEnabled(true);
            }

            if (checkedView == we_fahrgeld) {
                we_fahrgeld_euro.setEnabled(we_fahrgeld.isChecked());
                we_fahrgeld_euro.setText("");

                we_fahrgeld_km.setEnabled(we_fahrgeld.isChecked());
                we_fahrgeld_km.setText("");
            }
        } else if (checkedView == ausloeseAbzugFruehstueck || checkedView == ausloeseAbzugUnterkunft || checkedView == ausloeseEigeneUnterkunft) {

            // if at least one Auslöse option is checked, the main Auslöse checkbox must also be checked
            if (((CheckBox) checkedView).isChecked()) {
                ausloese.setChecked(true);
                onCheck(ausloese);
            }

            // if "Abzug Frühstück" or "Abzug Unterkunft" is checked, "Eigene Unterkunft" must be disabled
            if (checkedView == ausloeseAbzugFruehstueck || checkedView == ausloeseAbzugUnterkunft) {
                // Example: with Abzug Frühstück checked, unchecking Abzug Unterkunft keeps Eigene
                // Unterkunft disabled. It is enabled again only when both Abzug options are off.
                if (ausloeseAbzugFruehstueck.isChecked() || ausloeseAbzugUnterkunft.isChecked() || ((CheckBox) checkedView).isChecked()) {
                    ausloeseEigeneUnterkunft.setEnabled(false);
                } else {
                    ausloeseEigeneUnterkunft.setEnabled(true);
                }
            } else if (checkedView == ausloeseEigeneUnterkunft || ((CheckBox) checkedView).isChecked()) {
                // if "Eigene Unterkunft" is checked, disable "Abzug Frühstück" & "Unterkunft"
                if (ausloeseEigeneUnterkunft.isChecked()) {
                    ausloeseAbzugFruehstueck.setEnabled(false);
                    ausloeseAbzugUnterkunft.setEnabled(false);
                } else {
                    ausloeseAbzugFruehstueck.setEnabled(true);
                    ausloeseAbzugUnterkunft.setEnabled(true);
                }
            }
        }
    }

    /**
     * wrapper for setEnabled which iterates over all child views
     *
     * @param view   ViewGroup
     * @param enable true to enable or false to disable
     */
    private void setEnabledGroup(ViewGroup view, boolean enable) {
        // Walks the tree depth-first and changes only the descendants, never the passed group
        // itself.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                setEnabledGroup((ViewGroup) child, enable);
            }
        }
    }

    /**
     * Validates the input, then replaces the stored entries. For each selected person, every type
     * this screen handles is deleted for the capture date. The checked types are then inserted for
     * all selected people at once, with one addSpesenEZ call per type. Any refusal returns before
     * the first delete and leaves the screen open.
     */
    @Override
    public void onPositiveButtonClicked() {
        List<String> fehlerText = new ArrayList<>();

        // get the selected Personal and check id the specific option is checked
        SystemSettings sysSet = new SystemSettings(this);
        // Read once here and used for every type lookup in this method.
        String elementIdent = sysSet.getUserElementIdent();

        String[] personalIdents = mPersSelector.getSelectionIdents();

        if (!hasBaustelleSelected()) {
            fehlerText.add("Bitte Baustelle wählen!");
        }

        if (personalIdents == null || personalIdents.length == 0) {
            fehlerText.add("Bitte Personal wählen!");
        }

        // Only Fahrgeld forbids km and Euro together. For WE-Fahrgeld both may be filled; then
        // only the km value is checked and saved, and the Euro value is ignored.
        if (!TextUtils.isEmpty(fahrgeld_km.getText()) && !TextUtils.isEmpty(fahrgeld_euro.getText()))
            fehlerText.add("Bitte entweder Euro oder km eingeben oder leer lassen!");

        // All gathered errors are shown in a single toast, one per line.
        if (fehlerText.size() > 0) {
            Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
            return;
        }

        // The amounts are checked before anything is deleted or written, so a refused OK leaves
        // the stored entries as they were. km takes precedence over Euro, as below.
        if (fahrgeld.isChecked() && (isOutOfRange(Fahrgeld_km_, fahrgeld_km, "km", elementIdent)
                || isOutOfRange(Fahrgeld_Euro_, fahrgeld_euro, "Euro", elementIdent)))
            return;
        // The Euro value is range-checked only when km is empty, which matches the value that is
        // saved below.
        if (we_fahrgeld.isChecked() && (isOutOfRange(WE_Fahrgeld_km_, we_fahrgeld_km, "km", elementIdent)
                || TextUtils.isEmpty(we_fahrgeld_km.getText()) && isOutOfRange(WE_Fahrgeld_Euro_, we_fahrgeld_euro, "Euro", elementIdent)))
            return;

        // delete existing entries to allow the users to change the values
        for (String persIdent : personalIdents) {
            // Every type is deleted, checked or not, which is what lets unchecking a box remove
            // its stored entry.
            deleteAusloese(persIdent);
            deleteVerpflegung(persIdent);
        }

        // Flag types such as Verpflegung are stored with the amount 1 and no further value.
        if (verpflegung.isChecked()) {
            Cursor cur = mSqlAdapter.getKostentypByName(Verpflegung, elementIdent);
            if (cur.moveToNext()) {
                String kstIdent = cur.getString(cur.getColumnIndex("Ident"));
                mSqlAdapter.addSpesenEZ(personalIdents, kstIdent, 1, null, getBaustellenIdent(), mErfassungsdatum);
            }
            cur.close();
        }

        if (fahrgeld.isChecked()) {
            Cursor cur;
            // Precedence: a km value wins over Euro. With neither filled, the plain Fahrgeld type
            // is stored with 1.
            if (!TextUtils.isEmpty(fahrgeld_km.getText())) {
                // Fahrgeld pro km
                cur = mSqlAdapter.getKostentypByName(Fahrgeld_km_, elementIdent);
                if (cur.moveToNext()) {
                    // The text has passed isOutOfRange above whenever this type exists, because
                    // the same lookup gated that check.
                    double betrag = Double.parseDouble(fahrgeld_km.getText().toString());

                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, betrag, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            } else if (!TextUtils.isEmpty(fahrgeld_euro.getText())) {
                // Fahrgeld in Euro
                cur = mSqlAdapter.getKostentypByName(Fahrgeld_Euro_, elementIdent);
                if (cur.moveToNext()) {
                    double betrag = Double.parseDouble(fahrgeld_euro.getText().toString());

                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, betrag, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            } else {
                // Fahrgeld
                cur = mSqlAdapter.getKostentypByName(Fahrgeld, elementIdent);
                if (cur.moveToNext()) {
                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            }
        }

        // The three options are written only while Auslöse itself is checked.
        if (ausloese.isChecked()) {
            Cursor cur = mSqlAdapter.getKostentypByName(Ausloese, elementIdent);
            if (cur.moveToNext()) {
                String ident = cur.getString(cur.getColumnIndex("Ident"));
                mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
            }
            cur.close();

            if (ausloeseAbzugUnterkunft.isChecked()) {
                cur = mSqlAdapter.getKostentypByName(Abzug_Unterkunft_Ausloese_, elementIdent);
                if (cur.moveToNext()) {
                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            }

            if (ausloeseAbzugFruehstueck.isChecked()) {
                cur = mSqlAdapter.getKostentypByName(Abzug_Frühstück_Ausloese_, elementIdent);
                if (cur.moveToNext()) {
                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            }

            if (ausloeseEigeneUnterkunft.isChecked()) {
                cur = mSqlAdapter.getKostentypByName(Eigene_Unterkunft_Ausloese_, elementIdent);
                if (cur.moveToNext()) {
                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            }
        }

        if (we_fahrgeld.isChecked()) {
            Cursor cur;
            // Same precedence as Fahrgeld: km, then Euro, then the plain WE-Fahrgeld flag with 1.
            if (!TextUtils.isEmpty(we_fahrgeld_km.getText())) {
                // WE-Fahrgeld pro km
                cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld_km_, elementIdent);
                if (cur.moveToNext()) {
                    double betrag = Double.parseDouble(we_fahrgeld_km.getText().toString());

                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, betrag, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            } else if (!TextUtils.isEmpty(we_fahrgeld_euro.getText())) {
                // WE-Fahrgeld in Euro
                cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld_Euro_, elementIdent);
                if (cur.moveToNext()) {
                    double betrag = Double.parseDouble(we_fahrgeld_euro.getText().toString());

                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, betrag, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            } else {
                // WE-Fahrgeld
                cur = mSqlAdapter.getKostentypByName(WE_Fahrgeld, elementIdent);
                if (cur.moveToNext()) {
                    String ident = cur.getString(cur.getColumnIndex("Ident"));
                    mSqlAdapter.addSpesenEZ(personalIdents, ident, 1, null, getBaustellenIdent(), mErfassungsdatum);
                }
                cur.close();
            }
        }

        // Reached only after all writes; every refusal above returns without setting a result
        // here.
        setActivityResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public String onSetTitle() {
        return "Lohnnebenkosten";
    }

    /**
     * Shows the refusal and returns true when the amount typed in the field is no number or lies
     * outside the Minimum or Maximum of the Kostentyp. An empty field or an unknown type passes. A
     * null Minimum or Maximum means no bound. Bounds are inclusive: with Minimum 5 and Maximum 300,
     * both 5 and 300 pass, while 4.5 and 300.5 are refused.
     */
    private boolean isOutOfRange(String name, EditText field, String einheit, String elementIdent) {
        // An empty field is accepted before any lookup. A type missing for this element ident also
        // passes, because the save step writes nothing for it.
        if (TextUtils.isEmpty(field.getText()))
            return false;
        Cursor cur = mSqlAdapter.getKostentypByName(name, elementIdent);
        try {
            if (!cur.moveToNext())
                return false;
            if (!Utils.isNumber(field.getText().toString())) {
                // A non-numeric amount reuses the km-or-Euro message instead of a range message.
                Toast.makeText(this, "Bitte entweder Euro oder km eingeben oder leer lassen!", Toast.LENGTH_SHORT).show();
                return true;
            }
            double betrag = Double.parseDouble(field.getText().toString());
            // isNull is checked first because SQLite reads a NULL column as 0 in getDouble, which
            // would turn a missing bound into a limit of 0.
            if (!cur.isNull(cur.getColumnIndex("Minimum"))) {
                double min = cur.getDouble(cur.getColumnIndex("Minimum"));
                if (betrag < min) {
                    Toast.makeText(this, einheit + " Angabe ist zu niedrig, mind. " + String.valueOf(min), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            if (!cur.isNull(cur.getColumnIndex("Maximum"))) {
                double max = cur.getDouble(cur.getColumnIndex("Maximum"));
                if (betrag > max) {
                    Toast.makeText(this, einheit + " Angabe ist zu hoch, max. " + String.valueOf(max), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return false;
        } finally {
            // Closed in finally so every early return releases the cursor.
            cur.close();
        }
    }

    /**
     * Removes the captured entries of the Auslöse side for one person on the capture date:
     * Auslöse, its three options and the three WE-Fahrgeld types.
     */
    private void deleteAusloese(String personalIdent) {
        // get the current element ident
        SystemSettings sysSet = new SystemSettings(this);
        String elementIdent = sysSet.getUserElementIdent();

        // delete the Auslöse entries
        deleteCapturedKst(Ausloese, personalIdent, elementIdent);
        deleteCapturedKst(Abzug_Unterkunft_Ausloese_, personalIdent, elementIdent);
        deleteCapturedKst(Abzug_Frühstück_Ausloese_, personalIdent, elementIdent);
        deleteCapturedKst(Eigene_Unterkunft_Ausloese_, personalIdent, elementIdent);

        // delete the We-Fahrgeld entries
        deleteCapturedKst(WE_Fahrgeld, personalIdent, elementIdent);
        deleteCapturedKst(WE_Fahrgeld_Euro_, personalIdent, elementIdent);
        deleteCapturedKst(WE_Fahrgeld_km_, personalIdent, elementIdent);
    }

    /**
     * Removes the captured entries of the Verpflegung side for one person on the capture date:
     * Verpflegung and the three Fahrgeld types.
     */
    private void deleteVerpflegung(String personalIdent) {
        // get the current element ident
        SystemSettings sysSet = new SystemSettings(this);
        String elementIdent = sysSet.getUserElementIdent();

        // delete the Verpflegung entries
        deleteCapturedKst(Verpflegung, personalIdent, elementIdent);

        // delete the Fahrgeld entries
        deleteCapturedKst(Fahrgeld, personalIdent, elementIdent);
        deleteCapturedKst(Fahrgeld_Euro_, personalIdent, elementIdent);
        deleteCapturedKst(Fahrgeld_km_, personalIdent, elementIdent);
    }

    /**
     * Returns the Ident of the named Kostentyp for the element ident, or null when no such type
     * exists.
     */
    private String getKstIdent(String name, String elementIdent) {
        Cursor cur = mSqlAdapter.getKostentypByName(name, elementIdent);
        try {
            if (cur.moveToFirst())
                return cur.getString(cur.getColumnIndex("Ident"));
            return null;
        } finally {
            cur.close();
        }
    }

    /**
     * Deletes the one entry that isSpesenCaptured reports for person, type and capture date. That
     * lookup receives no Baustelle, and a null or negative id means there is nothing to delete.
     */
    private void deleteCapturedKst(String name, String personalIdent, String elementIdent) {
        // look up the kst ident for the given name
        String tmpIdent = getKstIdent(name, elementIdent);
        // A type unknown for this element ident is skipped, just as it is skipped when saving.
        if (tmpIdent != null && mSqlAdapter != null) {
            // delete entry if a captured spesen entry exists
            Long id = mSqlAdapter.isSpesenCaptured(personalIdent, tmpIdent, mErfassungsdatum);
            if (id != null && id >= 0)
                mSqlAdapter.deleteSpesenEZ(id);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "personal", the key onRestoreInstanceState reads back. Because this state
        // exists on recreation, onCreate does not reload an edited entry.
        outState.putBundle("personal", mPersSelector.getStateBundle());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the selection, which on recreation takes the place of the item_id load in
        // onCreate.
        mPersSelector.restoreStateFromBundle(savedInstanceState.getBundle("personal"), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selector receives every result first, so its REQUEST_PERSONAL reply updates the
        // selection before the base class handles the result.
        mPersSelector.onActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
