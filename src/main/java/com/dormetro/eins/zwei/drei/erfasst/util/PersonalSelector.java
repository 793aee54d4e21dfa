/*
 * Binds a TextView to a personnel picker. Tapping the view starts PersonalActivity for a result,
 * passing the allowed ids, the construction site, any view limits, the default view and the
 * current selection. The host activity must forward its onActivityResult calls here so the
 * returned ids come back in. Every selection, whether from an array, a cursor or a database query,
 * goes through setSelection. That method stores the ids, redraws the text with names looked up in
 * the user's name format, and then notifies the listeners. The three id and ident arrays can be
 * saved to a Bundle and restored from it.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.PersonalActivity;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersonalSelector
{
	public String mViewsLimit[];
	public long mCurrentBaustelle;

	/**
	 * Filled by updatePersonalList in the same order as mPersonalSelection, and rebuilt only when
	 * the selection is non-null.
	 */
	private String mSelectedPersonalIdents[] = null;
	private long mPersonalSelection[] = null;
	/**
	 * The ids the picker is limited to; only setPersonalList and restoreStateFromBundle change it.
	 */
	private long mPersonalItems[] = null;
	public String mDefaultView = PersonalActivity.VIEW_BAUSTELLE;
	private boolean mSortByNachname = false;
	private TextView btnPersonal = null;
	private List<PersonalChangedListener> mPersonalChangedListener = null;

	/**
	 * Request code used when starting the picker; onActivityResult ignores results that carry any
	 * other code.
	 */
	private final int mEventId;

	public static interface PersonalChangedListener
	{
		public void personalChnaged( long[] personal_selection);
	}

	public PersonalSelector( Activity context, int eventId)
	{
		this( context, R.id.txt_personal, eventId, null);
	}

	public PersonalSelector( Activity context, int eventId, String views[])
	{
		this( context, R.id.txt_personal, eventId, views);
	}

	/**
	 * The view with resourceId must exist in the activity's current layout, because the click
	 * listener is attached to it at once.
	 */
	public PersonalSelector( Activity context, int resourceId, int eventId, String views[])
	{
		mEventId = eventId;
		mViewsLimit = views;
		btnPersonal = (TextView) context.findViewById( resourceId );
        btnPersonal.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v)
            {
                Intent i = new Intent( v.getContext(), PersonalActivity.class );

				// These fields are read at click time, so later setters and loads take effect
				// without attaching the listener again.
				i.putExtra( PersonalActivity.PARAM_LIMIT_PERSONAL, mPersonalItems);
                i.putExtra( PersonalActivity.PARAM_BAUSTELLE, mCurrentBaustelle);
				if ( mViewsLimit != null && mViewsLimit.length > 0)
                    i.putExtra( PersonalActivity.PARAM_LIMIT_VIEWS, mViewsLimit);

				if ( mDefaultView != null && mDefaultView.length() > 0)
                    i.putExtra( PersonalActivity.PARAM_DEFAULT_VIEW, mDefaultView);

				if ( mPersonalSelection != null && mPersonalSelection.length > 0)
                    i.putExtra( PersonalActivity.PARAM_SELECTED_PERSONAL, mPersonalSelection);

				// The result goes to the activity, which must pass it on to this class's
				// onActivityResult.
				context.startActivityForResult( i, mEventId);
            } // onClick
        } );

        UserSettings usrSett = new UserSettings( context );
		String nameConvention = usrSett.getNamensformat();
		// Only the two surname-first formats sort queries by surname; any other format string
		// leaves sorting off.
		if ( nameConvention.equals( "{Nachname} {Vorname}") || nameConvention.equals( "{Nachname}, {Vorname}"))
		{
			mSortByNachname = true;
		}
		else
		{
			mSortByNachname = false;
		}

	}

	public void setLimitViews (String views[])
	{
		mViewsLimit = views;
	}

	public void setDefaultView( String view)
	{
		mDefaultView = view;
	}

	/**
	 * With select true, the whole list becomes the selection; with false, the selection is cleared
	 * to null, the placeholder is shown and listeners receive null.
	 */
	public void setPersonalList( long personal_ids[], Activity context, boolean select)
	{
		mPersonalItems= personal_ids;

		if ( select)
			setSelection ( personal_ids, context);
		else
			setSelection ( (long[]) null, context);
	}

	public void setPersonalList( Cursor cur, Activity context, boolean select)
	{
		// The array is sized from getCount, and moveToNext copies one _id per row, starting from
		// the cursor's position before the first row.
		long personal_ids[] = new long[ cur.getCount() ];

		int colId = cur.getColumnIndex( "_id");

		int i=0;
		while (cur.moveToNext())
		{
			personal_ids[i] = cur.getLong( colId);
			i++;
		}

		setPersonalList( personal_ids, context, select);
	}

	public void setSelection( Cursor cur, Activity context)
	{
		long personal_ids[] = new long[ cur.getCount() ];

		int colId = cur.getColumnIndex( "_id");

		int i=0;
		while (cur.moveToNext())
		{
			personal_ids[i] = cur.getLong( colId);
			i++;
		}

		setSelection( personal_ids, context);
	}

	/**
	 * The steps run in this order so the text and the ident array are rebuilt before listeners
	 * run; a listener calling getSelectionIdents therefore sees the new idents.
	 */
	public void setSelection( long personal_ids[], Activity context)
	{
		mPersonalSelection = personal_ids;
		updatePersonalList( context );
		callSelectionChangedListener ( personal_ids);
	}

	public long[] getSelection()
	{
		return mPersonalSelection;
	}

	public String[] getSelectionIdents(){ return mSelectedPersonalIdents;}

	/**
	 * A result that is not RESULT_OK leaves the selection unchanged. On RESULT_OK, data and its
	 * extras must be present.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity context)
	{
		if ( requestCode == mEventId)
			{
				if ( resultCode == Activity.RESULT_OK)
				{
					long[] personalIds = data.getExtras().getLongArray( PersonalActivity.PARAM_SELECTED_PERSONAL);
					setSelection( personalIds, context);
					// Saves the view the user last used, so the next launch opens on it.
					mDefaultView = data.getExtras().getString( PersonalActivity.PARAM_DEFAULT_VIEW);
				}

			}
	}

	/**
	 * Listeners receive the same array reference that was stored as the selection.
	 */
	protected void callSelectionChangedListener( long personal_ids[])
	{
		if ( mPersonalChangedListener == null)
			return;

		for ( PersonalChangedListener l : mPersonalChangedListener)
			l.personalChnaged( personal_ids);
	}


    public void loadBaustellenPersonal( long baustellen_id, Activity context, boolean select )
	{
		SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance( context );

		try
		{
			// If the query or setPersonalList throws, the exception is only logged and the list
			// and selection keep their old values; the adapter is closed in every case.
			Cursor curSel = sqlAdapter.getBaustellenPersonalCursor( baustellen_id, mSortByNachname, null );
			setPersonalList( curSel, context, select );
			curSel.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (sqlAdapter != null)
				sqlAdapter.close();
		}
	}

	public void loadWorkingPersonal( Activity context, Date datTime, boolean select )
	{
        SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance( context );

        try
        {
            Cursor curSel = sqlAdapter.getPersonalAngemeldet( mSortByNachname, datTime );
            setPersonalList( curSel, context, select );
            curSel.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (sqlAdapter != null)
                sqlAdapter.close();
        }
	}

	public void selectActivePersonal( long baustelle_id, Activity context )
	{
		SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance( context );

		try
		{
			// If nobody is active on the site, the Erfasser cursor is used instead. Only the
			// selection changes here, not mPersonalItems.
			Cursor curSel = sqlAdapter.getActivePersonal( baustelle_id, false );
			if ( curSel.getCount() == 0)
			{
				curSel.close();
				curSel = sqlAdapter.getBaustellenErfasserCursor( baustelle_id );
			}

			setSelection( curSel, context );
			curSel.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (sqlAdapter != null)
				sqlAdapter.close();
		}
	}

	public void selectErfasserPersonal( long baustelle_id, Activity context )
	{
		SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance( context );

		try
		{
			Cursor curSel = sqlAdapter.getBaustellenErfasserCursor( baustelle_id );
			setSelection( curSel, context );
			curSel.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (sqlAdapter != null)
				sqlAdapter.close();
		}
	}

    /**
     * Leaves the view alone if it was never found.
     */
    public void setEnabled( boolean enable )
    {
        if (btnPersonal != null )
            btnPersonal.setEnabled( enable);
    }

    private void updatePersonalList(Activity context)
	{
		TextView txt_personal = btnPersonal;
		if ( mPersonalSelection == null )
		{
			txt_personal.setText( "<Bitte wählen>" );
		}
		else
		{
            int namesFormat = 0;
            UserSettings usrSett = new UserSettings( context );
            String nameConvention = usrSett.getNamensformat();
            // Formats map as follows: 0 gives "Vorname Nachname", 1 gives "Nachname, Vorname", and
            // 2 gives "Nachname Vorname".
            if ( nameConvention.equals( "{Nachname} {Vorname}" ) )
            {
                //1:{Nachname}, {Vorname}
                //2:{Nachname} {Vorname}
                namesFormat = 2;
            }
            else if ( nameConvention.equals( "{Nachname}, {Vorname}" ) )
            {
                namesFormat = 1;
            }

            final int mNameFormat =namesFormat;
            StringBuilder sb = new StringBuilder();
			// Reallocated on each redraw, so its length always equals the current selection's
			// length.
			mSelectedPersonalIdents = new String[ mPersonalSelection.length];
			SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance( context );
			try
			{
				// Runs one query per selected id and reads only the first row of each result.
				for ( int i = 0; i < mPersonalSelection.length; i++ )
				{
					Cursor c = sqlAdapter.getPersonal( mPersonalSelection[i] );

					c.moveToNext();

					mSelectedPersonalIdents[ i] = c.getString( c.getColumnIndex( "Ident" ) );

					switch ( mNameFormat )
					{
						case 0:
							sb.append( String.format( "%s %s\n",
									c.getString( c.getColumnIndex( "Vorname" ) ),
									c.getString( c.getColumnIndex( "Nachname" ) ) ) );
							break;
						case 1:
							sb.append( String.format( "%s, %s\n",
									c.getString( c.getColumnIndex( "Nachname" ) ),
									c.getString( c.getColumnIndex( "Vorname" ) ) ) );
							break;
						default:
							sb.append( String.format( "%s %s\n",
									c.getString( c.getColumnIndex( "Nachname" ) ),
									c.getString( c.getColumnIndex( "Vorname" ) ) ) );
							break;
					}

					c.close();
				}
			}
			finally
			{
				if ( sqlAdapter != null )
					sqlAdapter.close();
			}


			// Each name ends in a newline, so two people in format 1 give "A, B\nC, D\n", which is
			// cut to "A, B\nC, D". An empty selection array leaves sb empty, and the placeholder
			// is shown.
			if ( sb.length() > 1 )
			{	// remove last '\n'
				sb.setLength( sb.length() - 1 );
			}

			if ( sb.length() > 0 )
				txt_personal.setText( sb.toString() );
			else
				txt_personal.setText( "<Bitte wählen>" );
		}
	}

	/**
	 * The keys must match those read in restoreStateFromBundle; null arrays are stored as null.
	 */
	public Bundle getStateBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putLongArray( "personal_items", mPersonalItems);
		bundle.putLongArray( "personal_selection", mPersonalSelection);
		bundle.putStringArray( "personal_idents", mSelectedPersonalIdents);
		return bundle;
	}

	public void restoreStateFromBundle( Bundle bundle, Activity context)
	{
		mPersonalItems = bundle.getLongArray( "personal_items");
		mPersonalSelection = bundle.getLongArray( "personal_selection");
		mSelectedPersonalIdents = bundle.getStringArray( "personal_idents");
		// Redraws from the database. When the selection is non-null, this also replaces the idents
		// that were just restored.
		updatePersonalList( context);
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice.
	 */
	public void addPersonalChangedListenr( PersonalChangedListener newListener)
	{
		if ( mPersonalChangedListener == null)
			mPersonalChangedListener = new ArrayList<PersonalChangedListener>();

		mPersonalChangedListener.add( newListener);
	}

	public void removePersonalChangedListenr( PersonalChangedListener listener)
	{
		// Removes only the first matching occurrence of the listener.
		if ( mPersonalChangedListener != null)
			mPersonalChangedListener.remove( listener);
	}

}
