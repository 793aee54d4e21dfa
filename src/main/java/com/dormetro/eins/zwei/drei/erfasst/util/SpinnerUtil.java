/*
 * Binds database cursors to spinners through SimpleCursorAdapter and selects spinner rows by
 * matching a cursor column against a value. fillSpinnerData is the central path: it remembers the
 * current row's "Ident", closes the cursor of the old plain SimpleCursorAdapter, installs a new
 * adapter that shows "Name", and restores the row through setSpinnerSelection. The Baustelle
 * methods take their cursors from SQLiteAdapter and pass them to fillSpinnerData; the bind
 * variants also hide the spinner and its label when there is at most one row. The listener variant
 * of setSpinnerSelection swaps the spinner's listener for a one-shot wrapper so a callback fires
 * for the programmatic selection.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

public class SpinnerUtil
{
    // Sets the select based on column selectColumn and value selectValue
    public static int setSpinnerSelection(Spinner spinner, String selectColumn, String selectValue)
    {
        // Returns the zero-based position of the first row whose column equals selectValue
        // ignoring case, or -1 when the adapter is null or empty, the column is missing or nothing
        // matches.
        int index = -1;
        int cursorIndex = 0;

        CursorAdapter spAdapter = (CursorAdapter) spinner.getAdapter();

        if(spAdapter != null && spAdapter.getCount() > 0) // Is it filled
        {
            Cursor cur = spAdapter.getCursor();
            int colIndex = cur.getColumnIndex(selectColumn);

            if(colIndex != -1) // Column does exist
            {
                // Rewinding to -1 makes moveToNext start at the first row wherever the adapter
                // left the cursor, so cursorIndex stays equal to the cursor position.
                cur.moveToPosition(-1);

                while (cur.moveToNext()) {
                    String value = cur.getString(colIndex);

                    if (value.equalsIgnoreCase(selectValue))
                    {
                        // The second argument turns off the selection animation.
                        spinner.setSelection(cursorIndex, false);

                        index = cursorIndex;
                        break;
                    }
                    cursorIndex++;
                }
            }
        }
        return index;
    }

    // Sets the select based on column selectColumn and value selectValue
    public static int setSpinnerSelection(Spinner spinner, String selectColumn, String selectValue, AdapterView.OnItemSelectedListener itemSelectedListener)
    {
        // Passes true for callAssignedListener, so a listener already on the spinner also sees the
        // programmatic selection.
        return setSpinnerSelection(spinner, selectColumn, selectValue, true, itemSelectedListener);
    }

    // Sets the select based on column selectColumn and value selectValue
    public static int setSpinnerSelection(final Spinner spinner, String selectColumn, String selectValue, final boolean callAssignedListener, final AdapterView.OnItemSelectedListener itemSelectedListener)
    {
        // Returns the matched position or -1. When a match is found and itemSelectedListener is
        // given, that listener is called exactly once for this selection, either through a
        // temporary wrapper or directly.
        int index = -1;
        int cursorIndex = 0;

        CursorAdapter spAdapter = (CursorAdapter) spinner.getAdapter();

        if(spAdapter.getCount() > 0) // Is it filled
        {
            Cursor cur = spAdapter.getCursor();
            int colIndex = cur.getColumnIndex(selectColumn);

            if(colIndex != -1) // Column does exist
            {
                cur.moveToPosition(-1);

                while (cur.moveToNext()) {
                    String value = cur.getString(colIndex);

                    if (value.equalsIgnoreCase(selectValue))
                    {
                        if (itemSelectedListener != null) {
                            int oldSelectIndex = spinner.getSelectedItemPosition();

                            // Example: current position 0, match at 2 gives the wrapper path;
                            // current position 2, match at 2 gives the direct call, since
                            // reselecting the same position raises no event.
                            if (cursorIndex != oldSelectIndex) {
                                final AdapterView.OnItemSelectedListener oldSelectedListener = spinner.getOnItemSelectedListener();

                                // Cursor Index is different from Selected Index -> will trigger a selection event
                                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Trigger old selection event (real event, if user selects)
                                        if (callAssignedListener == true && oldSelectedListener != null) {
                                            oldSelectedListener.onItemSelected(parent, view, position, id);
                                        }
                                        itemSelectedListener.onItemSelected(parent, view, position, id);

                                        // reset listener
                                        spinner.setOnItemSelectedListener(oldSelectedListener);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> view) {

                                    }
                                });
                            } else {
                                // Cursor Index is the same as selected index -> will not trigger events
                                itemSelectedListener.onItemSelected(spinner, spinner.getSelectedView(), spinner.getSelectedItemPosition(), spinner.getSelectedItemId());
                            }
                        }

                        // Runs after the listener swap so the selection event it causes reaches
                        // the wrapper.
                        spinner.setSelection(cursorIndex);
                        index = cursorIndex;
                        break;
                    }
                    cursorIndex++;
                }
            }
        }
        return index;
    }

    public static void setSpinnerAdapter(Context context, Spinner spinner, Cursor c, String from)
    {
        // Shows column `from` in the platform's single-text spinner row; the cursor must contain
        // that column.
        SimpleCursorAdapter adapter =
            new SimpleCursorAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    c,
                    new String[] {from},
                    new int[] {android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Utils.setCursorAdapter(spinner, adapter);
    }

    public static void setSpinnerAdapter(Context context, Spinner spinner, Cursor c, String from, AdapterView.OnItemSelectedListener listener)
    {
        SimpleCursorAdapter adapter =
                new SimpleCursorAdapter(
                        context,
                        android.R.layout.simple_spinner_item,
                        c,
                        new String[] {from},
                        new int[] {android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setOnItemSelectedListener(listener);
        Utils.setCursorAdapter(spinner, adapter);
    }

    public  static String getSelectedValue(Spinner spinner, String from)
    {
        // The selected item of a cursor adapter is its cursor moved to the selected row, so
        // reading column `from` gives that row's value; null when nothing is selected.
        Cursor c = (Cursor)spinner.getSelectedItem();
        return c == null ? null : c.getString(c.getColumnIndex(from));
    }

    public static void bindBaustellenBauteile(String baustelleIdent, View context, SQLiteAdapter sqlDb)
    {
        // `context` is the container view searched for the spinner and its label.
        Spinner spinnerBauteil = (Spinner)context.findViewById(R.id.spin_bauteil);
        View spinnerBauteilLbl = context.findViewById(R.id.txt_bauteil_lbl);
        Cursor curBauteile = sqlDb.getBauteileCursor(baustelleIdent);

        // With 0 or 1 rows there is nothing to choose, so spinner and label are hidden; e.g. 1 row
        // gives GONE, 2 rows give VISIBLE.
        if(fillSpinnerData(curBauteile, spinnerBauteil) <= 1)
        {
            spinnerBauteil.setVisibility(View.GONE);
            spinnerBauteilLbl.setVisibility(View.GONE);
        }
        else
        {
            spinnerBauteil.setVisibility(View.VISIBLE);
            spinnerBauteilLbl.setVisibility(View.VISIBLE);
        }
    }

    public static void bindBaustellenBaubereiche(String baustelleIdent, View context, SQLiteAdapter sqlDb)
    {
        Spinner spinnerBaubereich = (Spinner)context.findViewById(R.id.spin_baubereich);
        View spinnerBaubereichLbl = context.findViewById(R.id.txt_baubereich_lbl);
        Cursor curBauteile = sqlDb.getBaubereicheCursor(baustelleIdent);

        // Same rule as the Bauteile binding: at most one row hides spinner and label.
        if(fillSpinnerData(curBauteile, spinnerBaubereich) <= 1)
        {
            spinnerBaubereich.setVisibility(View.GONE);
            spinnerBaubereichLbl.setVisibility(View.GONE);
        }
        else
        {
            spinnerBaubereich.setVisibility(View.VISIBLE);
            spinnerBaubereichLbl.setVisibility(View.VISIBLE);
        }
    }

    public static int fillBaustellenBauteile(String baustelleIdent, Spinner spinnerBauteil, SQLiteAdapter sqlDb)
    {
        // Changes no visibility; the returned row count lets the caller decide.
        Cursor curBauteile = sqlDb.getBauteileCursor(baustelleIdent);
        return fillSpinnerData(curBauteile, spinnerBauteil);
    }

    public static int fillBaustellenBaubereiche(String baustelleIdent, Spinner spinnerBaubereich, SQLiteAdapter sqlDb)
    {
        Cursor curBaubereiche = sqlDb.getBaubereicheCursor(baustelleIdent);;

        return fillSpinnerData(curBaubereiche, spinnerBaubereich);
    }

    public static int fillBaustellenTaetigkeiten(String baustelleIdent, Spinner spinnerBauteil, SQLiteAdapter sqlDb) {
        Cursor curTaetigkeiten = sqlDb.getTaetigkeitenCursor(baustelleIdent, false);

        return fillSpinnerData(curTaetigkeiten, spinnerBauteil);
    }

    public static int fillSpinnerData(Cursor curData, Spinner spinnerData)
    {
        // The selected Ident is read before the old cursor is closed below, since a closed cursor
        // can no longer be read.
        Cursor curS = (Cursor)spinnerData.getSelectedItem();
        String selectedId = curS != null ? curS.getString(curS.getColumnIndex("Ident")) : null;

        // Close the cursor of the old adapter
        Adapter oldAdapteLieferant = spinnerData.getAdapter();

        // The exact class test means only a plain SimpleCursorAdapter has its cursor closed; a
        // subclass keeps its cursor open.
        if(oldAdapteLieferant != null && oldAdapteLieferant.getClass() == SimpleCursorAdapter.class)
        {
            Cursor curOld = ((SimpleCursorAdapter)oldAdapteLieferant).getCursor();

            if(curOld != null)
                curOld.close();
        }

        // The new adapter keeps curData and displays its "Name" column; that cursor is closed on
        // the next call for this spinner. curData needs a "Name" column, and an "Ident" column for
        // the selection to be restored.
        SimpleCursorAdapter lieferantenAdapter = new SimpleCursorAdapter(
                spinnerData.getContext(),
                android.R.layout.simple_spinner_item,
                curData,
                new String[]{ "Name" },
                new int[]{android.R.id.text1});

        lieferantenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerData.setAdapter(lieferantenAdapter);

        // If the old Ident is not in the new data, setSpinnerSelection finds no match and the
        // adapter's default position stays.
        if (selectedId != null)
        {
            setSpinnerSelection(spinnerData, "Ident", selectedId);
        }

        // curData must not be null; the count is used by the bind methods for the at-most-one-row
        // rule.
        return curData.getCount();
    }
}
