/*
 * Captures one Leistung for the selected Baustelle: a required Tätigkeit, optional Bauteil and
 * Baubereich, and a note. onCreate fills the Tätigkeit spinner once, while each Baustelle change
 * rebinds the Bauteil and Baubereich spinners for that Baustelle and restores the last saved
 * defaults. The positive button validates, saves with addLeistungenEZ for mErfassungsdatum, stores
 * the inputs as defaults and closes the screen.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures one Leistung: Bauteil and Baubereich of the selected Baustelle, a Tätigkeit and a note.
 */
public class LeistungActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInlayView(R.layout.leistung_header, true);

		SpinnerUtil.setSpinnerAdapter(this, (Spinner) findViewById(R.id.spin_taetigkeit),
				mSqlAdapter.getTaetigkeitenLeistungCursor(), "Name");
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		// Bauteile and Baubereiche belong to a Baustelle, so both spinners are rebound whenever it
		// changes.
		SpinnerUtil.bindBaustellenBauteile(getBaustellenIdent(), findViewById(android.R.id.content), mSqlAdapter);
		SpinnerUtil.bindBaustellenBaubereiche(getBaustellenIdent(), findViewById(android.R.id.content), mSqlAdapter);

		// Runs after the rebinding, so the saved defaults are applied to the new spinner rows.
		new LeistungCollector(this).restoreDefaults();
	}

	/**
	 * Bauteil and Baubereich are optional, as for the other captures.
	 */
	@Override
	public void onPositiveButtonClicked() {
		List<String> fehlerText = new ArrayList<String>();
		LeistungCollector leistung = new LeistungCollector(this);
		String taetigkeitIdent = leistung.getTaetigkeitIdent();

		if (!hasBaustelleSelected()) {
			fehlerText.add("Bitte Baustelle wählen!");
		}
		if (TextUtils.isEmpty(taetigkeitIdent)) {
			fehlerText.add("Bitte Tätigkeit auswählen!");
		}

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
		} else if (mSqlAdapter.addLeistungenEZ(leistung.getBauteilIdent(), leistung.getBaubereichIdent(),
				taetigkeitIdent, leistung.getText(), getBaustellenIdent(), mErfassungsdatum) >= 0) {
			// Stored as defaults only after a successful save, so a failed attempt leaves the next
			// form's presets unchanged.
			leistung.saveAsDefault();
			setActivityResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public String onSetTitle() {
		return "Leistung";
	}
}
