/*
 * Lets the user pick a material from the local database. The list shows name and barcode rows for
 * the supplier ident passed as intent extra 'lieferanten_ident', and every edit of the text field
 * reruns the query with the text as the filter. Tapping a row returns that row's 'Ident' column as
 * extra 'selection' with RESULT_OK and finishes. onDestroy releases the list's cursor and closes
 * the database adapter.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

public class SearchActivity extends Activity
{ 
	
    /**
     * Obtained in onCreate before the first query, then closed and set to null in onDestroy;
     * fillSearchResult relies on it being non-null.
     */
    protected SQLiteAdapter mSqlAdapter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setTitle("Suche Material");
        
        setContentView(R.layout.search);
        
        final EditText autoText = (EditText)findViewById(R.id.editText1);
        View btnClear = findViewById(R.id.clear);
        ListView list1 = (ListView)getContext().findViewById(R.id.listView1);

        mSqlAdapter = SQLiteAdapter.getInstance(this);
        
        btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				autoText.setText("");
			}
		});
        
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				Adapter adp = listView.getAdapter();
				
       	        // The adapter item is the cursor positioned on the tapped row, so getString reads
       	        // that row.
       	        Cursor item = (Cursor)adp.getItem(position);
       	        
       	        // Reuses the intent that started this activity, so the result also carries its
       	        // incoming extras.
       	        Intent intent = getIntent();
       	        intent.putExtra("selection", item.getString(item.getColumnIndex("Ident")));
       	        setResult(RESULT_OK, intent);
       	        
       	        finish();
			}
		});
        
        // An empty filter fills the list before anything is typed.
        fillSearchResult("");
        
        autoText.addTextChangedListener(new TextWatcher() {
			
        	@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				String filter = s.toString();
				// Runs after every edit, including the clear button, which sets an empty string.
				fillSearchResult(filter);
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	ListView list1 = (ListView)findViewById(R.id.listView1);
    	// changeCursor(null) closes the list's current cursor before the database adapter itself
    	// is closed.
    	if (list1 != null && list1.getAdapter() instanceof SimpleCursorAdapter)
    		((SimpleCursorAdapter)list1.getAdapter()).changeCursor(null);
    	if (mSqlAdapter != null)
    	{
    		mSqlAdapter.close();
    		mSqlAdapter = null;
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Each call runs a new query and wraps the cursor in a new adapter, which
     * Utils.setCursorAdapter puts on the list.
     */
    protected void fillSearchResult(String filter)
    {
        Cursor c = mSqlAdapter.getMaterialCursor(getIntent().getStringExtra("lieferanten_ident"), filter);
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(getContext(), 
        			android.R.layout.simple_list_item_2, 
        			c,  
        			new String[]{"Name", "Barcode"}, 
        			new int[]{android.R.id.text1, android.R.id.text2});
                        
        ListView list1 = (ListView)getContext().findViewById(R.id.listView1);
        Utils.setCursorAdapter(list1, scAdapter);
        list1.setItemsCanFocus(true);

    }
    
    protected Activity getContext()
    {
      return this;
    }

}
