/*
 * Activity without a layout of its own that reads one code from a photo. onCreate has the camera
 * app write into a fixed file in the external cache. onActivityResult decodes that file with
 * ZXing, deletes it and returns the text or a cancel, then finishes. The file is deleted before
 * the camera starts and after its result, so an old picture is not read as a new one.
 */
package com.dormetro.eins.zwei.drei.erfasst.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a barcode or QR code: the camera app takes the picture, ZXing decodes the code in it.
 * Result: RESULT_OK with the String extra "Barcode", or RESULT_CANCELED when nothing was read.
 */
public class BarcodeScanner extends Activity {

	/**
	 * Request code that onActivityResult matches; other request codes are ignored there.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;

	/**
	 * Set again in every onCreate, so the path is known again after the activity is recreated.
	 */
	private File mPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPicture = new File(getExternalCacheDir(), "barcode.jpg");
		// Only on first creation; after a recreation the camera app is already running and its
		// result still arrives in onActivityResult.
		if (savedInstanceState == null) {
			mPicture.delete();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPicture));
			try {
				startActivityForResult(camera, ACTION_TAKE_PICTURE);
			} catch (ActivityNotFoundException e) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_TAKE_PICTURE) {
			// A cancelled capture skips decoding and ends as RESULT_CANCELED.
			String code = (resultCode == RESULT_OK) ? decode(mPicture) : null;
			mPicture.delete();
			if (code != null) {
				setResult(RESULT_OK, new Intent().putExtra("Barcode", code));
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}

	private static String decode(File picture) {
		// Null when the file is missing or is no image, which gives a cancel.
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		if (bitmap == null)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel; a 4000 x 3000 picture needs 12,000,000 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The bitmap is freed as soon as its pixels are copied, because only the array is used
		// after this.
		bitmap.recycle();

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new MultiFormatReader().decode(image, hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
