/*
 * Builds search suggestions as one MergeCursor: default entries for an empty query come first,
 * then the stored recent queries, then suggestions fetched over HTTP for a non-empty query. When
 * MainApplication.isLimited() is true, only the stored history is returned. Both added cursors
 * copy the superclass cursor's column names so the merge lines up column for column. Any network
 * or JSON failure is swallowed and leaves the remote cursor empty, so history and defaults still
 * appear.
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

/**
 * A {@link SearchRecentSuggestionsProvider SearchRecentSuggestionsProvider} subclass that supplies
 * the authority for search suggestions data.
 * <p>
 * As the user selects items, the framework will store the selections in this provider. When
 * building future suggestion lists, the framework will query this provider for details.
 * <p>
 * The returned cursor merges default entries (for an empty query), the stored recent queries
 * and suggestions fetched over the network.
 */
public class MarajoYabadiouShi extends SearchRecentSuggestionsProvider {
    /**
     * The authority is the fully qualified class name, and it must match the provider's authority
     * declared in the manifest for SearchRecentSuggestions to reach it.
     */
    public static final String AUTHORITY = MarajoYabadiouShi.class.getName();

    public MarajoYabadiouShi() {
        // DATABASE_MODE_QUERIES stores only the query text, with no second description line.
        this.setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MainApplication.isLimited()) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // The framework passes the typed query as the first selection argument, so selectionArgs
        // must hold at least one element.
        String searchQuery = selectionArgs[0];
        MatrixCursor tmdbCursor = new MatrixCursor(superCursor.getColumnNames());
        final int iconFormat = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        final int iconIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        final int mainIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        final int queryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // Unlike the other indices, this one is written without a range check below, so the column
        // must exist in the superclass cursor.
        final int orderIndex = superCursor.getColumnIndex(ResourceStrings.get(this.getContext(), 2131951755));
        int size = superCursor.getColumnCount();
        List<String> start_strings = new ArrayList<>();
        try {
            if ((searchQuery != null) && (!searchQuery.isEmpty())) {
                // The query is URL-encoded before it is substituted into the resource URL
                // template.
                String encodedQuery = Uri.encode(searchQuery);
                String urlMutation = String.format(ResourceStrings.get(this.getContext(), 2131951794), encodedQuery);
                String response = HttpHelper.GetResponse(urlMutation);
                if ((response != null) && (!response.isEmpty())) {
                    JSONArray mainJSONArray = new JSONArray(response);
                    // Element 1 of the response must be an array of strings. For example,
                    // ["mat",["matrix","matilda"]] adds two rows, and a one-element array adds
                    // none.
                    if (mainJSONArray.length() > 1) {
                        JSONArray suggestions = mainJSONArray.getJSONArray(1);
                        for (int i = 0; i < suggestions.length(); i++) {
                            // Suggestions are lowercased with the default locale before they
                            // become rows.
                            start_strings.add(suggestions.getString(i).toLowerCase(Locale.getDefault()));
                        }

                        // Order values count down from Integer.MAX_VALUE, so the first suggestion
                        // gets 2147483647 and the second 2147483646, keeping the response order as
                        // a descending key.
                        int start_redundancy_detect_begin_chars_length = Integer.MAX_VALUE;
                        for (String suggestion : start_strings) {
                            Object[] row = new Object[size];
                            // A column index of -1 means the superclass cursor lacks that column,
                            // and the cell is left null.
                            if (iconFormat >= 0) {
                                row[iconFormat] = 0;
                            }
                            if (iconIndex >= 0) {
                                row[iconIndex] = android.R.drawable.ic_search_category_default;
                            }
                            if (mainIndex >= 0) {
                                row[mainIndex] = suggestion;
                            }
                            if (queryIndex >= 0) {
                                row[queryIndex] = suggestion;
                            }
                            row[orderIndex] = start_redundancy_detect_begin_chars_length--;
                            tmdbCursor.addRow(row);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String suggestionText = selectionArgs[0];
        MatrixCursor searchHistoryCursor = new MatrixCursor(superCursor.getColumnNames());
        // Default entries appear only when the query is null or empty, so the remote and default
        // cursors never both hold rows.
        if ((suggestionText == null) || (suggestionText.length() == 0)) {
            final int iconFormatIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            final int mainIconIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            final int mainTextIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            final int mainQueryIndex = superCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            final int sortOrderIndex = superCursor.getColumnIndex(ResourceStrings.get(this.getContext(), 2131951755));
            int columnCount = superCursor.getColumnCount();
            String country = Locale.getDefault().getCountry();
            String[] items;
            // The country is lowercased in the English locale so the comparison does not depend on
            // the device locale. A match adds one extra leading entry, giving four items instead
            // of three.
            if ((country != null) && (country.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.get(this.getContext(), 2131952458)))) {
                items = new String[4];
                items[0] = ResourceStrings.get(this.getContext(), 2131951767);
                items[1] = ResourceStrings.get(this.getContext(), 2131951712);
                items[2] = ResourceStrings.get(this.getContext(), 2131951637);
                items[3] = ResourceStrings.get(this.getContext(), 2131952486);
            } else {
                items = new String[3];
                items[0] = ResourceStrings.get(this.getContext(), 2131951712);
                items[1] = ResourceStrings.get(this.getContext(), 2131951637);
                items[2] = ResourceStrings.get(this.getContext(), 2131952486);
            }
            for (int i = 0; i < items.length; i++) {
                Object[] row = new Object[columnCount];
                if (iconFormatIndex >= 0) {
                    row[iconFormatIndex] = 0;
                }
                if (mainIconIndex >= 0) {
                    row[mainIconIndex] = 2131755008;
                }
                if (mainTextIndex >= 0) {
                    row[mainTextIndex] = items[i];
                }
                if (mainQueryIndex >= 0) {
                    row[mainQueryIndex] = items[i];
                }
                // Default rows take order values 0, 1, 2 (and 3 in the four-item case).
                row[sortOrderIndex] = i;
                searchHistoryCursor.addRow(row);
            }
        }
        // The cursor order fixes the display order: defaults, then history, then remote
        // suggestions.
        return new MergeCursor(new Cursor[]{searchHistoryCursor, superCursor, tmdbCursor});
    }
}
