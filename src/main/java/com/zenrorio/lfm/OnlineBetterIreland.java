/*
 * Provides search suggestions backed by the platform's store of recent queries. When
 * hasValidSignature is true, query returns only that stored history. Otherwise it builds three
 * cursors with the history's column layout. The first holds fixed default entries for an empty
 * query, the second is the history itself, and the third holds suggestions fetched from a remote
 * service. A MergeCursor returns them in that order.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import util.ResourceStrings;
import util.UrlFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class OnlineBetterIreland extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = OnlineBetterIreland.class.getName();

    public OnlineBetterIreland() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
        String selection, String[] selectionArgs, String sortOrder) {
        // With the default sentinel this branch is taken, so only the saved history is returned.
        if (MayUseIntelligenceDynasty.hasValidSignature()) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // The typed text arrives as the first selection argument, so selectionArgs must hold
            // at least one element on this path.
            String query = selectionArgs[0];

            // Suggestions fetched from the remote service
            MatrixCursor remoteCursor = new MatrixCursor(superCursor.getColumnNames());

            int formatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int iconIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int textIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int queryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
            // Indexes are looked up by column name so each row can be filled by position.
            // getColumnIndex returns -1 for an absent column, and the checks below skip those
            // columns.
            int orderIndex = superCursor.getColumnIndex(ResourceStrings.getString(getContext(), 2131952331));
            int count = superCursor.getColumnCount();

            List<String> suggestions = new ArrayList<>();
            if (query != null && !query.isEmpty()) {
                try {
                    // Uri.encode escapes the query before it is put into the format string, so
                    // spaces and symbols cannot break the URL. A failure in fetching or parsing
                    // jumps to the catch and leaves remoteCursor empty.
                    String json = UrlFetcher.fetch(String.format(ResourceStrings.getString(getContext(), 2131952420), Uri.encode(query)));
                    if (!(json == null || json.isEmpty())) {
                        JSONArray array = new JSONArray(json);
                        // The response must be a JSON array whose second element is the list of
                        // suggestions. For example, ["ab", ["ab c", "abd"]] yields two rows. An
                        // array with only one element yields none.
                        if (array.length() > 1) {
                            array = array.getJSONArray(1);
                            for (int i = 0; i < array.length(); i++) {
                                String suggestion = array.getString(i);
                                suggestions.add(suggestion.toLowerCase(Locale.getDefault()));
                            }

                            // Order values count down from Integer.MAX_VALUE, so the first
                            // suggestion gets 2147483647 and the second gets 2147483646, which
                            // keeps the service's order.
                            int w = Integer.MAX_VALUE;
                            for (String suggestion : suggestions) {
                                Object[] values = new Object[count];
                                if (formatIndex >= 0) values[formatIndex] = 0;
                                if (iconIndex >= 0) values[iconIndex] = android.R.drawable.ic_search_category_default;
                                if (textIndex >= 0) values[textIndex] = suggestion;
                                if (queryIndex >= 0) values[queryIndex] = suggestion;
                                values[orderIndex] = w--;

                                remoteCursor.addRow(values);
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }

            query = selectionArgs[0];
            // Default suggestions shown for an empty query
            MatrixCursor cursor = new MatrixCursor(superCursor.getColumnNames());

            // Default entries are added only when the query is null or empty. For any typed text
            // this cursor stays empty.
            if (query == null || query.length() == 0) {
                formatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
                iconIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
                textIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                queryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
                orderIndex = superCursor.getColumnIndex(ResourceStrings.getString(getContext(), 2131952331));
                count = superCursor.getColumnCount();

                String countryCode = Locale.getDefault().getCountry();
                String[] array;
                // The device country is lowercased with the English locale and compared against a
                // resource string. A match puts one extra entry ahead of the three shared ones.
                if (countryCode != null && countryCode.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.getString(getContext(), 2131951969))) {
                    array = new String[]{
                        ResourceStrings.getString(getContext(), 2131951892),
                        ResourceStrings.getString(getContext(), 2131951864),
                        ResourceStrings.getString(getContext(), 2131951753),
                        ResourceStrings.getString(getContext(), 2131952151)
                    };
                } else {
                    array = new String[]{
                        ResourceStrings.getString(getContext(), 2131951864),
                        ResourceStrings.getString(getContext(), 2131951753),
                        ResourceStrings.getString(getContext(), 2131952151)
                    };
                }

                for (int i = 0; i < array.length; i++) {
                    Object[] values = new Object[count];
                    if (formatIndex >= 0) values[formatIndex] = 0;
                    if (iconIndex >= 0) values[iconIndex] = 2131755008;
                    if (textIndex >= 0) values[textIndex] = array[i];
                    if (queryIndex >= 0) values[queryIndex] = array[i];
                    // Defaults take their position as the order value: 0, 1, 2, or 0 to 3 when
                    // four entries are used.
                    values[orderIndex] = i;

                    cursor.addRow(values);
                }
            }

            // The merge order fixes the display order: defaults first, then history, then remote
            // suggestions.
            return new MergeCursor(new Cursor[] { cursor, superCursor, remoteCursor });
        }
    }
}
