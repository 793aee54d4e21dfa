/*
 * Screen that ends the capture times of the chosen staff at one picked time. onCreate builds a
 * staff selector limited to two views and loads the staff working on mErfassungsdatum. The OK
 * button then, for each selected ident, loads that person's times, lets PersonalZeitenHelper cut
 * them at the time, deletes the cut-off rows and stores the rest as not signed in. Last, it clears
 * the sign-in for the whole selection. Results of pickers the selector starts come back through
 * onActivityResult.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalZeitenHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the chosen staff off at a time: their times end there, what lies after is deleted, and
 * they are no longer signed in. Unlike Feierabend, the day is not closed.
 */
public class ZeitenAbmelden extends ZeitenActivity {

	/**
	 * Created in onCreate; the click handler and onActivityResult both use it, so they need
	 * onCreate to have run first.
	 */
	private PersonalSelector mPersSelector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addInlayView(R.layout.feierabend, false);
		setPositiveButton("Abmelden");

		mPersSelector = new PersonalSelector(this, 0);
		mPersSelector.setLimitViews(new String[] { PersonalActivity.VIEW_ERFASST, PersonalActivity.VIEW_AKTUELL });
		mPersSelector.setDefaultView(PersonalActivity.VIEW_ERFASST);
		mPersSelector.loadWorkingPersonal(this, mErfassungsdatum, true);

		TimePickerUtil.prepareTimePickerButton(this, R.id.time, true);
	}

	@Override
	public void onPositiveButtonClicked() {
		String[] personalIdents = mPersSelector.getSelectionIdents();
		Time time = getTimeFromButton(R.id.time);

		// An empty selection stops here, before any row is read, trimmed or deleted.
		if ((personalIdents == null) || (personalIdents.length == 0)) {
			Toast.makeText(this, "Bitte Personal wählen!", Toast.LENGTH_SHORT).show();
			return;
		}

		for (String ident : personalIdents) {
			Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(ident, null, mErfassungsdatum);
			List<PersonalZeit> zeiten = Helper.loadPersonalZeiten(curZeiten);
			// Closed straight after loading, so each pass of the loop holds no open cursor while
			// it writes.
			curZeiten.close();
			List<PersonalZeit> timesToRemove = new ArrayList<PersonalZeit>();
			// Fills timesToRemove; the two loops below delete exactly those rows by _id and write
			// back every row left in zeiten.
			PersonalZeitenHelper.trimTimesEnd(time, false, zeiten, timesToRemove, getContext());

			for (PersonalZeit pz : timesToRemove) {
				mSqlAdapter.deletePersonalZeitEZ(pz._id);
			}
			for (PersonalZeit pz : zeiten) {
				pz.Angemeldet = false;
				mSqlAdapter.updatePersonalZeitenEZ(pz);
			}
		}
		// Runs once after the loop, for the whole selection on the capture date, not once per
		// ident.
		mSqlAdapter.removePersonalAngemeldet(mPersSelector.getSelection(), mErfassungsdatum);

		setActivityResult(RESULT_OK);
		Toast.makeText(this, "Personal abgemeldet.", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPersSelector.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public String onSetTitle() {
		return "Personal abmelden";
	}
}
