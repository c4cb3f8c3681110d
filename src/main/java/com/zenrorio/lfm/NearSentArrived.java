/*
 * Supplies search suggestions by combining the platform's stored recent-query history with extra
 * rows built on the fly. query first gets the stored history cursor. For non-empty typed text it
 * fetches a JSON reply over HTTP and turns its second element's strings into rows. For empty text
 * it builds fixed entries from string resources. All extra rows reuse the history cursor's column
 * layout and are merged around it.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class NearSentArrived extends SearchRecentSuggestionsProvider {
	/**
	 * The authority is the fully qualified class name, so it must match the authority this
	 * provider is registered under; query-only mode means stored rows keep just the query text.
	 */
	public final static String authority = NearSentArrived.class.getName();
    public NearSentArrived() {
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	// When limited, only the stored history is returned, with no network call and no fixed
    	// entries.
    	if (MainApplication.isLimited()) {
    		return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    	
    	Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
    	
    	// Built on the history cursor's column names so each extra row lines up with its columns
    	// when merged.
    	MatrixCursor extracurrs = new MatrixCursor(superCursor.getColumnNames());
    	
    	int col0 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
    	int col1 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int col2 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int col3 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int col4 = superCursor.getColumnIndex(ResourceStrings.get(getContext(), R.string.FossilisedCimanukFalls));
    	int colscount = superCursor.getColumnCount();
    	
    	List<String> suggestions = new ArrayList<String>();
    	// Remote rows get a descending value in the col4 column: the first gets 2147483647, the
    	// second 2147483646, and so on.
    	int inc = Integer.MAX_VALUE;
    	// Rows loaded remotely for the typed query, ordered by a descending counter
    	if (selectionArgs[0] != null && !selectionArgs[0].isEmpty()) {
    		// selectionArgs must hold at least one element, the typed text; any failure in
    		// fetching or parsing is swallowed, rows already added stay, and the merge still goes
    		// ahead.
    		try {
    			// The typed text is URL-encoded and substituted into a format string from
    			// resources to form the request address.
    			String adds = String.format(ResourceStrings.get(getContext(), R.string.WartyJenisPrime), Uri.encode(selectionArgs[0]));
    			adds = HttpHelper.GetResponse(adds);
    			if (adds != null && !adds.isEmpty()) {
    				JSONArray json = new JSONArray(adds);
    				// The reply must be a JSON array whose element at index 1 is an array of
    				// strings; for example ["ab",["Abc","ABD"]] yields rows abc and abd,
    				// lowercased with the default locale, while a one-element reply adds nothing.
    				if (json.length() > 1) {
    					json = json.getJSONArray(1);
    					for (int i = 0; i < json.length(); i++) {
    	    				suggestions.add(json.getString(i).toLowerCase(Locale.getDefault()));
    	    			}
    					
    					for (String suggs : suggestions) {
        	    			Object[] row = new Object[colscount];
        	    			
        	    			// getColumnIndex gives -1 for an absent column, so each optional
        	    			// column is filled only when present; the text also fills the query
        	    			// column, so choosing a row searches for that text.
        	    			if (col0 >= 0) {
        	    				row[col0] = 0;
        	            	}
        	    			
        	    			if (col1 >= 0) {
        	    				row[col1] = android.R.drawable.ic_search_category_default;
        	            	}
        	    			
        	    			if (col2 >= 0) {
        	    				row[col2] = suggs;
        	            	}
        	    			
        	    			if (col3 >= 0) {
        	    				row[col3] = suggs;
        	            	}
        	    			
        	    			row[col4] = inc;
        	    			extracurrs.addRow(row);
        	    			inc--;
        		    	}
    				}
    			}
    		}
    		catch (Exception ex) {}
    	}
    	
    	// Stays empty unless the typed text is null or empty, so the merge always gets a cursor.
    	MatrixCursor extracurrs0 = new MatrixCursor(superCursor.getColumnNames());
    	// Fixed entries shown while the query is still empty
    	if (selectionArgs[0] == null || selectionArgs[0].length() == 0) {
    		int col0_0 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
    		int col1_0 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        	int col2_0 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        	int col3_0 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        	int col4_0 = superCursor.getColumnIndex(ResourceStrings.get(getContext(), R.string.FossilisedCimanukFalls));
        	int colscount_0 = superCursor.getColumnCount();
        	
        	String[] histories;
        	
        	String langP = java.util.Locale.getDefault().getCountry();
        	// The lowercased country code is compared with a resource string; on a match one extra
        	// leading entry is shown, four in all, otherwise three.
        	if (langP != null && langP.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.get(getContext(), R.string.NaturePracticesCorrectly))) {
        		histories = new String[]{
        	    	ResourceStrings.get(getContext(), R.string.DutchsYogyakartaAttributeAdventTaylor),
        	    	ResourceStrings.get(getContext(), R.string.JambiOccupationHominid),
        	    	ResourceStrings.get(getContext(), R.string.CivilizationChainIncreasing),
        	    	ResourceStrings.get(getContext(), R.string.RicklefsMeaningThoughFertileShipping),
        	    };
        	} else {
        		histories = new String[]{
        			ResourceStrings.get(getContext(), R.string.JambiOccupationHominid),
        	    	ResourceStrings.get(getContext(), R.string.CivilizationChainIncreasing),
        			ResourceStrings.get(getContext(), R.string.RicklefsMeaningThoughFertileShipping),
        	    };
        	}
        	
        	// Fixed entries use the launcher icon and take their array index, from 0 upward, as
        	// the col4 value.
        	for (int i = 0; i < histories.length; i++) {
	    		final Object[] row = new Object[colscount_0];
	    		if (col0_0 >= 0) {
	    			row[col0_0] = 0;
	        	}
	    		
	    		if (col1_0 >= 0) {
	    			row[col1_0] = R.mipmap.ic_launcher;
	        	}
	    		
	    		if (col2_0 >= 0) {
	    			row[col2_0] = histories[i];
	        	}
	    		
	    		if (col3_0 >= 0) {
	    			row[col3_0] = histories[i];
	        	}
	    		
	    		row[col4_0] = i;
	    		extracurrs0.addRow(row);
	            
	        }
    	}
    	// MergeCursor reads its cursors in array order, so fixed entries come first, then stored
    	// history, then remote rows.
    	return new MergeCursor(new Cursor[]{extracurrs0, superCursor, extracurrs});
    }
}
