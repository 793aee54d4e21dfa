package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import server.ReplacementServer;

import com.eins.zwei.drei.erfasst.R;

@RunWith(RobolectricTestRunner.class)
public class FotosTest {

	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServer();
		TestApp.registerAndSync(server, TestApp.USER, TestApp.PASSWORD);
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
	}

	/**
	 * The device's media provider: the platform has it scan the file an app hands to the camera
	 * (targetSdk below 30) and hand the camera the Uri it returns; this one hands back the file's.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void photoTakenEditedUploadedAndDeleted() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.icon_bilder).performClick();
		ActivityController<BilddokumentationActivity> controller = Robolectric.buildActivity(BilddokumentationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		BilddokumentationActivity fotos = controller.get();
		((Spinner) fotos.findViewById(R.id.spin_bauteil)).setSelection(2, false); // Dach, Fundament, Wände
		fotos.findViewById(R.id.btn_new_photo).performClick();

		// the camera app writes its picture to the file it was given
		ShadowActivity.IntentForResult camera = shadowOf(fotos).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file));
		shadowOf(fotos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		GridView grid = (GridView) fotos.findViewById(R.id.gridView1);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(TestApp.texts(grid).startsWith("Aufgenommen am "));

		// a tap on the photo edits its Bauteil, Baubereich and text
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		BildEditActivity edit = TestApp.next(fotos, BildEditActivity.class);
		assertEquals("Wände", ((Cursor) ((Spinner) edit.findViewById(R.id.spin_bauteil)).getSelectedItem()).getString(0));
		assertFalse(edit.findViewById(R.id.txt_baustelle).isEnabled());
		((Spinner) edit.findViewById(R.id.spin_baubereich)).setSelection(1, false); // Außenanlagen, Erdgeschoss, Obergeschoss
		((EditText) edit.findViewById(R.id.txt_notiz)).setText("Riss in der Wand");
		SpesenTest.ok(edit);
		SpesenTest.back(controller, edit);
		assertEquals("Riss in der Wand\n", TestApp.texts(fotos.findViewById(R.id.gridView1)));

		assertEquals(1, SpesenTest.count("SELECT * FROM EZ_FotoDokumentation WHERE BauteilIdent = 'b7000000-0000-4000-8000-000000000002'"
				+ " AND BaubereichIdent = 'bb000000-0000-4000-8000-000000000001' AND Text = 'Riss in der Wand'"
				+ " AND FilePath = '" + file.getPath() + "' AND BaustelleIdent = '" + TestApp.BAUSTELLE_B1 + "'"));

		SpesenTest.upload();
		List<JSONObject> sent = server.uploads("erfassungsdaten/fotos");
		assertEquals(1, sent.size());
		assertEquals("Riss in der Wand", sent.get(0).getString("Text"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), server.photo(sent.get(0).getString("Ident")));

		// a long tap deletes the photo, file and all, and the deletion goes up too
		grid = (GridView) fotos.findViewById(R.id.gridView1);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(0, ((GridView) fotos.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertFalse(file.exists());
		SpesenTest.upload();
		assertEquals(0, server.uploads("erfassungsdaten/fotos").size());
	}
}
