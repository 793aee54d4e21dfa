/*
 * Feeds an array of BildInfo to a GridView, each cell a square of the given size showing one
 * entry's bitmap and text. getItemId returns the stored id, which the activity uses for deletion;
 * a null array counts as empty.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;

public class BilderAdapter extends BaseAdapter {

  /**
   * Record of one photo as passed between the activity, this adapter and the database adapter;
   * photo holds a decoded bitmap.
   */
  static public class BildInfo {
    public long id;
    public String baustelleIdent;
    public String ident;
    public String text;
    public String filePath;
    public String bauteilIdent;
    public String baubereichIdent;
    public Bitmap photo;
  }

  private Context mContext=null;
  private BildInfo[] photos = null;
  private int width = 0;

  public BilderAdapter(BildInfo[] photos, Context context, int size) {
    this.photos = photos;
    mContext=context;

    width=size;
  }

  @Override
  public int getCount() {
    return photos==null?0:photos.length;
  }

  @Override
  public Object getItem(int arg0) {
    return photos[arg0];
  }

  @Override
  public long getItemId(int arg0) {
    return photos[arg0].id;
  }

  @Override
  public View getView(int arg0, View reuseView, ViewGroup arg2) {
    View view = reuseView;
    ImageView img;
    TextView text;

    // Only newly inflated views get the square size and scale type; reused views keep them.
    if(view==null) {
      LayoutInflater in = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = in.inflate(R.layout.bild_item, null);

      img=(ImageView)view.findViewById(R.id.imageView1);
      text=(TextView)view.findViewById(R.id.textView1);


      AbsListView.LayoutParams param = new AbsListView.LayoutParams(width, width);
      view.setLayoutParams(param);
      img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    else {
      img=(ImageView)view.findViewById(R.id.imageView1);
      text=(TextView)view.findViewById(R.id.textView1);
    }
    BildInfo info = photos[arg0];

    img.setImageBitmap(info.photo);

    if(info.text!=null && info.text.length()>0) {
      text.setText(info.text);
    }
    else {
      text.setText("");
    }

    return view;
  }
}
