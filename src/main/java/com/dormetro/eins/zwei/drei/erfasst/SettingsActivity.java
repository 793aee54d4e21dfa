/*
 * Settings screen that shows the stored user preferences and writes each change straight back.
 * onCreate fills four checkboxes and the name-format radio group from UserSettings, then attaches
 * listeners that save on every change. It also disables the pause checkbox when either of two
 * SystemSettings flags is set. The capture interval lives in SystemSettings and is changed through
 * a single-choice dialog that saves the pick and updates the txtIntervall label. The up arrow in
 * the action bar just finishes the activity.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

public class SettingsActivity extends AppBaseActivity {
    public static final int RESULT_USER_CHANGE = 29;
    public static final int RESULT_USER_LOGOUT = 19;
    public static final int DIALOG_RESET_DEVICE = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final CheckBox chkChange = (CheckBox)findViewById(R.id.chk_change);
        final CheckBox chkAdd = (CheckBox)findViewById(R.id.chk_add);
        final CheckBox chkRemove = (CheckBox)findViewById(R.id.chk_remove);
        final CheckBox chkPause = (CheckBox)findViewById(R.id.chk_pause);
        RadioGroup nameConventions = (RadioGroup)findViewById(R.id.name_convention);

        final UserSettings usrSettings = new UserSettings(this);

        // Each checkbox is checked when its custom value exists at all. The listeners below store
        // "yes" when checked and null when unchecked, so the stored presence round-trips to the
        // same checkbox state. The states are set before the listeners are attached, so filling
        // the screen writes nothing back.
        chkChange.setChecked(usrSettings.getCustomValue("change_button_time") != null);
        chkAdd.setChecked(usrSettings.getCustomValue("add_button_time") != null);
        chkRemove.setChecked(usrSettings.getCustomValue("remove_button_time") != null);
        chkPause.setChecked(usrSettings.getCustomValue("pause_button_time") != null);

        // A null format selects format0, while a stored string that matches none of the three
        // known patterns leaves no radio button checked. As with the checkboxes, the check happens
        // before the listener is attached, so it saves nothing.
        String nameConv = usrSettings.getSettingsNamensformat();
        if(nameConv == null)
            nameConventions.check(R.id.format0);
        else if(nameConv.equals("{Vorname} {Nachname}"))
            nameConventions.check(R.id.format1);
        else if(nameConv.equals("{Nachname}, {Vorname}"))
            nameConventions.check(R.id.format2);
        else if(nameConv.equals("{Nachname} {Vorname}"))
            nameConventions.check(R.id.format3);

        chkChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usrSettings.edit().setCustomValue("change_button_time", isChecked ? "yes" : null).save();
            }
        });

        chkAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usrSettings.edit().setCustomValue("add_button_time", isChecked ? "yes" : null).save();
            }
        });

        chkRemove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usrSettings.edit().setCustomValue("remove_button_time", isChecked ? "yes" : null).save();
            }
        });

        chkPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usrSettings.edit().setCustomValue("pause_button_time", isChecked ? "yes" : null).save();
            }
        });

        nameConventions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // format0 and any other id leave convention at null, so picking the first option
                // stores a null format. That is the same value that selects format0 the next time
                // the screen opens.
                String convention = null;
                switch(checkedId)
                {
                    case R.id.format1:
                        convention = "{Vorname} {Nachname}";
                        break;
                    case R.id.format2:
                        convention = "{Nachname}, {Vorname}";
                        break;
                    case R.id.format3:
                        convention = "{Nachname} {Vorname}";
                }
                usrSettings.edit().setNamensformat(convention).save();
            }
        });

        // The pause option is greyed out if either SystemSettings flag is on, but its stored value
        // and its listener are left as they are.
        SystemSettings sysSettings = new SystemSettings(this);
        // Pause-Button bei Verwendung nicht erlaubt
        if(sysSettings.getNurBeginnEndeWechsel() || sysSettings.getZeitaenderungSperren())
            chkPause.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retFlag = false;

        // Only the action bar home/up item is handled here, by closing the screen; every other
        // item, including a null item, goes to the superclass.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            retFlag=true;
        } else {
            retFlag = super.onOptionsItemSelected(item);
        }
        return retFlag;
    }

    public void onChangeIntervall(View view) {
        // The preselected entry is read from SystemSettings, where the choice below is written and
        // the time pickers read it.
        int val = new SystemSettings(this).getErfassungsintervall();
        // Maps the stored minutes to the list index below; for example, a stored 5 selects index
        // 3, "5 Min". A value other than 20, 15, 10, 5 or 1 leaves item at 0, so "20 Min" is
        // preselected.
        int item = 0;
        switch(val)
        {
            case 20: item = 0; break;
            case 15: item = 1; break;
            case 10: item = 2; break;
            case 5: item = 3; break;
            case 1: item = 4; break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Intervall");
        final CharSequence[] items = new CharSequence[]
                {"20 Min", "15 Min", "10 Min", "5 Min", "1 Min"
                };
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int auswahl) {
                // Reverse mapping from list index to minutes, with 15 as the fallback for an index
                // outside 0 to 4. Picking index 1 saves 15 and shows "15" in txtIntervall.
                int iAuswahl = 15;
                switch (auswahl) {
                    case 0:
                        iAuswahl = 20;
                        break;
                    case 1:
                        iAuswahl = 15;
                        break;
                    case 2:
                        iAuswahl = 10;
                        break;
                    case 3:
                        iAuswahl = 5;
                        break;
                    case 4:
                        iAuswahl = 1;
                        break;
                }
                // The choice is saved as soon as an entry is tapped, and the dialog is built
                // without an OK button, so the tap itself is the confirmation.
                new SystemSettings(SettingsActivity.this.getContext()).edit().setErfassungsintervall(iAuswahl).save();

                dialog.dismiss();

                TextView txtIntervall = (TextView) SettingsActivity.this.findViewById(R.id.txtIntervall);
                txtIntervall.setText(String.valueOf(iAuswahl));
            }
        };

        builder.setSingleChoiceItems(items, item, l);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public String onSetTitle() {
        // Uses the activity's own title as the screen title.
        return getTitle().toString();
    }

}
