/*
 * Provides the shared base for the capture screens. onCreate sets the layout, hides the keyboard,
 * reads the capture date, opens the SQLiteAdapter and forwards list clicks to onItemSelected.
 * Static tables map each VIEW_TYPE to an activity class and a right name. back_onClick and
 * next_onClick move through an order that filterList rebuilds from the menu entries in
 * SystemSettings. The result code travels with the "result_code" extra on each change of screen
 * and becomes RESULT_OK when a started activity returns OK, so an OK from any step survives the
 * chain of screens.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class UebersichtActivity extends ActionBarActivity
{
    // To prevent double click on buttons.
	protected DblTapChecker mPosButton = new DblTapChecker();
	protected DblTapChecker mNegButton = new DblTapChecker();
	
    /**
     * Result reported to the caller. It starts as canceled, changes only through setActivityResult
     * and is forwarded to the next screen in changeView.
     */
    private int mResultCode = RESULT_CANCELED;
    /**
     * Capture date read from UserSettings in onCreate and shown as the title of the date menu
     * item.
     */
    protected Date mErfassungsdatum = null;

    /**
     * Rejects a tap that comes within 500 ms of the previous call. Every call, valid or not,
     * becomes the new reference. With calls at 1000 ms and 1300 ms, the second fails because 1300
     * is not after 1500; a call at 1900 then passes because it is after 1800.
     */
    protected class DblTapChecker
    {
        /**
         * Starts at construction time, so a tap within 500 ms of creating the checker is rejected
         * too.
         */
        private Calendar lastTap = Calendar.getInstance();
        public boolean isValidTap()
        {
            Calendar currentTime = Calendar.getInstance();
            lastTap.add(Calendar.MILLISECOND, 500);
            boolean valid = currentTime.after(lastTap);
            Log.v("123", "Tap check");
            lastTap = currentTime;
            return valid;
        }
    }

    public enum VIEW_TYPE
    {
        Arbeitszeiten, Leistungen, Wetter, Material, Geraete, Tagelohn, Nachunternehmer, Notizen, Spesen, Abwesenheiten, Fotos, Tagesuebersicht, Kontakte
    }
    
    /**
     * Only eleven of the thirteen VIEW_TYPE values get a class, an order slot and a right name;
     * Tagesuebersicht and Kontakte appear in none of these tables.
     */
    static HashMap<VIEW_TYPE, Class<?>> mViewClassMapper = new HashMap<VIEW_TYPE, Class<?>>();
    static HashMap<VIEW_TYPE, String> mViewRightMapper = new HashMap<VIEW_TYPE, String>();
    /**
     * Working order used by getNextView. filterList clears and refills it from mAllViewsOrder on
     * each call, and being static it is shared by all screens.
     */
    static List<VIEW_TYPE> mViewsOrder = new ArrayList<VIEW_TYPE>();
    static final List<VIEW_TYPE> mAllViewsOrder = new ArrayList<VIEW_TYPE>();
    
    static
    {
    	mViewClassMapper.put(VIEW_TYPE.Arbeitszeiten, ZeitenUebersicht.class);
    	mViewClassMapper.put(VIEW_TYPE.Leistungen, LeistungenUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Wetter, WetterUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Material, MaterialUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Geraete, GeraeteUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Tagelohn, TagelohnUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Nachunternehmer, NachunternehmerUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Notizen, NotizenUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Spesen, SpesenUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Abwesenheiten, AbwesenheitenUebersichtActivity.class);
    	mViewClassMapper.put(VIEW_TYPE.Fotos, BilddokumentationActivity.class);
    	
        mViewsOrder.add(VIEW_TYPE.Arbeitszeiten);
    	mViewsOrder.add(VIEW_TYPE.Leistungen);
    	mViewsOrder.add(VIEW_TYPE.Wetter);
    	mViewsOrder.add(VIEW_TYPE.Material);
    	mViewsOrder.add(VIEW_TYPE.Geraete);
    	mViewsOrder.add(VIEW_TYPE.Tagelohn);
    	mViewsOrder.add(VIEW_TYPE.Nachunternehmer);
    	mViewsOrder.add(VIEW_TYPE.Notizen);
    	mViewsOrder.add(VIEW_TYPE.Spesen);
    	mViewsOrder.add(VIEW_TYPE.Abwesenheiten);
    	mViewsOrder.add(VIEW_TYPE.Fotos);
    	// Copied after all adds, so mAllViewsOrder keeps all eleven entries while mViewsOrder is
    	// later trimmed.
    	mAllViewsOrder.addAll(mViewsOrder);
    	
    	mViewRightMapper.put(VIEW_TYPE.Arbeitszeiten, "Zeiterfassung");
    	mViewRightMapper.put(VIEW_TYPE.Leistungen, "Leistungserfassung");
    	mViewRightMapper.put(VIEW_TYPE.Wetter, "Wetter");
    	mViewRightMapper.put(VIEW_TYPE.Material, "Material");
    	mViewRightMapper.put(VIEW_TYPE.Geraete, "Geraete");
    	mViewRightMapper.put(VIEW_TYPE.Tagelohn, "Tagelohn");
    	mViewRightMapper.put(VIEW_TYPE.Nachunternehmer, "Nachunternehmer");
    	mViewRightMapper.put(VIEW_TYPE.Notizen, "Notizen");
    	mViewRightMapper.put(VIEW_TYPE.Spesen, "Spesen");
    	mViewRightMapper.put(VIEW_TYPE.Abwesenheiten, "Abwesenheiten");
    	mViewRightMapper.put(VIEW_TYPE.Fotos, "Fotos");
    }

    protected abstract VIEW_TYPE getViewType();

    /**
     * It is necessary to always set a title which will then be displayed in the actionBar
     * @return String that will be placed in the actionBar. Must not be null to show the title.
     */
    public abstract String onSetTitle();
    
    /**
     * SQLite Adapter class
     */
    protected SQLiteAdapter mSqlAdapter;


    /**
     * Sets the given layout. The one-argument onCreate calls this with st_uebersicht.
     */
    protected void onCreate(Bundle savedInstanceState, int resourceId)
    {
        super.onCreate(savedInstanceState);
        setContentView(resourceId);

        // Autofocus disablen, damit das Keyboard nicht automatisch geöffnet wird
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mErfassungsdatum = (new UserSettings(this)).getErfassungsdatum( );

        Bundle extra = getIntent().getExtras();
        // A result code passed on by changeView from the previous screen becomes this screen's
        // result, so an earlier OK is not lost.
        if (extra != null && extra.containsKey("result_code"))
            setActivityResult(extra.getInt("result_code"));

        // If this fails, the screen closes. The SD card message is shown only when a data storage
        // path is set and external storage is not mounted.
        try
        {
            mSqlAdapter = SQLiteAdapter.getInstance(this);
        }
        catch (Exception e)
        {
            Log.e("123", "SQLiteAdapter konnte nicht erstellt werden", e);
            if (!TextUtils.isEmpty((new SystemSettings(getContext())).getDataStorage()) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                Toast.makeText(getContext(), "123erfasst:\nSD-Karte wurde entfernt. Bitte legen sie die SD-Karte wieder ein.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Toast.makeText(getContext(), "123erfasst:\nDatenbank konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The list is optional in the layout. When present, clicks go to onItemSelected with the
        // ListView position, which counts header views.
        ListView list = (ListView)findViewById(R.id.list);
        if (list != null)
        {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
                {
                    onItemSelected(view, position, id);
                }
            });
        }
    }

    protected void onItemSelected(View view, int position, long id)
    {

    }

    @Override
    protected void onDestroy()
    {
        // The field stays null when getInstance failed in onCreate, hence the check.
        if (mSqlAdapter != null)
        {
            mSqlAdapter.close();
            mSqlAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.erfassung, menu);
        
        // Two-digit day, month and year separated by dots; the fixed locale keeps the format the
        // same on every device.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy", Locale.US);
        menu.findItem(R.id.datum).setTitle(df.format(mErfassungsdatum));
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue;

        // The up arrow enabled in onStart closes this screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            retValue = true;
        }
        else
        {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        onCreate(savedInstanceState, R.layout.st_uebersicht);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // An empty or null title leaves the action bar title unchanged.
        if (!TextUtils.isEmpty(onSetTitle()))
            getSupportActionBar().setTitle(onSetTitle());

        // Display the home button as up button (Zurückbutton)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected Activity getContext()
    {
        return this;
    }

    public void btn_ok_onClick(View view)
    {

    }

    public void copy_onClick(View view)
    {
        Toast.makeText(this, "Keine Funktion", Toast.LENGTH_SHORT).show();
    }

    public void back_onClick(View button)
    {
        // With no previous view the button is disabled instead of navigating.
        Class<?> prevView = getNextView(getViewType(), -1, this);
        if (prevView != null)
            changeView(prevView);
        else button.setEnabled(false);
    }
    
    public void next_onClick(View button)
    {
        Class<?> nextView = getNextView(getViewType(), 1, this);
        if (nextView != null)
            changeView(nextView);
        else button.setEnabled(false);
    }
    
    /**
     * Opens the target with the current result code and prevent_direct_capture set, then finishes
     * this screen, so the screens replace each other instead of stacking.
     */
    private void changeView(Class<?> nextView)
    {
        Intent intent = new Intent(this, nextView);
        intent.putExtra("result_code", mResultCode);
        intent.putExtra("prevent_direct_capture", true);
        startActivity(intent);
        finish();
    }

    public static Class<?> getNextView(VIEW_TYPE currentView, int counter, Context context)
    {
    	filterList(context);
    	
        // A type missing from the filtered order has index -1, so counter 1 leads to the first
        // entry and counter -1 to null. With the full order, Wetter at index 2 with counter -1
        // gives Leistungen. Fotos at index 10 with counter 1 gives 11, equal to the size, so the
        // result is null.
        int nextIdx = mViewsOrder.indexOf(currentView);
        nextIdx += counter;

        return (nextIdx < mViewsOrder.size() && nextIdx >= 0) ? mViewClassMapper.get(mViewsOrder.get(nextIdx)) : null;
    }
    
    /**
     * Removes views whose right name is missing from the menu entries. It walks backwards so
     * removing by index does not skip an entry. A null entry list leaves the full order. It
     * starts from all views each time, so the current user's rights count, not an earlier user's.
     */
    public static void filterList(Context context)
    {
    	SystemSettings sysSet = new SystemSettings(context);
    	List<String> menus = sysSet.getMenuEntries();
    	mViewsOrder.clear();
    	mViewsOrder.addAll(mAllViewsOrder);
    	
    	if (menus != null)
    	{
	    	// Example: with only Zeiterfassung and Fotos in the menu entries, the order shrinks to
	    	// Arbeitszeiten, Fotos.
	    	for (int i = mViewsOrder.size() - 1; i >= 0; i--)
	    	{
	    		String rightName = mViewRightMapper.get(mViewsOrder.get(i));    		
	    		if (!menus.contains(rightName))
	    			mViewsOrder.remove(i);
	    	}
    	}
    }
    
    public void hideSoftInput()
    {
        // Focus moves to ll_commonview first so no text field keeps it. The keyboard is then
        // hidden through that view's window token and the focus is cleared again. Nothing happens
        // when the layout lacks this view.
        View txtText = findViewById(R.id.ll_commonview);
        if (txtText != null)
        {
            txtText.requestFocus();

            final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(txtText.getWindowToken(), 0);

            txtText.clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from a started activity counts: it becomes this screen's result and marks the
        // user settings as changed. Other codes leave both untouched.
        if (resultCode == RESULT_OK)
        {
            setActivityResult(resultCode);
            UserSettings settings = new UserSettings(getContext());
            settings.edit().setHasChanges(true).save();
        }
    }

    public void setActivityResult(int resultCode)
    {
        // Kept in a field as well as set, because Activity offers no getter for the result code
        // and changeView forwards the stored value.
        mResultCode = resultCode;
        setResult(mResultCode);
    }
}
