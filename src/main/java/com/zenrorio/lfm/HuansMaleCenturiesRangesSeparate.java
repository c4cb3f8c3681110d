/*
 * Supplies search suggestions by extending the platform's recent-query provider. Unless
 * matchesClassName() on the application class returns true, query merges three cursors in a fixed
 * order. These are built-in default suggestions when the typed text is empty, the stored recent
 * queries from the superclass, and suggestions fetched over HTTP for non-empty text. All three
 * share the superclass cursor's column names. Rows built here fill only the standard columns found
 * in it, plus a rank column whose name comes from a string resource.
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

import util.HttpFetcher;

public class HuansMaleCenturiesRangesSeparate extends SearchRecentSuggestionsProvider {
    /**
     * setupSuggestions receives the fully qualified class name as the authority, so the provider
     * authority declared for it must equal that name.
     */
    public final static String AUTHORITY = HuansMaleCenturiesRangesSeparate.class.getName();

    public HuansMaleCenturiesRangesSeparate() {
        // DATABASE_MODE_QUERIES stores only the query text, giving one-line suggestions.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // When the check returns true, only the stored recent queries are returned, with no
        // defaults and no network fetch.
        if(SitesRubberMinangUnescoMelville.matchesClassName()) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        // selectionArgs must hold at least one element. Element 0 is the text typed so far and may
        // be null or empty.
        String query = selectionArgs[0];

        MatrixCursor extraCursor = new MatrixCursor(superCursor.getColumnNames());
        int suggestFormatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int suggestIcon1Index = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int suggestText1Index = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int suggestQueryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
        int extRankIndex = superCursor.getColumnIndex(util.StringResolver.resolve(getContext(), R.string.FirstlyRafflesSurrenderInitially));
        // Remote rows get descending ranks starting at Integer.MAX_VALUE: the first suggestion
        // gets 2147483647, the second 2147483646, and so on.
        int rank = Integer.MAX_VALUE;

        int colCount = superCursor.getColumnCount();

        List<String> openSourceData = new ArrayList<>();
        
        if (query != null && !query.isEmpty()) {
        	// A failure anywhere in fetching, parsing or building rows is ignored. extraCursor
        	// keeps whatever rows were added before it.
        	try {
        		 // The resource string is a format pattern with one placeholder, which receives
        		 // the URI-encoded query.
        		 String urlRequestQuery = String.format(util.StringResolver.resolve(getContext(), R.string.PudjanggaStoryBeingSekharipuramFamous), Uri.encode(query));
    	         String dataRequestString = HttpFetcher.fetch(urlRequestQuery);
    	         if(dataRequestString != null && !dataRequestString.isEmpty()) {
    	             JSONArray jsonArray = new JSONArray(dataRequestString);
    	             
    	             // The response must be a JSON array whose element at index 1 is an array of
    	             // strings. A shorter array yields no remote rows.
    	             if(jsonArray.length() > 1) {
    	                 JSONArray jsonSuggestions = jsonArray.getJSONArray(1);
    	                 
    	                 for (int i = 0; i < jsonSuggestions.length(); i++) {
    	                     // Each suggestion is lowercased with the device's default locale,
    	                     // then used as both the display text and the intent query.
    	                     String suggestion = jsonSuggestions.getString(i).toLowerCase(Locale.getDefault());
    	                     openSourceData.add(suggestion);
    	                 }
    	                 
    	                 for(String openSourceQuery : openSourceData){
    	                	 Object[] row = new Object[colCount];
    	    			     if(suggestFormatIndex >= 0) row[suggestFormatIndex] = 0; 
    	    			     if(suggestIcon1Index >= 0) row[suggestIcon1Index] = android.R.drawable.ic_search_category_default;
    	    			     if(suggestText1Index >= 0) row[suggestText1Index] = openSourceQuery;
    	    			     if(suggestQueryIndex >= 0) row[suggestQueryIndex] = openSourceQuery;
    	    			     row[extRankIndex] = rank--;
    	    			     extraCursor.addRow(row);
    	                 }
    	             }
    	         }
        	} catch (Exception e) {
        	}
        }

        String userQuery = selectionArgs[0];

        MatrixCursor matrixCursor = new MatrixCursor(superCursor.getColumnNames());

        // Defaults are offered only for null or empty text. Otherwise matrixCursor stays empty.
        if(userQuery == null || userQuery.length() == 0){
            suggestFormatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            suggestIcon1Index = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            suggestText1Index = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            suggestQueryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
            extRankIndex = superCursor.getColumnIndex(util.StringResolver.resolve(getContext(), R.string.FirstlyRafflesSurrenderInitially));

            colCount = superCursor.getColumnCount();

            String localeCountry = Locale.getDefault().getCountry();
            String[] suggestions;
            // The default country code is lowercased with English rules before being compared with
            // a resource string. On a match the list gets one extra leading entry, four instead of
            // three.
            if(localeCountry != null && localeCountry.toLowerCase(Locale.ENGLISH).equals(util.StringResolver.resolve(getContext(), R.string.QuinineAttractedAnthropological))) {
                suggestions = new String[]{
                    util.StringResolver.resolve(getContext(), R.string.PressMaduraWereBuddhistRaya),
                    util.StringResolver.resolve(getContext(), R.string.JawawutCombinedPartPertamaJava),
                    util.StringResolver.resolve(getContext(), R.string.FourPursuedAdministrationeditExisted),
                    util.StringResolver.resolve(getContext(), R.string.CartsWhiteAustralianConstruction),
                };
            } else {
                suggestions = new String[]{
                util.StringResolver.resolve(getContext(), R.string.JawawutCombinedPartPertamaJava),
                util.StringResolver.resolve(getContext(), R.string.FourPursuedAdministrationeditExisted),
                util.StringResolver.resolve(getContext(), R.string.CartsWhiteAustralianConstruction)
                };
            }

            for (int i = 0; i < suggestions.length; i++) {
                Object[] row = new Object[colCount];
                if(suggestFormatIndex >= 0) row[suggestFormatIndex] = 0;
                // Default rows use the launcher icon and ranks 0 upward in list order, while
                // remote rows use the platform search icon.
                if(suggestIcon1Index >= 0) row[suggestIcon1Index] = R.mipmap.ic_launcher;
                if(suggestText1Index >= 0) row[suggestText1Index] = suggestions[i];
                if(suggestQueryIndex >= 0) row[suggestQueryIndex] = suggestions[i];
                row[extRankIndex] = i;
                matrixCursor.addRow(row);
            }
        }

        // MergeCursor concatenates cursors in array order, so defaults come first, then recent
        // queries, then remote suggestions, whatever their rank values.
        return new MergeCursor(new Cursor[]{matrixCursor, superCursor, extraCursor});
    }
}
