/*
 * Supplies search suggestions by merging three cursors: the recent-query history kept by the
 * platform provider, fixed default entries for an empty query, and suggestions fetched over HTTP
 * for a non-empty one. When MainApplication.isLimited() is true, only the history is returned.
 * Default and remote rows copy the history cursor's columns and fill only the standard ones it
 * has, plus an ordering column whose name comes from a string resource.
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

public class EvolvedTiesSpice extends SearchRecentSuggestionsProvider {

    /**
     * The authority is this class's own name; the constructor registers it in queries mode so the
     * base class records recent queries.
     */
    public final static String authority = EvolvedTiesSpice.class.getName();

    public EvolvedTiesSpice() {
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(final Uri url, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        // In limited mode no network request is made and no extra rows are built.
        if (MainApplication.isLimited()) return super.query(url, projection, selection, selectionArgs, sortOrder);

        Cursor cursor = super.query(url, projection, selection, selectionArgs, sortOrder);

        // Assumes selectionArgs has at least one element; the first is the typed text, which may
        // be null or empty.
        String query = selectionArgs[0];

        MatrixCursor matrix = new MatrixCursor(cursor.getColumnNames());
        int iFormat = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int iIcon = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int iText = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int iQuery = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int iLayout = cursor.getColumnIndex(StringResolver.get(this.getContext(), R.string.AkhsanKompasKyaiCapitaOccupation));
        int nColumns = cursor.getColumnCount();
        String[] queries = new String[]{};

        List<String> resultArray = new ArrayList<>();

        if (null != query && !query.isEmpty()) {
            // Any network or parsing failure is ignored, leaving the remote cursor with whatever
            // rows were already added, and the rest of the result is still returned.
            try {
                // The URL substitutes the URI-encoded query into a format string from resources;
                // the response must be a JSON array whose element 1 is an array of strings, so
                // ["abc", ["abc def", "ABC News"]] yields rows "abc def" and "abc news".
                String response = HttpHelper.GetResponse(String.format(StringResolver.get(this.getContext(), R.string.DesRuleJawawut), Uri.encode(query)));
                if (null != response && !response.isEmpty()) {
                    JSONArray results = new JSONArray(response);
                    if (results.length() > 1) {
                        JSONArray items = results.getJSONArray(1);
                        for (int i = 0; i < items.length(); ++i) {
                            String item = items.getString(i).toLowerCase(Locale.getDefault());
                            resultArray.add(item);
                        }
                        queries = resultArray.toArray(new String[resultArray.size()]);
                        // Counts down from Integer.MAX_VALUE, so the first remote suggestion gets
                        // 2147483647 in the ordering column, the second 2147483646, and so on.
                        int cursorIndex = Integer.MAX_VALUE;

                        for (String aQuery : queries) {

                            Object[] row = new Object[nColumns];
                            if (iFormat >= 0)
                                row[iFormat] = 0;
                            if (iIcon >= 0)
                                row[iIcon] = android.R.drawable.ic_search_category_default;
                            if (iText >= 0)
                                row[iText] = aQuery;
                            if (iQuery >= 0)
                                row[iQuery] = aQuery;
                            row[iLayout] = cursorIndex--;
                            matrix.addRow(row);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String query1 = selectionArgs[0];
        MatrixCursor matrix1 = new MatrixCursor(cursor.getColumnNames());

        // Defaults appear only for a null or empty query and remote rows only for a non-empty one,
        // so for any single request at most one of the two built cursors has rows.
        if (query1 == null || query1.length() == 0) {
            iFormat = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            iIcon = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            iText = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            iQuery = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            iLayout = cursor.getColumnIndex(StringResolver.get(this.getContext(), R.string.AkhsanKompasKyaiCapitaOccupation));

            nColumns = cursor.getColumnCount();

            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            // When the default locale's country code, lowercased, equals a resource string, an
            // extra default is put first; otherwise only the other three appear.
            if (country != null && country.toLowerCase(Locale.ENGLISH).equals(StringResolver.get(this.getContext(), R.string.IsolatedIrawanDemographic))) {
                queries = new String[]{
                        StringResolver.get(this.getContext(), R.string.BengkuluMigrantsWallaceInterior),
                        StringResolver.get(this.getContext(), R.string.RainforestsEtymologyeditTraditional),
                        StringResolver.get(this.getContext(), R.string.ReligionAsceticsConsequently),
                        StringResolver.get(this.getContext(), R.string.WellTamilRenderingExplainedFigures)
                };
            } else {
                queries = new String[]{
                        StringResolver.get(this.getContext(), R.string.RainforestsEtymologyeditTraditional),
                        StringResolver.get(this.getContext(), R.string.ReligionAsceticsConsequently),
                        StringResolver.get(this.getContext(), R.string.WellTamilRenderingExplainedFigures)
                };
            }

            for (int i = 0; i < queries.length; i++) {

                Object[] row1 = new Object[nColumns];
                if (iFormat >= 0)
                    row1[iFormat] = 0;
                // Default rows use the app's launcher icon, while remote rows use the platform's
                // default search icon.
                if (iIcon >= 0)
                    row1[iIcon] = R.mipmap.ic_launcher;
                if (iText >= 0)
                    row1[iText] = queries[i];
                if (iQuery >= 0)
                    row1[iQuery] = queries[i];
                // Defaults get ordering values 0, 1, 2 and, with the extra entry, 3, in array
                // order.
                row1[iLayout] = i;
                matrix1.addRow(row1);
            }
        }

        // The merged order is defaults first, then history, then remote suggestions.
        return new MergeCursor(new Cursor[]{matrix1, cursor, matrix});
    }
}
