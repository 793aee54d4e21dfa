/*
 * Loads one photo record by the long extra "id", shows the image with its Bauteil, Baubereich and
 * note preset, and writes the edited fields back into that record when the positive button is
 * pressed. The Baustelle is fixed to the photo's own, so the Bauteil and Baubereich spinners are
 * bound once from it in onCreate.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;

/**
 * Edits Bauteil, Baubereich and text of a photo (long extra "id"); RESULT_OK once saved.
 */
public class BildEditActivity extends CommonActivity {

	private BilderAdapter.BildInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInlayView(R.layout.bild_edit_header, true);

		// A missing extra gives -1; when no record is found the screen closes at once.
		mInfo = mSqlAdapter.getPhotoEZ(getIntent().getLongExtra("id", -1));
		if (mInfo == null) {
			finish();
			return;
		}

		// the photo stays on its Baustelle
		preselectBaustelle(mInfo.baustelleIdent);
		disableBaustelleSelection();

		((ImageView) findViewById(R.id.imageView1)).setImageBitmap(mInfo.photo);
		// The spinners must be bound before the selections below, which look up the stored Ident
		// among the bound rows.
		SpinnerUtil.bindBaustellenBauteile(mInfo.baustelleIdent, findViewById(android.R.id.content), mSqlAdapter);
		SpinnerUtil.bindBaustellenBaubereiche(mInfo.baustelleIdent, findViewById(android.R.id.content), mSqlAdapter);
		SpinnerUtil.setSpinnerSelection((Spinner) findViewById(R.id.spin_bauteil), "Ident", mInfo.bauteilIdent);
		SpinnerUtil.setSpinnerSelection((Spinner) findViewById(R.id.spin_baubereich), "Ident", mInfo.baubereichIdent);
		((EditText) findViewById(R.id.txt_notiz)).setText(mInfo.text);
	}

	@Override
	public void onPositiveButtonClicked() {
		LeistungCollector collector = new LeistungCollector(this);
		// The collected values overwrite the loaded record in place, and that record is what
		// updatePhotoEZ saves.
		mInfo.bauteilIdent = collector.getBauteilIdent();
		mInfo.baubereichIdent = collector.getBaubereichIdent();
		mInfo.text = collector.getText();

		// When no row is updated the screen stays open without a message.
		if (mSqlAdapter.updatePhotoEZ(mInfo, null) > 0) {
			setActivityResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public String onSetTitle() {
		return "Foto bearbeiten";
	}
}
