/*
 * Lists the allowances (Spesen) recorded for the current capture date, grouped into SpesenGroup
 * entries, and lets the user add, edit or delete them. onCreate picks the sort order from the name
 * format; onStart and every successful delete call RebindData, which queries the database, groups
 * the rows and installs a new adapter. Selecting a group opens a dialog of its entries; tapping
 * one deletes it. Edit buttons carry the row id as their view tag and open either SpesenActivity
 * or LohnzulagenActivity, depending on the row's Kostentyp.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.SpesenGroup;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.util.List;

public class SpesenUebersichtActivity extends UebersichtActivity {
  /**
   * Replaced on every RebindData call; onItemSelected reads groups from it by list position, so
   * positions always refer to the latest grouping.
   */
  private SpesenCursorAdapter spesenAdapter = null;
    private boolean mSortByNachname = true;



    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.spesen_uebersicht);

        SystemSettings sysSet = new SystemSettings(this);
        String format = sysSet.getNamensformat();
        // Sorting by surname applies only when the configured name format starts with
        // "{Nachname}"; a missing (null) format falls back to false.
        if (format == null || !format.startsWith("{Nachname}")) {
            mSortByNachname = false;
        } else {
            mSortByNachname = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebinding on every start means the list is fresh when the user returns from the add or
        // edit activities.
        RebindData();
    }

    private void RebindData() {
        ListView lvList = (ListView)findViewById(R.id.list);
        // Bind cursor to list view through adapter
        Cursor curSpesen = mSqlAdapter.getSpesenEZ(null, mErfassungsdatum, mSortByNachname);
        // Rows are folded into groups, so each list position is a SpesenGroup and not a single
        // database row.
        List<SpesenGroup> spesen = SpesenGroup.loadGroups(curSpesen);
        spesenAdapter = new SpesenCursorAdapter(this, spesen);
        lvList.setAdapter(spesenAdapter);
    }

	@Override
	public String onSetTitle() {
		return "Zulagen";
	}

	public void add_onClick(View view) {
        Intent intent = new Intent(this, SpesenActivity.class);
        startActivityForResult(intent, MainActivity.REQUEST_SPESEN.ID);
    }

    public void lohnzulagen_onClick(View view) {
        Intent intent = new Intent(this, LohnzulagenActivity.class);
        // The +100 offset keeps the Lohnzulagen request code apart from the plain Spesen request
        // code.
        startActivityForResult(intent, MainActivity.REQUEST_SPESEN.ID + 100);
    }

    @Override
    protected void onItemSelected(View view, int position, long id) {
        final SpesenGroup gruppe = spesenAdapter.getItem(position);
        String[] items = new String[gruppe.Spesen.size()];
        for (int i = 0; i < gruppe.Spesen.size(); ++i) {
            SpesenGroup.SpesenItem it = gruppe.Spesen.get(i);
            // Boolean entries show only their cost type; the others add the value with the unit
            // appended directly, with no space, e.g. value 12 and unit "km" gives "12km".
            if ("BOOL".equalsIgnoreCase(it.WertTyp)) {
                items[i] = it.Kostentyp + " " + "\n" + it.Baustelle;
            } else {
                items[i] = it.Kostentyp + " " + String.valueOf(it.Wert) +
                        (TextUtils.isEmpty(it.Einheit) ? "" : it.Einheit) +
                        "\n" + it.Baustelle;
            }
        }

        AlertDialog.Builder dialog =  new AlertDialog.Builder(getContext());
        dialog.setTitle("Einträge löschen");
        dialog.setItems(items, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long id = gruppe.Spesen.get(which)._id;
                // The list is rebound and RESULT_OK set only when the delete reports success; on
                // failure the list stays as it was.
                if (mSqlAdapter.deleteSpesenEZ(id)) {
                    RebindData();
                    setResult(Activity.RESULT_OK);
                }
            }
        });
        // The positive button has no listener, so it only closes the dialog.
        dialog.setPositiveButton("Abbrechen", null);
        dialog.create().show();
    }

    public void onEditItem(View button) {
        Long itemId = (Long) button.getTag();
        if (itemId != null) {
            Cursor tmpCur = mSqlAdapter.getLohnzulageEZ(itemId);
            try {
                // If no row is found, or its Kostentyp matches nothing in filterOutList (compared
                // case-insensitively), the item opens in SpesenActivity.
                if (tmpCur.moveToFirst()) {
                    String typ = tmpCur.getString((tmpCur.getColumnIndex("Kostentyp")));
                    for (String cmpType : SpesenActivity.filterOutList) {
                        if (typ.equalsIgnoreCase(cmpType)) {
                            Intent intent = new Intent(this, LohnzulagenActivity.class);
                            intent.putExtra("item_id", itemId);
                            startActivityForResult(intent, MainActivity.REQUEST_SPESEN.ID + 100);
                            return;
                        }
                    }
                }

                Intent intent = new Intent(this, SpesenActivity.class);
                intent.putExtra("item_id", itemId);
                startActivityForResult(intent, MainActivity.REQUEST_SPESEN.ID);
            } finally {
                // The finally block also closes the cursor on the early return taken for
                // LohnzulagenActivity.
                tmpCur.close();
            }
        }
    }

    @Override
    protected VIEW_TYPE getViewType() {
        return VIEW_TYPE.Spesen;
    }
}
