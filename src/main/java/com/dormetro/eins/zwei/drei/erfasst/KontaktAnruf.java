/*
 * Builds a flat list of the contacts of the selected Baustelle, grouped under each Adresskreis
 * with each contact's Ansprechpartner below it, and dials the number of a tapped row.
 * onBaustelleChanged refills the shared mEntries list on each Baustelle change and notifies the
 * adapter. Each entry is a map whose "title" and "detail" are shown and whose "phone" the click
 * handler uses. The OK button is hidden so only the back button remains.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eins.zwei.drei.erfasst.R;

/**
 * The contacts of the selected Baustelle by Adresskreis, each with its Ansprechpartner; a tap on
 * one with a number dials it.
 */
public class KontaktAnruf extends CommonActivity {

	/**
	 * Backs mAdapter directly, so it is cleared and refilled in place rather than replaced, and
	 * notifyDataSetChanged then shows the new rows.
	 */
	private final List<Map<String, String>> mEntries = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = (ListView) findViewById(R.id.list);
		addCommonHeader(list, true);
		mAdapter = new SimpleAdapter(this, mEntries, android.R.layout.simple_list_item_2,
				new String[] { "title", "detail" }, new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> entry = (Map<String, String>) parent.getItemAtPosition(position);
				String phone = entry.get("phone");
				// Header rows and contacts without a number have no phone, so tapping them does
				// nothing; otherwise the dialer opens with the number filled in, without placing
				// the call.
				if (!TextUtils.isEmpty(phone))
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
		});
		setupBaustellenHeader(false);

		findViewById(R.id.btn_ok).setVisibility(View.GONE);
		setNegativeButton("Zurück");
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		mEntries.clear();
		// Without a selected Baustelle the list ends up empty.
		if (hasBaustelleSelected()) {
			for (String adresskreis : mSqlAdapter.getBaustellenAndresskreise(ident)) {
				// A header row for the Adresskreis, with no detail and no phone.
				addEntry(adresskreis, null, null);

				Cursor kontakte = mSqlAdapter.getKontakteCursor(ident, adresskreis);
				while (kontakte.moveToNext()) {
					String telefon = kontakte.getString(kontakte.getColumnIndex("Telefon"));
					// The Mobil number is used when Telefon is empty, and is then both shown and
					// dialed.
					if (TextUtils.isEmpty(telefon))
						telefon = kontakte.getString(kontakte.getColumnIndex("Mobil"));
					addEntry(kontakte.getString(kontakte.getColumnIndex("Name")), telefon, telefon);

					// Looked up by the contact's Ident and AnsprechpartnerIdent; a null cursor
					// means no partners are listed for that contact.
					Cursor partner = mSqlAdapter.getAnsprechpartnerCursor(kontakte.getString(kontakte.getColumnIndex("Ident")),
							kontakte.getString(kontakte.getColumnIndex("AnsprechpartnerIdent")));
					if (partner != null) {
						while (partner.moveToNext()) {
							String partnerTelefon = partner.getString(partner.getColumnIndex("Telefon"));
							// Four leading spaces indent the partner under its contact, in the
							// form "Vorname Nachname (Funktion)".
							addEntry("    " + partner.getString(partner.getColumnIndex("Vorname")) + " "
									+ partner.getString(partner.getColumnIndex("Nachname")) + " ("
									+ partner.getString(partner.getColumnIndex("Funktion")) + ")", partnerTelefon, partnerTelefon);
						}
						// Each cursor is closed once its rows are read.
						partner.close();
					}
				}
				kontakte.close();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void addEntry(String title, String detail, String phone) {
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("title", title);
		entry.put("detail", detail);
		entry.put("phone", phone);
		mEntries.add(entry);
	}

	@Override
	public String onSetTitle() {
		return "Kontakte";
	}
}
