/*
 * Drives the registration screen under Robolectric against the replacement web service, with the
 * device not yet registered. The first test scans the server's URL from a generated QR code, logs
 * in and confirms the first-registration dialog. It then checks the stored settings, the start of
 * MainActivity with a forced sync, and the database file on the SD card once that sync ends. The
 * second test picks the default URL, then a manual one, and checks that a wrong password shows the
 * error and registers nothing. chooseUrlOption and login are the steps both tests share.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormetro.eins.zwei.drei.erfasst.scan.BarcodeScanner;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.eins.zwei.drei.erfasst.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterAccountTest {

	/**
	 * Only the server is started; each test begins with no login and no registration stored.
	 */
	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.started();

	/**
	 * Taps the "URL ändern" view and picks an entry of the list dialog it opens, by position: the
	 * tests show that 0 fills in the built-in URL and locks the field, 1 starts the barcode
	 * scanner, and 2 unlocks the field for typing.
	 */
	private static void chooseUrlOption(Activity register, int item) {
		TestApp.byText(register.getWindow().getDecorView(), "URL ändern").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the dialog's click handler and whatever it posts before the test reads the screen
		// or the started activities.
		TestApp.idle();
	}

	/**
	 * Fills user and password and presses OK; the answer arrives later, so callers wait for its
	 * dialog or error text.
	 */
	private static void login(Activity register, String user, String password) {
		((EditText) register.findViewById(R.id.txt_benutzer)).setText(user);
		((EditText) register.findViewById(R.id.txt_passwort)).setText(password);
		register.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void qrScannedUrlAndGoodPasswordRegisterAndStartTheFirstSync() throws Exception {
		// Binds the real SyncService, so the first sync that a successful registration starts can
		// run.
		TestApp.runSyncService();
		RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
		// the data are to lie on the SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(register).clickMenuItem(32);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Entry 1 starts the scanner for a result; that intent is taken next.
		chooseUrlOption(register, 1);

		// the scanner takes a picture with the camera app: the picture shows the server's QR code
		ShadowActivity.IntentForResult scan = shadowOf(register).getNextStartedActivityForResult();
		// Installed before the scanner is built, because the camera intent's output Uri comes from
		// the media provider; this provider hands back a plain file Uri that the test can write
		// to.
		TestApp.installMediaScanner();
		BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, scan.intent).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The server's base URL as a 300x300 QR matrix; the loops paint each set module black and
		// the others white into an RGB image.
		BitMatrix qr = new QRCodeWriter().encode(server.getBaseUrl(), BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage picture = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < qr.getWidth(); x++)
			for (int y = 0; y < qr.getHeight(); y++)
				picture.setRGB(x, y, qr.get(x, y) ? 0x000000 : 0xffffff);
		// The picture is written where the camera intent asked the camera to save it, as a camera
		// app would.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(picture, "png", new File(output.getPath()));
		// The result carries no data intent, so the scanner has to read the picture from that
		// file, decode it and finish with RESULT_OK.
		shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner's result intent goes to the registration screen, which puts the decoded URL
		// into its field.
		shadowOf(register).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals(server.getBaseUrl(), ((EditText) register.findViewById(R.id.txt_url)).getText().toString());

		login(register, TestApp.USER, TestApp.PASSWORD);
		// Login runs off the main thread; the loop idles until the latest dialog is the
		// first-registration AlertDialog with this title.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Zeitportal - Erstanmeldung".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		Intent main = shadowOf(register).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("force_sync", false));
		assertEquals("Gerät wurde erfolgreich angemeldet.", ShadowToast.getTextOfLatestToast());
		SystemSettings settings = new SystemSettings(register);
		assertTrue(settings.isDeviceRegistered());
		assertEquals(TestApp.USER, settings.getLoginUser());
		assertEquals(server.getBaseUrl(), settings.getWebserviceURL());
		assertEquals("Becker", settings.getUserNachname());

		// the first sync the registration started ends well, with the daily clean-up
		TestApp.waitFor(() -> CommonSettings.getLastClearDate(register) > 1);
		assertEquals(CommonSettings.SYNC_STATE.Success, CommonSettings.getLastUpdateState(register));
		File card = new File(Environment.getExternalStorageDirectory(), "Android/data/" + register.getPackageName());
		// External storage was mounted earlier, so exactly one .db file is expected under
		// Android/data/<package> on the card.
		assertEquals(1, card.list((dir, name) -> name.endsWith(".db")).length);
	}

	@Test
	public void defaultUrlThenManualUrlAndWrongPasswordShowTheError() throws Exception {
		RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
		EditText url = (EditText) register.findViewById(R.id.txt_url);
		// Entry 0 fills in the webservice123 string and disables the field.
		chooseUrlOption(register, 0);
		assertEquals(register.getString(R.string.webservice123), url.getText().toString());
		assertFalse(url.isEnabled());

		chooseUrlOption(register, 2);
		assertTrue(url.isEnabled() && url.isShown());
		url.setText(server.getBaseUrl());
		login(register, TestApp.USER, "falsch");
		TextView error = (TextView) register.findViewById(R.id.txt_error);
		// The login answer comes from a background task; the error view turns visible only once it
		// arrives.
		TestApp.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Anmeldedaten fehlerhaft! Bitte kontrollieren!", error.getText().toString());
		assertFalse(new SystemSettings(register).isDeviceRegistered());
		// A failed login starts no activity and leaves the device unregistered.
		assertTrue(shadowOf(register).getNextStartedActivity() == null);
	}
}
