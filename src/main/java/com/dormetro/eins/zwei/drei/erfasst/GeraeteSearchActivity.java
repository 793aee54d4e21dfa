/*
 * Shows selectable rows in swipeable pages, one page per type listed in VIEWS, and returns the
 * chosen row ids to the caller as the activity result. The activity keeps the shared selection in
 * mGeraeteIds. PagesAdapter creates a PageFragment for each page, and that fragment loads its rows
 * from SQLiteAdapter into a GeraeteSearchAdapter with check boxes. A tap on a row toggles it in
 * the adapter and reports it to the activity through OnCheckChangedListener, and the activity
 * replaces its selection list. Switching pages rebinds the new page with the current list. The OK
 * button checks that the chosen rows share their input settings before returning them.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.CustomSelectionCursor;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class GeraeteSearchActivity extends ActionBarActivity implements OnCheckChangedListener {

	/**
	 * Intent extra keys; PARAM_SELECTED_GERAETE and PARAM_DEFAULT_VIEW are also used as
	 * saved-state keys and as the keys of the returned result.
	 */
	public static String PARAM_SELECTED_GERAETE = "selected_geraete_ids";
	public static String PARAM_BAUSTELLE = "baustelle_id";
	public static String PARAM_DEFAULT_VIEW = "default_view";
	public static String PARAM_LIMIT_VIEWS = "limit_views";
	public static String PARAM_LIMIT_GERAETE = "limit_geraete_ids";
	
	/**
	 * Page type keys: the strings held in VIEWS, compared with equals to pick each page's query,
	 * title and filter.
	 */
	public static String VIEW_ALLE = "ALLE";
	public static String VIEW_AKTUELL = "AKTUELL";
	public static String VIEW_ERFASST = "ERFASST";
	public static String VIEW_TEAM = "TEAM";
	public static String VIEW_PLANUNG = "PLANUNG";
	
	private PagesAdapter mPagesAdapter;
	private ViewPager mViewPager;

	/**
	 * Shared selection of row ids; onItemChecked and onItemUnchecked replace this object instead
	 * of changing it, so a holder of the old reference sees stale contents until it is handed the
	 * new list.
	 */
	private ArrayList<Long> mGeraeteIds = new ArrayList<Long>();
	private String mBaustelleIdent;
	private SQLiteAdapter mSqlAdapter = null;
	/**
	 * Pager position stored in onSaveInstanceState and put back by onResume when it reattaches the
	 * adapter.
	 */
	private int mSavedPage = 0;
	
	/**
	 * Ordered page types where the array index equals the pager position; it may be replaced from
	 * the intent and is then pruned by checkForVisibleViews before the adapter is built.
	 */
	public String[] VIEWS = { VIEW_PLANUNG, VIEW_ALLE, VIEW_AKTUELL, VIEW_ERFASST, VIEW_TEAM };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSqlAdapter = SQLiteAdapter.getInstance(this);
		
		// If the chosen default is not among the final VIEWS, the loop below finds no match and
		// the pager stays on position 0.
		String defaultView = VIEW_PLANUNG;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if(bundle.containsKey(PARAM_SELECTED_GERAETE)){
				long[] selGeraete = bundle.getLongArray(PARAM_SELECTED_GERAETE);			
				for (int i = 0; i < selGeraete.length; i++) {
					mGeraeteIds.add(selGeraete[i]);
				}
				
			}
			
			if(bundle.containsKey(PARAM_LIMIT_VIEWS)){
				VIEWS = bundle.getStringArray(PARAM_LIMIT_VIEWS);
			}
			
			if(bundle.containsKey(PARAM_DEFAULT_VIEW)){
				defaultView = bundle.getString(PARAM_DEFAULT_VIEW);
			}
			
			if(bundle.containsKey(PARAM_BAUSTELLE)){
				mBaustelleIdent = bundle.getString(PARAM_BAUSTELLE);
			}
		}
		
		// Saved state wins over the intent extras, so the selection made before recreation
		// survives; onSaveInstanceState always writes this array.
		if(savedInstanceState != null)
		{
			mGeraeteIds.clear();
			long[] selGeraete = savedInstanceState.getLongArray(PARAM_SELECTED_GERAETE);
			for (int i = 0; i < selGeraete.length; i++) {
				mGeraeteIds.add(selGeraete[i]);
			}
		}
		
		// Must run after mBaustelleIdent is read, because the planning query uses it, and before
		// PagesAdapter is created, because that adapter sizes its fragment array from
		// VIEWS.length.
		checkForVisibleViews();
		
		// ViewPager and its adapters use support library fragments, so use
		// getSupportFragmentManager.
		mPagesAdapter = new PagesAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagesAdapter);
		// A page that is already built may hold an outdated selection list, so each newly shown
		// page is rebound with the current mGeraeteIds; only the AKTUELL page also gets the list
		// as its filter, so it lists just the selected rows.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pageIdx) {
				PageFragment f = (PageFragment) mPagesAdapter.getFragmentAt(pageIdx);
				if(f != null){
					final String pageType = VIEWS[pageIdx];
					if (GeraeteSearchActivity.VIEW_AKTUELL.equals(pageType)) {
						f.updateList(mGeraeteIds, mGeraeteIds, -1);
					} else if (GeraeteSearchActivity.VIEW_TEAM.equals(pageType)) {
						f.updateList(null, mGeraeteIds, -1);
					} else if (GeraeteSearchActivity.VIEW_ALLE.equals(pageType)) {
						f.updateList(null, mGeraeteIds, -1);
					} else if (GeraeteSearchActivity.VIEW_ERFASST.equals(pageType)) {
						f.updateList(null, mGeraeteIds, -1);
					} else if (GeraeteSearchActivity.VIEW_PLANUNG.equals(pageType)) {
						f.updateList(null, mGeraeteIds, -1);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Example: with VIEWS pruned to {ALLE, AKTUELL} and defaultView PLANUNG, nothing matches
		// and position 0 (ALLE) stays shown.
		if (defaultView != null) {
			for (int i = 0; i < VIEWS.length; i++) {
				if (defaultView.equals(VIEWS[i])) {
					mViewPager.setCurrentItem(i);
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		// The up arrow finishes without calling setResult, so the caller gets whatever result was
		// last set, which is RESULT_CANCELED if none was.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The page is saved by its type rather than its index, and the adapter is removed from the
		// pager; onResume sees the null adapter and reattaches it at mSavedPage.
		outState.putString(PARAM_DEFAULT_VIEW, VIEWS[mViewPager.getCurrentItem()]);
		outState.putLongArray(PARAM_SELECTED_GERAETE, Utils.toArray(mGeraeteIds));
		mSavedPage = mViewPager.getCurrentItem();
		mViewPager.setAdapter(null);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is only null here after onSaveInstanceState removed it.
		if (mViewPager.getAdapter() == null) {
			mViewPager.setAdapter(mPagesAdapter);
			mViewPager.setCurrentItem(mSavedPage);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Finding the page by its type name still works when the rebuilt VIEWS holds a different
		// set of pages; if the name is missing, the page is left as it is.
		String defaultView = savedInstanceState.getString(PARAM_DEFAULT_VIEW);

		for (int i = 0; i < VIEWS.length; i++) {
			if (defaultView.equals(VIEWS[i])) {
				mViewPager.setCurrentItem(i);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases this activity's handle from SQLiteAdapter.getInstance.
		if (mSqlAdapter != null) {
			mSqlAdapter.close();
			mSqlAdapter = null;
		}
	}

	/**
	 * Builds one PageFragment per VIEWS position and remembers the live ones, so the activity can
	 * reach the shown page in onPageSelected and btn_ok_onClick.
	 */
	public class PagesAdapter extends FragmentStatePagerAdapter {
		private PageFragment[] fragments = new PageFragment[VIEWS.length];
		
		public PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Index, site ident and page type go into the arguments; the selection and the filter
			// are set as plain fields referring to the current mGeraeteIds object.
			fragments[position] = new PageFragment();
			Bundle args = new Bundle();
			args.putInt(PageFragment.VIEW_INDEX, position);
			args.putString(PageFragment.VIEW_BAUSTELLE, mBaustelleIdent);
			args.putString(PageFragment.VIEW_NAME, VIEWS[position]);
			fragments[position].setArguments(args);
			
			if(VIEW_TEAM.equals(VIEWS[position])){
				fragments[position].mSelection = mGeraeteIds;
			}else{
				fragments[position].mSelection = mGeraeteIds;
			}
			
			// Only the AKTUELL page is filtered to the selected ids.
			if (VIEW_AKTUELL.equals(VIEWS[position]))
				fragments[position].mFilter = mGeraeteIds;
			
			return fragments[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			fragments[position] = null;
		}
		
		/**
		 * Returns the remembered fragment for a position, or null once destroyItem has cleared it.
		 */
		public Fragment getFragmentAt(int pos){
			return fragments.length >= pos ? fragments[pos] : null;
		}

		@Override
		public int getCount() {
			return VIEWS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			final String pageType = VIEWS[position];
			// Unknown page types get a numbered title, for example position 2 gives "Seite 3".
			return GeraeteSearchActivity.VIEW_PLANUNG.equals(pageType) ? "Planung" : 
					GeraeteSearchActivity.VIEW_AKTUELL.equals(pageType) ? "Aktuell":
					GeraeteSearchActivity.VIEW_TEAM.equals(pageType) ? "Teamgeräte" :
					GeraeteSearchActivity.VIEW_ALLE.equals(pageType) ? "Alle" :
					GeraeteSearchActivity.VIEW_ERFASST.equals(pageType) ? "Erfasst" :
						"Seite " + (position + 1);
		}
	}

	/**
	 * One list page: it queries rows for its page type, shows them with check boxes and reports
	 * taps to the hosting activity.
	 */
	public static class PageFragment extends Fragment {
		public static final String VIEW_INDEX = "view_index";
		public static final String VIEW_NAME = "view_name";
		public static final String VIEW_BAUSTELLE = "view_baustelle";
		
		private String mViewType;
		private String mBaustelleIdent;
		private Context mContext;
		private SQLiteAdapter mSqlAdapter = null;
		private ListView mGeraeteList;
		private View mRootView;
		/**
		 * mSelection holds ids shown as checked; mFilter, when not null, limits the cursor to
		 * those ids.
		 */
		GeraeteSearchAdapter mGeraeteAdapter;
		OnCheckChangedListener mListener;
		List<Long> mSelection;
		private List<Long> mFilter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The application context is kept, not the activity, and it is also passed to the list
			// adapter.
			mContext = getActivity().getApplicationContext();
			mSqlAdapter = SQLiteAdapter.getInstance(mContext);
			
			mViewType = getArguments().getString(VIEW_NAME);
			mBaustelleIdent = getArguments().getString(VIEW_BAUSTELLE);
		}
		
		@Override
		public void onDestroy() {
			// With mContext null, a later RebindData does nothing.
			mContext = null;
			
			if (mSqlAdapter != null) {
				mSqlAdapter.close();
				mSqlAdapter = null;
			}
			
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Only this page type gets a filter text box; every edit re-queries the list with the
			// typed text.
			if (mViewType.equals(PersonalActivity.VIEW_ALLE)) {
				mRootView = inflater.inflate(R.layout.personal_search, container, false);
				final EditText txtFilter = (EditText) mRootView.findViewById(R.id.filterText);
				View btnClear = mRootView.findViewById(R.id.clear);
				mRootView.requestFocus();

				btnClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting empty text fires afterTextChanged, so the list is re-queried
						// without a text filter.
						txtFilter.setText("");
					}
				});
				txtFilter.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence cs, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable arg0) {
						RebindData(arg0.toString());
					}
				});
			} else {

				mRootView = inflater.inflate(R.layout.personal, container, false);
			}
			container.setTag(String.valueOf(getArguments().getInt(VIEW_INDEX)));
			mGeraeteList = (ListView) mRootView.findViewById(R.id.list_personal);
			// The first bind passes no text filter.
			RebindData(null);
			// The adapter toggles the check box first, and its new state then decides which
			// callback runs; afterwards mSelection is taken again from the activity because the
			// callback replaced that list.
			mGeraeteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mGeraeteAdapter.onItemClick(parent, view, position, id);
					if (((CheckBox) view.findViewById(R.id.check)).isChecked())
						mListener.onItemChecked(id, position);
					else
						mListener.onItemUnchecked(id, position);
					mSelection = ((GeraeteSearchActivity) getActivity()).mGeraeteIds;
				}
			});
			return mRootView;
		}

		/**
		 * Closes the previous cursor, picks a query by page type, optionally wraps it in the id
		 * filter, and installs a new adapter preset with mSelection.
		 */
		final void RebindData(String filter) {
			if(mGeraeteAdapter != null){
				Cursor cur = mGeraeteAdapter.getCursor();
				if (cur != null) {
					cur.close();
				}	
			}
			

			if (mContext != null) {
				Cursor cur = null;
				// ERFASST and PLANUNG query by the capture date from UserSettings, PLANUNG also by
				// site; TEAM has no parameter; every other type, including AKTUELL, uses the
				// text-filtered query, where null means no text.
				if (GeraeteSearchActivity.VIEW_ERFASST.equals(mViewType)){
					cur = mSqlAdapter.getGerateAngemeldet(new UserSettings(mContext).getErfassungsdatum());
				}else if (GeraeteSearchActivity.VIEW_PLANUNG.equals(mViewType)) {
					cur = mSqlAdapter.getGeratePlanung(mBaustelleIdent, new UserSettings(mContext).getErfassungsdatum());
				} else if (GeraeteSearchActivity.VIEW_TEAM.equals(mViewType)) {
					cur = mSqlAdapter.getTeamGerate();
				} else{
					cur = mSqlAdapter.getGeraeteCursor(filter);
				}

				// Converted before any wrapping so the preset checks come from the activity-wide
				// selection, not from the filtered rows.
				long[] selGeraete = Utils.toArray(mSelection);
				if (mFilter != null) {
					long[] filterIds = Utils.toArray(mFilter);
					cur = new CustomSelectionCursor(cur, filterIds);
				}

				try {
					// A fresh adapter starts with no checks, so setSelectedGeraete restores them
					// from the list the activity keeps.
					mGeraeteAdapter = new GeraeteSearchAdapter(mContext, cur);
					mGeraeteAdapter.setSelectedGeraete(selGeraete);
					mGeraeteList.setAdapter(mGeraeteAdapter);
				} catch (Exception ex) {
					ex.printStackTrace();
				}


			}
		}

		/**
		 * Stores the new filter and selection; if the view is not built yet, nothing is rebound
		 * and the values take effect when RebindData later runs. On the text-filter page the
		 * current text is kept.
		 */
		public void updateList(List<Long> listFilter, List<Long> selection, long baustelleId) {
			mFilter = listFilter;
			mSelection = selection;

			if (mGeraeteList != null) {
				String filterText = null;
				if (mViewType.equals(PersonalActivity.VIEW_ALLE)) {
					EditText txtFilter = (EditText) mRootView.findViewById(R.id.filterText);
					filterText = txtFilter.getText().toString();
				}

				RebindData(filterText);
			}
		}

		public long[] getSelection() {

			// On the text-filter page the activity-wide selection is returned, including checked
			// rows hidden by the text; on other pages only the checked rows in this page's cursor
			// are returned. Returns null before any adapter exists.
			return mGeraeteAdapter != null ? mViewType.equals(PersonalActivity.VIEW_ALLE) ? Utils.toArray(mSelection) : mGeraeteAdapter.getSelectedGeraete() : null;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			try {
				// The hosting activity is required to act as the check listener; otherwise
				// attaching fails with a ClassCastException.
				mListener = (OnCheckChangedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			
			// Closes the cursor and detaches the adapter; onResume sees the null adapter and
			// rebuilds the list through updateList.
			if (mGeraeteAdapter != null) {
				Cursor cur = mGeraeteAdapter.getCursor();
				if (cur != null) {
					cur.close();
				}					
			}

			
			if (mGeraeteList != null) {
				mGeraeteList.setAdapter(null);
			}
				
			
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mGeraeteList != null && mGeraeteList.getAdapter() == null) {
				updateList(mFilter, mSelection, -1);
			}
		}
	}

	/**
	 * Takes the shown page's selection, checks the stored input settings of each chosen row, then
	 * either shows a warning or returns the ids and the current page type.
	 */
	public void btn_ok_onClick(View view) {

		long[] selGeraete = Utils.toArray(mGeraeteIds);
		
		final String currentView = VIEWS[mViewPager.getCurrentItem()];
		
		final PageFragment fragment = (PageFragment) mPagesAdapter.getFragmentAt(mViewPager.getCurrentItem());
		// This replaces the activity-wide list; on a page without text filter, checked rows
		// outside its cursor are left out.
		selGeraete = fragment.getSelection();
		
		Boolean tagestundenAktiv = null;
		String tagesstundenEingabe = null;
		boolean validParameters = true;
		
		// Several devices can only be recorded together if they share the same input settings
		for (long geraetId : selGeraete) {
			Cursor c = mSqlAdapter.getGeraet(geraetId);
			try{
				// The fresh cursor starts before its first row, so one moveToNext reaches the row
				// for this id.
				c.moveToNext();
				
				final boolean tagestunden = c.getInt(c.getColumnIndex("AbfrageTagesstunden")) == 1;
				final boolean zaehlwerk = c.getInt(c.getColumnIndex("AbfrageZaehlwerk")) == 1;
				final String eingabe = c.getString(c.getColumnIndex("TagesstundenEingabeTyp"));
				
				if (zaehlwerk && selGeraete.length > 1) {
					validParameters = false;
					break;
				}
				
				// The first row sets the reference values; each later row is compared with them.
				if (tagestundenAktiv == null) {
					tagestundenAktiv = tagestunden;
				} else if (tagestundenAktiv != tagestunden) {
					validParameters = false;
					break;
				}
				
				if (tagesstundenEingabe == null) {
					tagesstundenEingabe = eingabe;
				} else if (!tagesstundenEingabe.equalsIgnoreCase(eingabe)) {
					validParameters = false;
					break;
				}
				
			} finally {
				c.close();
			}
		}
		
		if (!validParameters) {
			Toast.makeText(this, "Ausgewählte Geräte müssen einzeln erfasst werden!", Toast.LENGTH_LONG).show();
		} else {
			Intent data = new Intent();
			data.putExtra(PARAM_SELECTED_GERAETE, selGeraete);
			// The page type is returned so the caller can pass it back as PARAM_DEFAULT_VIEW and
			// reopen on the same page.
			data.putExtra(PARAM_DEFAULT_VIEW, currentView);
	
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	public void btn_cancel_onClick(View v) {
		
		setResult(RESULT_CANCELED);
		finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets the canceled result and then falls through to the default key handling.
			setResult(RESULT_CANCELED);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Binds cursor rows to the geraet_item layout and tracks check states in a table keyed by each
	 * row's _id column.
	 */
	public static class GeraeteSearchAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

		private Hashtable<Long, Boolean> checkedGeraete = null;

		private int mRowID = -1;
		private int mColID = -1;
		private int mColName = -1;
		private int mColAltName = -1;
		private int mColHerstellername = -1;
		private int mColIstKfz = -1;
		private int mColKfzKZ = -1;
		
		public GeraeteSearchAdapter(Context context, Cursor c) {
			super(context, c);
			
			// Column indexes are resolved once in the constructor, so every cursor given to this
			// adapter must carry these columns.
			mRowID = c.getColumnIndex(BaseColumns._ID);
			mColID = c.getColumnIndex("ID");
			mColName = c.getColumnIndex("Name");
			mColAltName = c.getColumnIndex("Alternativname");
			mColHerstellername = c.getColumnIndex("Herstellername");
			mColIstKfz = c.getColumnIndex("IstFahrzeug");
			mColKfzKZ = c.getColumnIndex("KfzKennzeichen");
			
			checkedGeraete = new Hashtable<Long, Boolean>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtID = (TextView) view.findViewById(R.id.id);
			TextView txtName = (TextView) view.findViewById(R.id.name);
			TextView txtAltName = (TextView) view.findViewById(R.id.altname);
			TextView txtKfzKZ = (TextView) view.findViewById(R.id.kfzkennzeichen);
			
			final String id =  cursor.getString(mColID);
			final String name =  cursor.getString(mColName);
			String altname = cursor.getString(mColAltName);
			final String hstname = cursor.getString(mColHerstellername);
			final boolean istKfz = cursor.getInt(mColIstKfz) == 1;
			final String kfz = cursor.getString(mColKfzKZ);

			// The maker name is appended in brackets: altname "X" with maker "Y" becomes "X (Y)";
			// an empty altname gives "(Y)".
			if (!TextUtils.isEmpty(hstname)) {
				if (TextUtils.isEmpty(altname)) {
					altname = "(" + hstname + ")";
				} else {
					altname += " (" + hstname + ")";
				}
			}

			txtID.setText("[" + id + "]");
			txtID.setVisibility(TextUtils.isEmpty(id) ? View.GONE
						: View.VISIBLE);

			txtName.setText(name);
			txtName.setVisibility(TextUtils.isEmpty(name) ? View.GONE
					: View.VISIBLE);
			
			txtAltName.setText(altname);
			txtAltName.setVisibility(TextUtils.isEmpty(altname) ? View.GONE
					: View.VISIBLE);
			
			txtKfzKZ.setText(kfz);
			// The plate is only shown when the vehicle flag is 1 and the plate text is not empty.
			txtKfzKZ.setVisibility(TextUtils.isEmpty(kfz) || !istKfz  ? View.GONE : View.VISIBLE);
			
			long itmId = cursor.getLong(mRowID);
			// Rows are reused, so the check box is set on every bind; an id missing from the table
			// shows as unchecked.
			Boolean isChecked = checkedGeraete.get(itmId);
			CheckBox cbGeraet = (CheckBox) view.findViewById(R.id.check);
			cbGeraet.setChecked(isChecked == null ? false : isChecked);
		}

		/**
		 * Walks the whole cursor, so the result holds only checked ids present in this cursor, in
		 * cursor order.
		 */
		public long[] getSelectedGeraete() {
			if (checkedGeraete != null) {
				ArrayList<Long> selectedGeraete = new ArrayList<Long>();

				Cursor cursor = getCursor();
				// Moving to -1 makes the following moveToNext start at the first row whatever
				// position the list left behind.
				cursor.moveToPosition(-1);
				int colId = cursor.getColumnIndex(BaseColumns._ID);
				while (cursor.moveToNext()) {
					long itemId = cursor.getLong(colId);
					if (checkedGeraete.containsKey(itemId)) {
						if (checkedGeraete.get(itemId))
							selectedGeraete.add(itemId);
					}
				}

				long[] selGeraete = new long[selectedGeraete.size()];
				int i = 0;
				for (Long l : selectedGeraete) {
					selGeraete[i] = l;
					i++;
				}

				return selGeraete;
			}
			return null;
		}
		
		/**
		 * Marks ids as checked without clearing existing entries; a null array changes nothing.
		 */
		public void setSelectedGeraete(long[] selGeraete){
			if (checkedGeraete != null && selGeraete != null) {
				for (long geraetId : selGeraete) {
					checkedGeraete.put(geraetId, true);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup group) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.geraet_item, null);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckBox cbCheck = (CheckBox) view.findViewById(R.id.check);
			cbCheck.setChecked(!cbCheck.isChecked());
			// The id is the row's _id column supplied by CursorAdapter. It is the same key that
			// bindView and getSelectedGeraete use.
			checkedGeraete.put(id, cbCheck.isChecked());
		}
	}

	@Override
	public void onItemChecked(long id, int viewIndex) {
		// Going through a set drops duplicates but not list order. The list is replaced rather
		// than changed in place, so other pages keep the old list until updateList hands them the
		// new one; the tapped page takes it at once.
		final HashSet<Long> tmpSet = new HashSet<Long>(mGeraeteIds);
		tmpSet.add(id);
		mGeraeteIds = new ArrayList<Long>(tmpSet);
	}

	/**
	 * Returns the activity itself, used where UserSettings needs a context.
	 */
	private Context getContext(){
		return this;
	}
	
	@Override
	public void onItemUnchecked(long id, int viewIndex) {
		final HashSet<Long> tmpSetPersonal = new HashSet<Long>(mGeraeteIds);
		tmpSetPersonal.remove(id);
		mGeraeteIds = new ArrayList<Long>(tmpSetPersonal);
	}
	
	// Keeps only the views that have data to show
	private void checkForVisibleViews() {
		// Runs each page's query once and keeps the page only if the cursor is not null and has
		// rows; AKTUELL and any unknown type are always kept. Example: no team rows drop TEAM, so
		// the other pages move down one position.
		ArrayList<String> resultViews = new ArrayList<String>();

		for (int i = 0; i < VIEWS.length; i++) {
			final String pageType = VIEWS[i];

			boolean showView = true;

			if (VIEW_TEAM.equals(pageType)) {
				Cursor cur = mSqlAdapter.getTeamGerate();
				showView = cur != null && cur.getCount() != 0;
				if (cur != null) {
					cur.close();
				}
			} else if (VIEW_ALLE.equals(pageType)) {
				Cursor cur = mSqlAdapter.getGeraeteCursor(null);
				showView = cur != null && cur.getCount() != 0;
				if (cur != null) {
					cur.close();
				}
			} else if (VIEW_ERFASST.equals(pageType)) {
				Cursor cur = mSqlAdapter.getGerateAngemeldet(new UserSettings(getContext()).getErfassungsdatum());
				showView = cur != null && cur.getCount() != 0;
				if (cur != null) {
					cur.close();
				}
			} else if (VIEW_PLANUNG.equals(pageType)) {
				Cursor cur = mSqlAdapter.getGeratePlanung(mBaustelleIdent, new UserSettings(getContext()).getErfassungsdatum());
				showView = cur != null && cur.getCount() != 0;
				if (cur != null) {
					cur.close();
				}
			}

			if (showView) {
				resultViews.add(pageType);
			}
		}

		VIEWS = resultViews.toArray(new String[resultViews.size()]);
		
		// If every page was dropped, AKTUELL and ALLE are shown instead.
		if (VIEWS == null || VIEWS.length == 0) {
			VIEWS = new String[] { VIEW_AKTUELL, VIEW_ALLE};
		}
	}
}
