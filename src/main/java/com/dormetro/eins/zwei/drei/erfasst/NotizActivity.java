/*
 * Creates or edits a note for the selected site. When started with a non-negative item_id extra,
 * it loads that note, selects its site through changeBaustelle and fills in the title and text. On
 * the positive button it validates site, title and text, then passes the id (or null for a new
 * note) with the current site and mErfassungsdatum to addNotizenEZ.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;

import java.util.ArrayList;
import java.util.List;

public class NotizActivity extends CommonActivity {
	/**
	 * -1 means no existing note was given; it stays -1 when there are no extras or item_id is
	 * missing.
	 */
	private long mItemId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInlayView(R.layout.notes_header, true);

		if (getIntent().getExtras() != null) {
			mItemId = getIntent().getExtras().getLong("item_id", -1);

			if (mItemId >= 0) {
				Cursor cur = mSqlAdapter.getNotizEZ(mItemId);
				// If the id matches no row, the form stays empty; the cursor is closed in either
				// case.
				if (cur.moveToFirst()) {
					Long bstId = cur.getLong(cur.getColumnIndex("BaustelleRowId"));
					String title = cur.getString(cur.getColumnIndex("Title"));
					String text = cur.getString(cur.getColumnIndex("Text"));

					changeBaustelle(bstId);

					EditText etText = (EditText) findViewById(R.id.txt_notiz);
					EditText etTitle = (EditText) findViewById(R.id.editTextTitle);

					etText.setText(text);
					etTitle.setText(title);
				}
				cur.close();
			}
		}
	}

	@Override
	public void onPositiveButtonClicked() {
		List<String> fehlerText = new ArrayList<String>();
		EditText etText = (EditText) findViewById(R.id.txt_notiz);
		EditText etTitle = (EditText) findViewById(R.id.editTextTitle);
		String title = etTitle.getText().toString();
		String text = etText.getText().toString();

		if (!hasBaustelleSelected()) {
			fehlerText.add("Bitte Baustelle wählen!");
		}
		if (TextUtils.isEmpty(title)) {
			fehlerText.add("Bitte Titel angeben!");
		}
		if (TextUtils.isEmpty(text)) {
			fehlerText.add("Bitte Notiztext angeben!");
		}

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
		}
		else {
			// A non-negative return counts as success; e.g. mItemId 5 is passed as 5 and mItemId
			// -1 as null.
			boolean result = mSqlAdapter.addNotizenEZ(mItemId < 0 ? null : mItemId, title, text, getBaustellenIdent(), mErfassungsdatum) >= 0;

			if (result) {
				setActivityResult(RESULT_OK);
				finish();
			}
			else {
				Toast.makeText(this, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public String onSetTitle() {
		return "Notizen";
	}
}
