/*
 * Lets the user take photos for the selected Baustelle with the camera app, shrinks and rotates
 * each shot, fills missing GPS tags from the device's current location, stores a thumbnail through
 * mSqlAdapter and shows the stored photos in a grid. btn_new_photo_onClick picks a target file
 * with getFileDir, remembers its path and the chosen Bauteil and Baubereich in fields, then starts
 * the camera; onActivityResult reads that file back, so those fields are carried through
 * onSaveInstanceState and onRestoreInstanceState. Tapping a tile opens BildEditActivity, a long
 * press deletes after confirmation, and each change reloads the grid through updateGridView.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.GPSLocationHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class BilddokumentationActivity extends CommonActivity {
  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult.
   */
  static private final int ACTION_TAKE_PHOTO=1;
  static private final int ACTION_EDIT_PHOTO=2;

  /**
   * JPEG quality used when the full image is written back over the camera's file.
   */
  static private final int IMAGE_QUALITY = 75;
  /**
   * Target length of the longer side of the stored image, and the bound that triggers subsampling
   * on decode.
   */
  static private final int MAX_IMAGE_SIZE = 1280;
  /**
   * Length of the longer side of the thumbnail stored in the database.
   */
  static private final int THUMBNAIL_SIZE = 128;
  static private final int THUMBNAIL_QUALITY = 80;

  /**
   * Starting value only; onCreate replaces it with getTileSize once the display metrics are known.
   */
  private int TILE_SIZE = 250;

  DisplayMetrics mDisplayMetrics = null;

  /**
   * Path of the file the camera app writes into; read again in onActivityResult, so it is also
   * restored from saved state.
   */
  private String mLastFileName = null;
  /**
   * Bauteil and Baubereich idents captured when the photo was started and stored with the photo
   * afterwards.
   */
  private String mLastBauteil=null;
  private String mLastBaubereich=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState,R.layout.bilddokumentation);

    setupBaustellenHeader(false);



    mDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    TILE_SIZE = getTileSize();

    GridView imgGrid = (GridView)findViewById(R.id.gridView1);

    imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {

        // The adapter item carries the database id that BildEditActivity receives.
        BilderAdapter.BildInfo info = (BilderAdapter.BildInfo)((BilderAdapter)parent.getAdapter()).getItem(position);
        Intent i = new Intent(getContext(), BildEditActivity.class);
        i.putExtra("id", info.id);

        startActivityForResult(i, ACTION_EDIT_PHOTO);


      }
    });

    imgGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          int position, final long id) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Bild löschen");
        dialog.setMessage("Möchten Sie das Bild wirklich löschen?");

        dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface which, int button) {
            // id comes from BilderAdapter.getItemId, the stored photo id; the result flag tells
            // the caller that photos changed.
            mSqlAdapter.deletePhotoEZ(id);
            setActivityResult(RESULT_OK);
            updateGridView();
          }
        });

        dialog.setNegativeButton("Nein", null);

        dialog.create().show();

        return true;

      }
    });

    // Restores the camera target path when the activity is recreated while the camera app is in
    // front.
    if(savedInstanceState != null) {
      mLastFileName = savedInstanceState.getString("filename");
    }

  }

  public void back_onClick(View v)
  {
    // A null class means no further view exists, so the button is disabled instead of navigating.
    Class<?> resultClass=UebersichtActivity.getNextView(UebersichtActivity.VIEW_TYPE.Fotos, -1, this);

    if(resultClass!=null)
    {
      Intent i = new Intent(this, resultClass);
      startActivity(i);
      finish();
    }
    else
    {
      v.setEnabled(false);
    }
  }

  @Override
  public void onBaustelleChanged(long new_id, String new_ident, String new_bez) {
    super.onBaustelleChanged(new_id, new_ident, new_bez);

    // On a Baustelle change the grid is reloaded and both spinners are rebound to that Baustelle
    // before the saved defaults are restored.
    updateGridView();

    SpinnerUtil.bindBaustellenBauteile(new_ident, findViewById(android.R.id.content), mSqlAdapter);
    SpinnerUtil.bindBaustellenBaubereiche(new_ident, findViewById(android.R.id.content), mSqlAdapter);

    LeistungCollector leistung = new LeistungCollector(this);
    leistung.restoreDefaults();

    View spinBauteil=findViewById(R.id.spin_bauteil);
    View spinBaubereich=findViewById(R.id.spin_baubereich);
    View btnPhoto=findViewById(R.id.btn_new_photo);

    // With both spinners hidden the photo button only wraps its content; otherwise it fills the
    // row height.
    if(spinBauteil.getVisibility()==View.GONE && spinBaubereich.getVisibility()==View.GONE)
    {
      btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    else
    {
      btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
    }


  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.erfassung, menu);

    // Shows the capture date as two-digit day, month and year; Locale.US keeps the digits
    // independent of the device locale.
    SimpleDateFormat df=new SimpleDateFormat("dd.MM.yy",Locale.US);

    menu.findItem(R.id.datum).setTitle(df.format(mErfassungsdatum));

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public String onSetTitle() {
    return "Fotos";
  }





  public void btn_new_photo_onClick(View v)
  {

    String baust=getBaustellenIdent();

    // Without a selected Baustelle no file is prepared and the camera is not started.
    if(TextUtils.isEmpty(baust))
    {
      Toast.makeText(this, "Keine Baustelle ausgewählt!", Toast.LENGTH_SHORT).show();
    }
    else
    {

      Intent i=null;
        mLastBauteil=null;
        mLastBaubereich=null;

        LeistungCollector leistung = new LeistungCollector(this);
        // The current selection is saved as default and then read back, so the idents stored with
        // the photo match what was shown.
        leistung.saveAsDefault();

        mLastBauteil=leistung.getBauteilIdent();
        mLastBaubereich=leistung.getBaubereichIdent();

        i=new Intent("android.media.action.IMAGE_CAPTURE");

        File file;
        // getFileDir reports an unmounted SD card as SQLiteException; its message is shown and the
        // capture is abandoned.
        try {
          file = getFileDir();
        } catch (SQLiteException e) {
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
          return;
        }



        mLastFileName = file.toString();

        // a file in the private internal storage reaches the camera app through the FileProvider
        Uri output = file.getParentFile().equals(getFilesDir())
            ? FileProvider.getUriForFile(this, getPackageName() + ".photos", file) : Uri.fromFile(file);
        // Grants the camera app write access, needed when output is a content uri from the
        // FileProvider.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.putExtra(MediaStore.EXTRA_OUTPUT, output);

        startActivityForResult(i, ACTION_TAKE_PHOTO);


    }
  }

  /**
   * Returns a new file named from baustelle and the current time in milliseconds. A mounted
   * external storage always overrides the setting with "SD", so private storage is used only when
   * the setting is null and no card is mounted; with a setting but no card an SQLiteException is
   * thrown. External files go to Android/data/<package>/photos/.
   */
  private File getFileDir()
  {
    int baustelle=123;
    String name=baustelle+"_"+(new Date().getTime())+".jpg";
    File file=null, dir=null;
    String dataStorage = new SystemSettings(this).getDataStorage();

    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      dataStorage="SD";
    }
    if(dataStorage==null) {
      dir = getFilesDir();
      if(!dir.exists()) {
        dir.mkdir();
      }
      file=new File(dir,name);
      try {
        // the file stays private; the camera app gets write access through the FileProvider uri
        FileOutputStream fos=openFileOutput(name, Context.MODE_PRIVATE);
        fos.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    else {
      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        File extdir = Environment.getExternalStorageDirectory();
        File android = new File(extdir, "/Android/data/");
        File currentDir=new File(android, getPackageName());
        dir=new File(currentDir, "/photos/");
        if(!dir.exists()) {
          dir.mkdirs();
        }
        file=new File(dir,name);
      }
      else {
        throw new SQLiteException("SD-Card removed.");
      }
    }


    return file;
  }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any exception in result handling ends in a toast rather than propagating.
    try {
      if(requestCode==ACTION_TAKE_PHOTO)
      {
        if(resultCode==RESULT_OK)
        {
          int rot=0;

          HashMap<String, String> gpsInfo=new HashMap<String, String>();

          SimpleDateFormat dtFormatDate= new SimpleDateFormat("dd.MM.yyyy",Locale.US);
          SimpleDateFormat dtFormatTime= new SimpleDateFormat("HH:mm",Locale.US);

          int resWidth=MAX_IMAGE_SIZE;
          int resHeight=MAX_IMAGE_SIZE;

          BilderAdapter.BildInfo info = new BilderAdapter.BildInfo();

          Date taketime = new Date();

          info.text = "Aufgenommen am "+dtFormatDate.format(taketime) + " um "+dtFormatTime.format(taketime)+ " Uhr.";
          info.baustelleIdent = getBaustellenIdent();
          info.filePath=mLastFileName;

          // Falls back to the path of the returned uri when no target path was remembered.
          if(data!=null && TextUtils.isEmpty(mLastFileName)) mLastFileName=data.getData().getPath();

          File tmpFile = new File(mLastFileName);
          boolean neccessarily_resize=false;

          // An absent or empty file means the camera only returned a small bitmap in the "data"
          // extra, which is used instead below.
          if(tmpFile.exists() && tmpFile.length()>0)
          {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds=true;

            InputStream fis=null;
            try {
              fis = new BufferedInputStream(new FileInputStream(mLastFileName));
              BitmapFactory.decodeStream(fis, null, o);
              if(fis!=null) fis.close();
            } catch (Exception e) {
              e.printStackTrace();
            }

            // power-of-two subsampling so the decoded image stays near MAX_IMAGE_SIZE
            int scale = 1;
            if (o.outHeight > MAX_IMAGE_SIZE || o.outWidth > MAX_IMAGE_SIZE) {
              // Rounds log base 0.5 of MAX_IMAGE_SIZE over the longer side to a power of two, e.g.
              // 4000x3000 gives 1280/4000 = 0.32, log ratio 1.64, rounded 2, so scale 4 and a
              // 1000x750 decode.
              scale = (int)Math.pow(2, (int) Math.round(Math.log(MAX_IMAGE_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
              neccessarily_resize = true;
            }

            o = new BitmapFactory.Options();
            o.inSampleSize=scale;

            fis=null;
            try {
              fis = new BufferedInputStream(new FileInputStream(mLastFileName));
              info.photo = BitmapFactory.decodeStream(fis,null,o);
              if(fis!=null) fis.close();
            } catch (Exception e) {
              e.printStackTrace();
            }

            // Orientation and GPS tags are read now because writing the bitmap back at the
            // compress step replaces the file without its EXIF data.
            ExifInterface exif = new ExifInterface(mLastFileName);
            rot = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            // All four tags are put even when null, so setGeoPosition visits each of them; without
            // a file gpsInfo stays empty and no GPS is written.
            gpsInfo.put(ExifInterface.TAG_GPS_LATITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            gpsInfo.put(ExifInterface.TAG_GPS_LATITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            gpsInfo.put(ExifInterface.TAG_GPS_LONGITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            gpsInfo.put(ExifInterface.TAG_GPS_LONGITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

          }
          else if(data!=null)
          {
            Bitmap photo = (Bitmap)data.getExtras().get("data");

            info.photo = photo;
          }


          float iW=Float.valueOf(info.photo.getWidth());
          float iH=Float.valueOf(info.photo.getHeight());


          float scaleWidth = 1;
          float scaleHeight = 1;
          int newWidth=0;
          int newHeight=0;



          float isRatio=iW/iH;




          try {
            // Longer side goes to 1280 and the other side follows the ratio, which also enlarges a
            // subsampled image: 1000x750 becomes 1280x960 with factor 1.28.
            if((iW>Float.valueOf(resWidth) || iH>Float.valueOf(resHeight)) || neccessarily_resize) {
              newWidth = (int)(iW>iH?Float.valueOf(resWidth):resWidth*isRatio);
              newHeight = (int)(iW>iH?Float.valueOf(resHeight)/isRatio:resHeight);

              // One factor for both axes keeps the aspect ratio.
              scaleWidth = Float.valueOf(Math.max(newWidth, newHeight))/Float.valueOf(Math.max((int)iW, (int)iH));
              scaleHeight = Float.valueOf(Math.max(newWidth, newHeight))/Float.valueOf(Math.max((int)iW, (int)iH));
            }

            if(rot!=0||scaleWidth!=1||scaleHeight!=1) {
              Matrix matrix = new Matrix();
              matrix.postScale(scaleWidth, scaleHeight);
              if(rot!=0) {
                // Rotation follows the scaling; isRatio is recomputed below so a 90 or 270 degree
                // turn also turns the thumbnail.
                matrix.postRotate(rot);
              }


              Bitmap imgScaled = Bitmap.createBitmap(info.photo, 0, 0, info.photo.getWidth(), info.photo.getHeight(), matrix, true);

              info.photo.recycle();
              info.photo = imgScaled;

              isRatio=(float)imgScaled.getWidth()/imgScaled.getHeight();
            }

            // Overwrites the camera's file with the scaled, rotated JPEG.
            FileOutputStream fos=new FileOutputStream(mLastFileName);
            info.photo.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fos);
            fos.close();

            //разберемся с GPS...
            try
            {
              // Writes the saved GPS tags back into the rewritten file, filling gaps from the
              // current location.
              setGeoPosition(gpsInfo, mLastFileName);
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }

          } catch (Exception e) {
            e.printStackTrace();

          }



          info.bauteilIdent=mLastBauteil;
          info.baubereichIdent=mLastBaubereich;

          // Longer side becomes THUMBNAIL_SIZE: a ratio of 1280/960 = 1.33 gives 128x96, a
          // portrait 960x1280 gives 96x128.
          int newTWidth = (int)(isRatio>1?THUMBNAIL_SIZE:THUMBNAIL_SIZE*isRatio);
          int newTHeight = (int)(isRatio>1?THUMBNAIL_SIZE/isRatio:THUMBNAIL_SIZE);

          Bitmap imgThumb = Bitmap.createScaledBitmap(info.photo, newTWidth, newTHeight, true);


          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          imgThumb.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, baos);

          if(imgThumb!=null) imgThumb.recycle();

          // The thumbnail bytes are stored with the photo record under the current capture date.
          mSqlAdapter.addPhotoEZ(info, baos.toByteArray(),mErfassungsdatum);

          baos.close();


          setActivityResult(RESULT_OK);

          // The full bitmap is freed once the file and thumbnail are written.
          if(info.photo!=null) {
            info.photo.recycle();
            info.photo = null;
          }

          updateGridView();

        }
        else
        {
          // When the camera is cancelled or fails, the prepared file is removed.
          File file = new File(mLastFileName);
          if(file.exists())
          {
            file.delete();
          }

        }

      }
      else if(requestCode==ACTION_EDIT_PHOTO) {
        if(resultCode==RESULT_OK) {

          setActivityResult(RESULT_OK);
          updateGridView();
        }
      }
      super.onActivityResult(requestCode, resultCode, data);
    } catch (Exception e) {
      Toast.makeText(this,  e.getMessage()+e.getStackTrace().toString(), Toast.LENGTH_LONG).show();
    }

  }


  /**
   * Writes the four GPS tags collected in gpsInfo into the file, using the current location where
   * the photo had none. Coordinates become EXIF rationals degrees/1, minutes/1, seconds/DIV.
   */
  protected void setGeoPosition(HashMap<String,String> gpsInfo,String filename) throws IOException
  {

    // Seconds are written with five decimal places as numerator over 100000.
    final int DIV=100000;

    String myLatitude=null, myLatitudeRef=null, myLongitude=null,  myLongitudeRef=null;

    // A null fix leaves the current values null, so only the photo's own values are written back.
    Location gpsNow=GPSLocationHelper.getBestLocation(this.getContext(), true);

    if(gpsNow!=null)
    {

      double lat=gpsNow.getLatitude();
      double alat=Math.abs(lat);
      String dms = Location.convert(alat, Location.FORMAT_SECONDS);
      String[] splits = dms.split(":");
      // The fractional part of the seconds is split on either a dot or a comma, the decimal
      // separators convert may produce.
      String[] secnds = (splits[2]).split("[.,]");
      String seconds;
      if(secnds.length<2)
      {
        seconds = splits[2];
        seconds=seconds+"00000";
      }
      else
      {
        seconds = secnds[0];
        // Pads the fraction to five digits: seconds 12.5 give "12" + "5" + "0000" = 1250000, which
        // over 100000 is 12.5.
        seconds+=secnds[1]+("00000".substring(secnds[1].length()));
      }

      myLatitude=splits[0]+"/1,"+splits[1]+"/1,"+seconds+"/"+DIV;

      // Zero or negative latitude counts as south; the sign is carried only by the ref tag.
      myLatitudeRef = "S";

      if(lat>0)
      {
        myLatitudeRef = "N";
      }

      lat=gpsNow.getLongitude();
      alat=Math.abs(lat);
      dms = Location.convert(alat, Location.FORMAT_SECONDS);
      splits = dms.split(":");
      secnds = (splits[2]).split("[.,]");

      if(secnds.length<2)
      {
        seconds = splits[2];
        seconds=seconds+"00000";
      }
      else
      {
        seconds = secnds[0];
        seconds+=secnds[1]+("00000".substring(secnds[1].length()));
      }

      myLongitude=splits[0]+"/1,"+splits[1]+"/1,"+seconds+"/"+DIV;

      // Zero or negative longitude counts as west.
      myLongitudeRef = "W";

      if(lat>0)
      {
        myLongitudeRef = "E";
      }
    }

    // current position only fills GPS tags the photo does not already carry
    ExifInterface exif = new ExifInterface(filename);
    Iterator<String> keys=gpsInfo.keySet().iterator();
    while(keys.hasNext())
    {
      String tag=keys.next();
      if(tag.equals(ExifInterface.TAG_GPS_LATITUDE) && !TextUtils.isEmpty(myLatitude) && TextUtils.isEmpty(gpsInfo.get(tag)))
      {
        exif.setAttribute(tag, myLatitude);
      }
      else if(tag.equals(ExifInterface.TAG_GPS_LATITUDE_REF) && !TextUtils.isEmpty(myLatitudeRef) && TextUtils.isEmpty(gpsInfo.get(tag)))
      {
        exif.setAttribute(tag, myLatitudeRef);
      }
      else if(tag.equals(ExifInterface.TAG_GPS_LONGITUDE) && !TextUtils.isEmpty(myLongitude) && TextUtils.isEmpty(gpsInfo.get(tag)))
      {
        exif.setAttribute(tag, myLongitude);
      }
      else if(tag.equals(ExifInterface.TAG_GPS_LONGITUDE_REF) && !TextUtils.isEmpty(myLongitudeRef) && TextUtils.isEmpty(gpsInfo.get(tag)))
      {
        exif.setAttribute(tag, myLongitudeRef);
      }
      else
      {
        // Tags the current position does not fill are written back with the photo's own value.
        exif.setAttribute(tag, gpsInfo.get(tag));
      }

    }
    exif.saveAttributes();
  }

  private void updateGridView() {
    GridView img = (GridView)findViewById(R.id.gridView1);

    int calcTileSize, tilesPerWidth;

    // Before layout the grid has width 0, so the screen width is used; e.g. 1080 pixels with
    // TILE_SIZE 270 gives 4 columns of 270.
    if(img.getWidth()>0) {
      tilesPerWidth = img.getWidth()/TILE_SIZE;
      calcTileSize = img.getWidth()/tilesPerWidth;
    }
    else {
      tilesPerWidth=mDisplayMetrics.widthPixels/TILE_SIZE;
      calcTileSize=mDisplayMetrics.widthPixels/tilesPerWidth;
    }

    img.setNumColumns(tilesPerWidth);

    img.setAdapter(new BilderAdapter(mSqlAdapter.getPhotoEZ(getBaustellenIdent(),mErfassungsdatum), this, calcTileSize));

  }

  private int getTileSize() {
    // Inches of the shorter screen side, e.g. 1080 pixels at 480 dpi is 2.25 inches, giving two
    // tiles of 540 per short side.
    int pixels = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
    float inches = (float)pixels/mDisplayMetrics.densityDpi;

    if(inches<=2.4) {
      return (pixels/2);
    }
    else if(inches<=3.5) {
      return (pixels/3);
    }
    else if(inches>3.5) {
      return (pixels/4);
    }
    else {
      return 125;
    }


  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saves the spinner state and reads the current selection into the fields so the photo in
    // progress keeps its Bauteil and Baubereich.
    LeistungCollector leistung = new LeistungCollector(this);

    outState.putBundle("leistung", leistung.getStateBundle(false));

    mLastBauteil=leistung.getBauteilIdent();
    mLastBaubereich=leistung.getBaubereichIdent();
    outState.putString("filename", mLastFileName);
    outState.putString("bauteil", mLastBauteil);
    outState.putString("baubereich", mLastBaubereich);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Rebinds grid and spinners for the Baustelle first, so the saved selection can be restored
    // into them.
    invokeBaustelleChanged();

    LeistungCollector leistung = new LeistungCollector(this);


    leistung.restoreStateFromBundle(savedInstanceState.getBundle("leistung"), false);

    mLastFileName = savedInstanceState.getString("filename");

    mLastBauteil=savedInstanceState.getString("bauteil");
    mLastBaubereich=savedInstanceState.getString("baubereich");

  }

  /**
   * Maps the three rotation orientations to degrees for postRotate; any other value, including
   * mirrored ones, gives 0.
   */
  private static int exifToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
    return 0;
  }
}
