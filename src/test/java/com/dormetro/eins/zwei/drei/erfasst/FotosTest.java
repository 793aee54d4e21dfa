/*
 * Robolectric test of the photo documentation, reached from the main menu. The test itself plays
 * the camera app: it writes a JPEG through the output uri it was given. It then edits the photo's
 * Bauteil, Baubereich and text and checks the stored row and the upload, including the file's
 * bytes. Last it deletes the photo with a long tap and checks that the grid, the file and the
 * server record are all gone.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import com.eins.zwei.drei.erfasst.R;

@RunWith(RobolectricTestRunner.class)
public class FotosTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void photoTakenEditedUploadedAndDeleted() throws Exception {
		// The media scanner is installed before the screen opens.
		TestApp.installMediaScanner();
		ActivityController<BilddokumentationActivity> controller = TestApp.openFromMain(R.id.icon_bilder, BilddokumentationActivity.class);
		BilddokumentationActivity fotos = controller.get();
		((Spinner) fotos.findViewById(R.id.spin_bauteil)).setSelection(2, false); // Dach, Fundament, Wände
		fotos.findViewById(R.id.btn_new_photo).performClick();

		// the camera app writes its picture into the private file through the uri and the write grant it was given
		ShadowActivity.IntentForResult camera = shadowOf(fotos).getNextStartedActivityForResult();
		// The camera intent must pass a content uri with a write grant, because the target file
		// lies in the app's private files.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Writes a 64 x 48 JPEG through the ContentResolver, as a camera app would.
		try (OutputStream out = fotos.getContentResolver().openOutputStream(output)) {
			assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out));
		}
		// The picture is expected in getFilesDir under the uri's last path segment.
		File file = new File(fotos.getFilesDir(), output.getLastPathSegment());
		// The data is null, as camera apps send when EXTRA_OUTPUT was given, so the screen must
		// take the picture from its own file.
		shadowOf(fotos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		GridView grid = (GridView) fotos.findViewById(R.id.gridView1);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(TestApp.texts(grid).startsWith("Aufgenommen am "));

		// a tap on the photo edits its Bauteil, Baubereich and text
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		BildEditActivity edit = TestApp.next(fotos, BildEditActivity.class);
		// The Bauteil chosen before the photo was taken is carried over into the edit screen.
		assertEquals("Wände", ((Cursor) ((Spinner) edit.findViewById(R.id.spin_bauteil)).getSelectedItem()).getString(0));
		// The Baustelle cannot be changed while editing a photo.
		assertFalse(edit.findViewById(R.id.txt_baustelle).isEnabled());
		((Spinner) edit.findViewById(R.id.spin_baubereich)).setSelection(1, false); // Außenanlagen, Erdgeschoss, Obergeschoss
		((EditText) edit.findViewById(R.id.txt_notiz)).setText("Riss in der Wand");
		TestApp.ok(edit);
		TestApp.returnTo(controller, edit);
		assertEquals("Riss in der Wand\n", TestApp.texts(fotos.findViewById(R.id.gridView1)));

		// Exactly one row must hold the idents of the chosen Bauteil and Baubereich, the text, the
		// file path and the current Baustelle.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_FotoDokumentation WHERE BauteilIdent = 'b7000000-0000-4000-8000-000000000002'"
				+ " AND BaubereichIdent = 'bb000000-0000-4000-8000-000000000001' AND Text = 'Riss in der Wand'"
				+ " AND FilePath = '" + file.getPath() + "' AND BaustelleIdent = '" + TestApp.BAUSTELLE_B1 + "'"));

		List<JSONObject> sent = server.uploadAndList("erfassungsdaten/fotos");
		assertEquals(1, sent.size());
		assertEquals("Riss in der Wand", sent.get(0).getString("Text"));
		// The server must receive exactly the file's bytes, stored under the record's Ident.
		assertArrayEquals(Files.readAllBytes(file.toPath()), server.photo(sent.get(0).getString("Ident")));

		// a long tap deletes the photo, file and all, and the deletion goes up too
		grid = (GridView) fotos.findViewById(R.id.gridView1);
		// The listener is called directly, which stands in for a long press on the first photo.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(0, ((GridView) fotos.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertFalse(file.exists());
		// After the deletion, the next upload lists no photos, so the removal reached the server
		// too.
		assertEquals(0, server.uploadAndList("erfassungsdaten/fotos").size());
	}
}
