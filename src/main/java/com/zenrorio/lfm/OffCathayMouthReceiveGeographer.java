/*
 * Supplies search suggestions by merging three cursors: fixed default entries when the query text
 * is empty, the recent queries stored by SearchRecentSuggestionsProvider, and suggestions fetched
 * over HTTP for the typed text. The constructor registers the class name as the authority in
 * query-saving mode. When MainApplication.isLimited() is true, only the stored recent queries are
 * returned. The rows built here copy the column layout of the stored-query cursor, so MergeCursor
 * sees one column set.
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
import java.util.Locale;

import org.json.JSONArray;

public class OffCathayMouthReceiveGeographer extends SearchRecentSuggestionsProvider {
    /**
     * The fully qualified class name is the authority, so code that saves recent queries must use
     * the same string.
     */
    public static final String AUTHORITY = OffCathayMouthReceiveGeographer.class.getName();

    public OffCathayMouthReceiveGeographer() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (MainApplication.isLimited()) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        Cursor cursor_orig = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // The first selection argument is the typed text; null or empty text skips the fetch and
        // instead enables the default entries below.
        String extra = selectionArgs[0];
        MatrixCursor extraCursor = new MatrixCursor(cursor_orig.getColumnNames());
        // various columns
        final int FORMAT_ID = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        final int ICON1_ID = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        final int TEXT1_ID = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        final int QUERY_ID = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        final int ID_ID = cursor_orig.getColumnIndex(StringResolver.get(getContext(), 2131952027));
        int col = cursor_orig.getColumnCount();

        // Fetched rows take ids counting down from here, so three suggestions get
        // Integer.MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2, far from the 0-based ids of the default
        // entries.
        int id = Integer.MAX_VALUE;
        ArrayList<String> list = new ArrayList<>();

        // Any exception from the request or the JSON parsing is swallowed, keeping the rows added
        // so far and still returning the stored queries.
        try {
            if (extra != null && !extra.isEmpty()) {

                // extra suggestions for the typed text
                String response = HttpHelper.GetResponse(String.format(StringResolver.get(getContext(), 2131951785), Uri.encode(extra)));

                if (response != null && !response.isEmpty()) {
                    JSONArray ja = new JSONArray(response);
                    // Expects a JSON array whose second element is an array of strings; a response
                    // with fewer than two elements adds no rows.
                    if (ja.length() > 1) {
                        JSONArray fetchArray = ja.getJSONArray(1);
                        for (int i = 0; i < fetchArray.length(); i++) {
                            list.add(fetchArray.getString(i).toLowerCase(Locale.getDefault()));
                        }

                        for (String s1 : list) {
                            Object[] row = new Object[col];
                            // getColumnIndex returns -1 for a missing column, so each optional
                            // column is filled only when the stored-query cursor has it.
                            if (FORMAT_ID >= 0) {
                                row[FORMAT_ID] = 0;
                            }
                            if (ICON1_ID >= 0) {
                                row[ICON1_ID] = android.R.drawable.ic_search_category_default;
                            }
                            if (TEXT1_ID >= 0) {
                                row[TEXT1_ID] = s1;
                            }
                            if (QUERY_ID >= 0) {
                                row[QUERY_ID] = s1;
                            }
                            row[ID_ID] = id--; 
                            extraCursor.addRow(row);

                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // default entries for an empty query

        String extraSur = selectionArgs[0];
        MatrixCursor extraCursorSur = new MatrixCursor(cursor_orig.getColumnNames());
        // With non-empty text this cursor stays empty and adds no rows to the merge.
        if (extraSur == null || extraSur.length() == 0) {
            final int FORMAT_ID_SUR = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            final int ICON1_ID_SUR = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            final int TEXT1_ID_SUR = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            final int QUERY_ID_SUR = cursor_orig.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            final int ID_ID_SUR = cursor_orig.getColumnIndex(StringResolver.get(getContext(), 2131952027));
            int COL_COUNT = cursor_orig.getColumnCount();

            String country = Locale.getDefault().getCountry();
            final String[] entries;
            // The country is lowercased in the English locale before comparison; a match puts one
            // extra entry in front, giving four defaults instead of three.
            if (country != null && country.toLowerCase(Locale.ENGLISH).equals(StringResolver.get(getContext(), 2131952301))) {
                entries = new String[]{StringResolver.get(getContext(), 2131951788), StringResolver.get(getContext(), 2131952502),
                                        StringResolver.get(getContext(), 2131952121), StringResolver.get(getContext(), 2131951854)
                                };
            } else {
                entries = new String[]{StringResolver.get(getContext(), 2131952502), StringResolver.get(getContext(), 2131952121),
                                        StringResolver.get(getContext(), 2131951854)
                                };
            }

            for (int i = 0; i < entries.length; i++) {
                Object[] row = new Object[COL_COUNT];

                if (FORMAT_ID_SUR >= 0) {
                    row[FORMAT_ID_SUR] = 0;
                }
                if (ICON1_ID_SUR >= 0) {
                    row[ICON1_ID_SUR] = 2131755008;
                }
                if (TEXT1_ID_SUR >= 0) {
                    row[TEXT1_ID_SUR] = entries[i];
                }
                if (QUERY_ID_SUR >= 0) {
                    row[QUERY_ID_SUR] = entries[i];
                }
                // Default entries get ids 0, 1, 2 (and 3 when four are shown).
                row[ID_ID_SUR] = i;
                extraCursorSur.addRow(row);
            }
        }

        // Rows come back in this order: defaults first, then stored queries, then fetched
        // suggestions.
        return new MergeCursor(new Cursor[]{extraCursorSur, cursor_orig, extraCursor});
    }
}
