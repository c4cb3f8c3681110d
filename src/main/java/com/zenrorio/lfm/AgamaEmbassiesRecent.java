/*
 * Supplies search suggestions from a recent-queries provider, adding fetched and default entries.
 * For a non-empty query it builds a URL from a resource template, passes it to
 * StringTransform.transform, parses the reply as a JSON array and turns the strings in the array's
 * second element into rows. For an empty query it builds a locale-dependent list of resource
 * strings instead. Both extra cursors copy the column layout of the cursor from super.query, and
 * all three are returned as one MergeCursor. When TarumaDuringScattered.hasCustomTag() is true,
 * only the stored queries are returned.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import q4.ResourceStrings;
import q4.StringTransform;

public class AgamaEmbassiesRecent extends SearchRecentSuggestionsProvider {
    /**
     * The authority is the fully qualified class name; setupSuggestions in the constructor
     * registers it for this provider.
     */
    public final static String AUTHORITY = AgamaEmbassiesRecent.class.getName();

    public AgamaEmbassiesRecent() {
        // DATABASE_MODE_QUERIES stores only the query text, with no second line, for each saved
        // search.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // In this branch no fetch happens and no default rows are built.
        if (TarumaDuringScattered.hasCustomTag()) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String query = selectionArgs[0];
        // The new cursor takes the column names of the stored-queries cursor so the MergeCursor
        // below sees one schema; a column missing from that schema gets index -1, and its cell
        // stays null.
        MatrixCursor suggestionCursor = new MatrixCursor(superCursor.getColumnNames());
        int formatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int iconIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int textIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int intentQueryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int actionColumnIndex = superCursor.getColumnIndex(ResourceStrings.getString(getContext(), R.string.ADSCAPFC));
        int columnCount = superCursor.getColumnCount();
        List<String> answer = new ArrayList<>();
        // Any exception in this block is swallowed, so rows added before a failure stay in
        // suggestionCursor and the merge still runs.
        try {
            if (query != null && !query.isEmpty()) {
                String url = String.format(ResourceStrings.getString(getContext(), R.string.COSWC), Uri.encode(query));
                String jsonString = StringTransform.transform(url);
                if (jsonString != null && !jsonString.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Only arrays with at least two elements are used, and element 1 must itself
                    // be an array; for example ["ab", ["Abc", "abd"]] yields the rows "abc" and
                    // "abd", lowercased with the default locale.
                    if (jsonArray.length() > 1) {
                        JSONArray suggestionList = jsonArray.getJSONArray(1);
                        for (int i = 0; i < suggestionList.length(); i++) {
                            final String string = suggestionList.getString(i);
                            answer.add(string.toLowerCase(Locale.getDefault()));
                        }
                        // The action column counts down from Integer.MAX_VALUE, so the first
                        // fetched string gets MAX_VALUE, the second MAX_VALUE - 1, and so on.
                        int time = Integer.MAX_VALUE;
                        for (String string : answer) {
                            final Object[] row = new Object[columnCount];
                            if (formatIndex >= 0) row[formatIndex] = 0;
                            if (iconIndex >= 0) row[iconIndex] = android.R.drawable.ic_search_category_default;
                            if (textIndex >= 0) row[textIndex] = string;
                            if (intentQueryIndex >= 0) row[intentQueryIndex] = string;
                            row[actionColumnIndex] = time--;
                            suggestionCursor.addRow(row);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String searchString = selectionArgs[0];
        MatrixCursor defaultSuggestions = new MatrixCursor(superCursor.getColumnNames());
        // Default rows are built only for a null or empty query, which is also the only case in
        // which suggestionCursor stays empty.
        if (searchString == null || searchString.length() == 0) {
            int formatIndex2 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int iconIndex2 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int textIndex2 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int intentQueryIndex2 = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            int actionColumnIndex2 = superCursor.getColumnIndex(ResourceStrings.getString(getContext(), R.string.ADSCAPFC));
            int columnCount2 = superCursor.getColumnCount();
            String country = Locale.getDefault().getCountry();
            // The country code, lowercased in the English locale, is compared with a resource
            // string; a match gives four entries starting with CIHTELF, otherwise three.
            String[] defaultList = country != null && country.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.getString(getContext(), R.string.AHDLA))
                    ? new String[]{
                        ResourceStrings.getString(getContext(), R.string.CIHTELF),
                        ResourceStrings.getString(getContext(), R.string.ADSWUS),
                        ResourceStrings.getString(getContext(), R.string.CSIE),
                        ResourceStrings.getString(getContext(), R.string.ARC)
                    }
                    : new String[]{
                        ResourceStrings.getString(getContext(), R.string.ADSWUS),
                        ResourceStrings.getString(getContext(), R.string.CSIE),
                        ResourceStrings.getString(getContext(), R.string.ARC)
                    };
            for (int i = 0; i < defaultList.length; i++) {
                final Object[] row = new Object[columnCount2];
                if (formatIndex2 >= 0) row[formatIndex2] = 0;
                // Default rows use this fixed icon resource id instead of the system search icon
                // used for fetched rows.
                if (iconIndex2 >= 0) row[iconIndex2] = 2131755008;
                if (textIndex2 >= 0) row[textIndex2] = defaultList[i];
                if (intentQueryIndex2 >= 0) row[intentQueryIndex2] = defaultList[i];
                // Here the action column holds the list position, 0 up to 2 or 3, unlike the
                // descending values given to fetched rows.
                row[actionColumnIndex2] = i;
                defaultSuggestions.addRow(row);
            }
        }
        // Rows come out in this order: defaults, then stored recent queries, then fetched
        // suggestions.
        return new MergeCursor(new Cursor[]{defaultSuggestions, superCursor, suggestionCursor});
    }
}
