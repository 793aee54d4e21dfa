/*
 * Lets the user check staff across several pages and returns the checked ST_Personal _ids.
 * onCreate reads the extras, restores any saved selection and page, builds the page list with
 * setupPages and attaches a ViewPager whose PageFragments query their rows through getPageCursor.
 * The activity owns the shared selection mPersonalIds: fragments report taps through onItemChecked
 * and onItemUnchecked and mark rows from that list on rebind, and switching pages rebinds the new
 * page so changes made elsewhere show. mViews, mTitles and mTeamIds are parallel lists indexed by
 * page and must be filled before PagesAdapter is created.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.CustomSelectionCursor;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Staff picker: pages with the staff of the Baustelle, the signed-in staff, the current
 * selection, all staff (with a filter) and one page per team. Rows check and uncheck on tap; OK
 * returns the checked ST_Personal _ids.
 */
public class PersonalActivity extends ActionBarActivity implements OnCheckChangedListener {

	/**
	 * In and out: the _ids checked at start, and the _ids checked when OK is pressed.
	 */
	public static final String PARAM_SELECTED_PERSONAL = "selected_personal_ids";
	/**
	 * In: when given, only these _ids are offered, on every page.
	 */
	public static final String PARAM_LIMIT_PERSONAL = "personal_selection_items";
	/**
	 * In: the ST_Baustellen _id for the BAUSTELLE page; -1 when missing.
	 */
	public static final String PARAM_BAUSTELLE = "baustelle_id";
	/**
	 * In: the page types to offer, in order; TEAM expands to one page per team.
	 */
	public static final String PARAM_LIMIT_VIEWS = "limit_views";
	/**
	 * In: the page type shown first; out: the page type open on OK, so a caller can reopen the
	 * picker there.
	 */
	public static final String PARAM_DEFAULT_VIEW = "default_view";

	public static final String VIEW_BAUSTELLE = "BAUSTELLE";
	public static final String VIEW_ERFASST = "ERFASST";
	public static final String VIEW_AKTUELL = "AKTUELL";
	public static final String VIEW_ALLE = "ALLE";
	public static final String VIEW_TEAM = "TEAM";

	/** Page type, title and ST_Teams _id (TEAM pages) of each page, in page order. */
	private List<String> mViews = new ArrayList<String>();
	private List<String> mTitles = new ArrayList<String>();
	private List<Long> mTeamIds = new ArrayList<Long>();

	/**
	 * The checked _ids in check order, without duplicates; the AKTUELL page lists them in this
	 * order.
	 */
	private ArrayList<Long> mPersonalIds = new ArrayList<Long>();
	/** Only these _ids are offered; null offers everyone. */
	private long[] mPersonalLimit = null;
	private long mBaustelleId = -1;
	private boolean mSortByNachname = false;
	private Date mErfassungsdatum;
	private SQLiteAdapter mSqlAdapter;
	private ViewPager mViewPager;
	private PagesAdapter mPagesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSqlAdapter = SQLiteAdapter.getInstance(this);
		UserSettings usrSett = new UserSettings(this);
		mErfassungsdatum = usrSett.getErfassungsdatum();
		String nameConvention = usrSett.getNamensformat();
		// Only these two name formats sort by Nachname; any other format keeps the default order.
		mSortByNachname = nameConvention.equals("{Nachname} {Vorname}") || nameConvention.equals("{Nachname}, {Vorname}");

		String[] views = { VIEW_BAUSTELLE, VIEW_ERFASST, VIEW_AKTUELL, VIEW_ALLE, VIEW_TEAM };
		String defaultView = VIEW_BAUSTELLE;
		long[] selection = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selection = extras.getLongArray(PARAM_SELECTED_PERSONAL);
			mPersonalLimit = extras.getLongArray(PARAM_LIMIT_PERSONAL);
			mBaustelleId = extras.getLong(PARAM_BAUSTELLE, -1);
			if (extras.containsKey(PARAM_LIMIT_VIEWS))
				views = extras.getStringArray(PARAM_LIMIT_VIEWS);
			if (extras.containsKey(PARAM_DEFAULT_VIEW))
				defaultView = extras.getString(PARAM_DEFAULT_VIEW);
		}
		// After a restart the saved selection and page replace those from the intent, so checks
		// made before the restart are kept.
		if (savedInstanceState != null) {
			selection = savedInstanceState.getLongArray(PARAM_SELECTED_PERSONAL);
			defaultView = savedInstanceState.getString(PARAM_DEFAULT_VIEW);
		}
		if (selection != null) {
			for (long id : selection)
				mPersonalIds.add(id);
		}

		// Must run before PagesAdapter is created, because the adapter sizes its page array from
		// mViews.
		setupPages(views);

		mPagesAdapter = new PagesAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagesAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// the selection may have changed on another page
				PageFragment page = mPagesAdapter.mPages[position];
				if (page != null)
					page.rebind();
			}
		});
		// A default page that is not offered, such as a BAUSTELLE page dropped for having no rows,
		// leaves the pager on its first page.
		int page = mViews.indexOf(defaultView);
		if (page >= 0)
			mViewPager.setCurrentItem(page);
	}

	/**
	 * Offers the asked pages; BAUSTELLE and ERFASST only with rows, TEAM as one page per team.
	 */
	private void setupPages(String[] views) {
		for (String view : views) {
			if (VIEW_TEAM.equals(view)) {
				// Each team row becomes its own page, titled with the team's name and keyed by its
				// _id.
				Cursor teams = mSqlAdapter.getTeams(true);
				while (teams.moveToNext())
					addPage(view, teams.getString(teams.getColumnIndex("Name")), teams.getLong(teams.getColumnIndex("_id")));
				teams.close();
			} else if (VIEW_BAUSTELLE.equals(view) || VIEW_ERFASST.equals(view)) {
				// Queried here only to count rows; an empty page is left out and its cursor
				// closed.
				Cursor cur = queryPage(view, -1, null);
				if (cur.getCount() != 0)
					addPage(view, VIEW_BAUSTELLE.equals(view) ? "Baustelle" : "Erfasst", -1);
				cur.close();
			} else if (VIEW_AKTUELL.equals(view)) {
				addPage(view, "Aktuell", -1);
			} else if (VIEW_ALLE.equals(view)) {
				addPage(view, "Alle", -1);
			}
		}
		// When no requested type yields a page, AKTUELL and ALLE are offered so the pager is never
		// empty.
		if (mViews.isEmpty()) {
			addPage(VIEW_AKTUELL, "Aktuell", -1);
			addPage(VIEW_ALLE, "Alle", -1);
		}
	}

	private void addPage(String view, String title, long teamId) {
		mViews.add(view);
		mTitles.add(title);
		mTeamIds.add(teamId);
	}

	/**
	 * The rows of a page, limited to PARAM_LIMIT_PERSONAL when given.
	 */
	Cursor getPageCursor(int page, String filter) {
		// The page index selects type and team id from the parallel lists; only the ALLE query
		// uses the filter, and only the ALLE fragment has a filter field to supply it.
		return queryPage(mViews.get(page), mTeamIds.get(page), filter);
	}

	private Cursor queryPage(String view, long teamId, String filter) {
		Cursor cur;
		if (VIEW_BAUSTELLE.equals(view)) {
			cur = mSqlAdapter.getBaustellenPersonalCursor(mBaustelleId, mSortByNachname, mErfassungsdatum);
		} else if (VIEW_ERFASST.equals(view)) {
			cur = mSqlAdapter.getPersonalAngemeldet(mSortByNachname, mErfassungsdatum);
		} else if (VIEW_TEAM.equals(view)) {
			cur = mSqlAdapter.getTeamPersonal(teamId, mErfassungsdatum);
		} else if (VIEW_AKTUELL.equals(view)) {
			// One query per checked _id, merged in check order.
			Cursor[] selected = new Cursor[mPersonalIds.size()];
			for (int i = 0; i < selected.length; i++)
				selected[i] = mSqlAdapter.getPersonal(mPersonalIds.get(i));
			// nothing selected: an empty query, as MergeCursor takes no empty array
			cur = selected.length > 0 ? new MergeCursor(selected) : mSqlAdapter.getPersonal(-1L);
		} else {
			cur = mSqlAdapter.getPersonal(mSortByNachname, filter, mErfassungsdatum);
		}
		// The limit wraps every page type, the current selection included.
		return mPersonalLimit != null ? new CustomSelectionCursor(cur, mPersonalLimit) : cur;
	}

	@Override
	public void onItemChecked(long id, int position) {
		// The check keeps an _id that is checked again on another page from being added twice.
		if (!mPersonalIds.contains(id))
			mPersonalIds.add(id);
	}

	@Override
	public void onItemUnchecked(long id, int position) {
		// Removes the _id by value, not by index; an _id that is not in the list leaves it
		// unchanged.
		mPersonalIds.remove(Long.valueOf(id));
	}

	public void btn_ok_onClick(View view) {
		Intent data = new Intent();
		data.putExtra(PARAM_SELECTED_PERSONAL, Utils.toArray(mPersonalIds));
		// The open page type is returned so the caller can pass it back as PARAM_DEFAULT_VIEW.
		data.putExtra(PARAM_DEFAULT_VIEW, mViews.get(mViewPager.getCurrentItem()));
		setResult(RESULT_OK, data);
		finish();
	}

	public void btn_cancel_onClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLongArray(PARAM_SELECTED_PERSONAL, Utils.toArray(mPersonalIds));
		outState.putString(PARAM_DEFAULT_VIEW, mViews.get(mViewPager.getCurrentItem()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSqlAdapter != null) {
			mSqlAdapter.close();
			mSqlAdapter = null;
		}
	}

	/**
	 * Keeps the live fragment of each position in mPages so onPageSelected can rebind the page
	 * being shown; the entry is null while that page has no fragment.
	 */
	private class PagesAdapter extends FragmentStatePagerAdapter {
		/**
		 * Sized once from mViews, so the page list must not change after the adapter exists.
		 */
		private PageFragment[] mPages = new PageFragment[mViews.size()];

		PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PageFragment page = new PageFragment();
			Bundle args = new Bundle();
			args.putInt(PageFragment.PAGE, position);
			page.setArguments(args);
			mPages[position] = page;
			return page;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// Also records fragments that the FragmentManager restores from saved state, which do
			// not pass through getItem.
			mPages[position] = (PageFragment) item;
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Cleared so onPageSelected does not rebind a fragment whose page has left the pager.
			mPages[position] = null;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}

	public static class PageFragment extends Fragment {
		static final String PAGE = "page";

		private ListView mList;
		private EditText mFilter;
		private PersonalCursorAdapter mAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final PersonalActivity activity = (PersonalActivity) getActivity();
			// The page index from the arguments selects layout and rows; only the ALLE page gets
			// the filter field.
			int page = getArguments().getInt(PAGE);
			View root;
			if (VIEW_ALLE.equals(activity.mViews.get(page))) {
				root = inflater.inflate(R.layout.personal_search, container, false);
				mFilter = (EditText) root.findViewById(R.id.filterText);
				root.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFilter.setText("");
					}
				});
				mFilter.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Every edit requeries the page with the new text.
						rebind();
					}
				});
			} else {
				root = inflater.inflate(R.layout.personal, container, false);
			}
			mList = (ListView) root.findViewById(R.id.list_personal);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter toggles the row's check box first, and its new state decides
					// whether the id is added to or removed from the selection.
					mAdapter.onItemClick(parent, view, position, id);
					CheckBox check = (CheckBox) view.findViewById(R.id.check_personal);
					if (check.isChecked())
						activity.onItemChecked(id, position);
					else
						activity.onItemUnchecked(id, position);
				}
			});
			rebind();
			return root;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			if (mAdapter != null) {
				// The page closes its own cursor when its view goes, since rebind replaces
				// adapters without closing through the list.
				mAdapter.getCursor().close();
				mAdapter = null;
			}
			mList = null;
		}

		void rebind() {
			PersonalActivity activity = (PersonalActivity) getActivity();
			// Does nothing before onCreateView, after onDestroyView has cleared mList, or while
			// the fragment has no activity.
			if (mList == null || activity == null)
				return;
			String filter = (mFilter != null) ? mFilter.getText().toString() : null;
			// The old cursor is closed before the new query replaces it.
			if (mAdapter != null)
				mAdapter.getCursor().close();
			Cursor cur = activity.getPageCursor(getArguments().getInt(PAGE), filter);
			mAdapter = new PersonalCursorAdapter(activity, cur, false, true, false);
			// Checks come from the activity's current selection, so a page rebuilt after changes
			// on another page shows them.
			mAdapter.setSelectedPersonal(Utils.toArray(activity.mPersonalIds));
			mList.setAdapter(mAdapter);
		}
	}
}
