package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * Base of the time capture screens: time buttons that show "HH:mm" and open a picker in the
 * capture interval, and a Gerät that can take the place of the Baustelle in the header.
 */
public abstract class ZeitenActivity extends CommonActivity {

	protected long mGeraetId = -1;
	protected String mGeraetIdent = null;
	protected boolean mHasGeraetSelected = false;

	public Time getTimeFromButton(int id) {
		return getTimeFromButton((Button) findViewById(id));
	}

	public Time getTimeFromButton(View parent, int id) {
		return getTimeFromButton((Button) parent.findViewById(id));
	}

	/**
	 * Null when the button is missing or its text is no "HH:mm" time.
	 */
	public Time getTimeFromButton(Button button) {
		if (button == null)
			return null;
		try {
			return new Time(SQLiteAdapter.TimeFormatter.parse(button.getText().toString()));
		} catch (ParseException e) {
			return null;
		}
	}

	public void setTimeToButton(int id, Time time) {
		setTimeToButton((Button) findViewById(id), time);
	}

	public void setTimeToButton(View parent, int id, Time time) {
		setTimeToButton((Button) parent.findViewById(id), time);
	}

	public void setTimeToButton(Button button, Time time) {
		if (button != null && time != null)
			button.setText(time.toString());
	}

	/**
	 * onClick of the time buttons: a picker that steps in the capture interval; the chosen time
	 * goes onto the button and then to onTimeChanged.
	 */
	public void time_onClick(final View button) {
		final TimePicker picker = new TimePicker(this);
		picker.setId(button.getId());
		Date shown = new Date();
		Time current = getTimeFromButton((Button) button);
		if (current != null) {
			shown.setHours(current.getHour());
			shown.setMinutes(current.getMinutes());
		}
		TimePickerUtil.prepareTimePicker(picker, button.getId(), shown, true);

		new AlertDialog.Builder(this).setView(picker)
				.setNegativeButton("Abbrechen", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Time time = new Time(picker.getCurrentHour(), picker.getCurrentMinute());
						setTimeToButton((Button) button, time);
						onTimeChanged(button, time);
					}
				}).show();
	}

	/**
	 * Called after a time was put on a time button; subclasses check it against their limits.
	 */
	protected void onTimeChanged(View button, Time time) {
	}

	/**
	 * Shows "[ID]\nName" of a Gerät (by id, else by ident) instead of a Baustelle.
	 */
	protected void setupBaustelleInfo(TextView baustellenSelect, Long id, String ident, boolean isGeraet) {
		if (!isGeraet) {
			setupBaustelleInfo(baustellenSelect, id, ident);
			return;
		}
		if (baustellenSelect == null)
			return;

		Cursor cur = (id != null) ? mSqlAdapter.getGeraet(id.longValue()) : mSqlAdapter.getGeraet(ident);
		String text = "";
		if (cur.moveToFirst()) {
			String geraetId = cur.getString(cur.getColumnIndex("ID"));
			text = (TextUtils.isEmpty(geraetId) ? "" : "[" + geraetId + "]\n")
					+ cur.getString(cur.getColumnIndex("Name"));
		}
		cur.close();
		baustellenSelect.setText(text);
	}

	/**
	 * Selects a Baustelle (ST_Baustellen _id) or a Gerät (ST_Geraete _id); exactly one is non-null.
	 */
	protected void changeBaustelle(Long baustelleId, Long geraetId) {
		if (geraetId != null) {
			Cursor cur = mSqlAdapter.getGeraet(geraetId.longValue());
			if (cur.moveToFirst()) {
				mHasGeraetSelected = true;
				mGeraetId = geraetId;
				mGeraetIdent = cur.getString(cur.getColumnIndex("Ident"));
			}
			cur.close();
			invokeBaustelleChanged();
		} else {
			changeBaustelle(baustelleId.longValue());
		}
	}

	/**
	 * A Baustelle replaces a selected Gerät.
	 */
	@Override
	protected void changeBaustelle(long new_id) {
		if (mHasGeraetSelected) {
			// back from a Gerät: the Baustelle counts as changed even if it is the old one
			mLastBaustelleId = -1;
		}
		mHasGeraetSelected = false;
		mGeraetId = -1;
		mGeraetIdent = null;
		super.changeBaustelle(new_id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_SELECT_KOSTENSTELLE && resultCode == Activity.RESULT_OK && data != null
				&& data.hasExtra(BaustellenActivity.PARAM_SELECTED_GERAET)) {
			changeBaustelle(null, data.getLongExtra(BaustellenActivity.PARAM_SELECTED_GERAET, -1));
			// the Baustelle part of the base has nothing to read
			data = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
