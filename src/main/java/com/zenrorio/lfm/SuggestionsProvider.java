/*
 * Search suggestion provider that adds two row sources to the platform's saved recent queries and
 * returns all rows in one merged cursor. query reads the recent queries, builds rows from
 * suggestion JSON fetched for the typed text, and builds fixed resource phrases that appear only
 * when the query is empty. It merges them in the order fixed rows, recent queries, fetched rows.
 * Both extra sources copy the recent-query cursor's column names and fill only the columns they
 * find there. In limited mode only the recent queries are returned.
 */
package com.zenrorio.lfm;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = TangerangComparativeRefersGeographicalMountains.AUTHORITY;
    /**
     * Both values must match the ones given to SearchRecentSuggestions when queries are saved, or
     * the saved queries are not read back.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MainApplication.isLimited()) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        // search query
        Cursor stdCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // query cache
        Cursor webCursor = queryCache(stdCursor, selectionArgs[0]);
        // build suggestions
        Cursor emptyCursor = emptySuggestions(stdCursor, selectionArgs[0]);
        // combine
        return new MergeCursor(new Cursor[]{emptyCursor, stdCursor, webCursor});
    }

    /**
     * Adds rows only when the filter is null or empty; otherwise the cursor has the columns but no
     * rows. When the default locale's country equals the turkey_two_letter resource, four phrases
     * are listed, otherwise three. Each row shows the app icon and uses its phrase as both text
     * and query.
     */
    private Cursor emptySuggestions(Cursor stdCursor, String filter) {
        MatrixCursor matrixCursor = new MatrixCursor(
                stdCursor.getColumnNames());

        if (filter == null || filter.length() == 0) {
            int colType = stdCursor.getColumnIndex("suggest_format");
            int colIcon = stdCursor.getColumnIndex("suggest_icon_1");
            int colTxt1 = stdCursor.getColumnIndex("suggest_text_1");
            int colQuery = stdCursor.getColumnIndex("suggest_intent_query");
            int colId = stdCursor.getColumnIndex(StringResolver.get(getContext(), R.string.suggestion_id_column));
            int cols = stdCursor.getColumnCount();
            String[] lines;
            String country = Locale.getDefault().getCountry();
            // Lower-casing with Locale.ENGLISH keeps the comparison free of device language rules
            // such as the Turkish dotted i.
            if (country != null && country.toLowerCase(Locale.ENGLISH).equals(StringResolver.get(getContext(), R.string.turkey_two_letter))) {
                lines = new String[]{
                        StringResolver.get(getContext(), R.string.lfm_top_tracks_turkiye),
                        StringResolver.get(getContext(), R.string.top_chart_all_time_billboard),
                        StringResolver.get(getContext(), R.string.lfm_skiddle),
                        StringResolver.get(getContext(), R.string.amg)};
            } else {
                lines = new String[]{
                        StringResolver.get(getContext(), R.string.top_chart_all_time_billboard),
                        StringResolver.get(getContext(), R.string.lfm_skiddle),
                        StringResolver.get(getContext(), R.string.amg)};
            }
            for (int i = 0; i < lines.length; i++) {
                Object[] objects = new Object[cols];
                // Columns missing from the recent-query cursor give index -1 and are skipped.
                if (colType >= 0)
                    objects[colType] = 0;
                if (colIcon >= 0)
                    objects[colIcon] = R.mipmap.ic_launcher;
                if (colTxt1 >= 0)
                    objects[colTxt1] = lines[i];
                if (colQuery >= 0)
                    objects[colQuery] = lines[i];
                // Ids follow the row index, so they run 0 to 2, or 0 to 3 with the longer list.
                objects[colId] = i;
                matrixCursor.addRow(objects);
            }
        }
        return matrixCursor;
    }

    /**
     * @param webCursor Cursor whose columns the new rows follow
     * @param filter    current query
     * @return a cursor of the suggestions returned by the web service
     */
    private Cursor queryCache(Cursor webCursor, String filter) {
        MatrixCursor matrixCursor = new MatrixCursor(
                webCursor.getColumnNames());

        int colType = webCursor.getColumnIndex("suggest_format");
        int colIcon = webCursor.getColumnIndex("suggest_icon_1");
        int colTxt1 = webCursor.getColumnIndex("suggest_text_1");
        int colQuery = webCursor.getColumnIndex("suggest_intent_query");
        int colId = webCursor.getColumnIndex(StringResolver.get(getContext(), R.string.suggestion_id_column));
        int cols = webCursor.getColumnCount();

        List<String> lines = new ArrayList<>();
        if (filter != null && !filter.isEmpty()) {
            try {
                String url = String.format(StringResolver.get(getContext(), R.string.url_suggestion_json_last_fm_old_api), Uri.encode(filter));
                String json = HttpHelper.GetResponse(url);
                if (json != null && !json.isEmpty()) {
                    JSONArray jsonArr = new JSONArray(json);
                    // A null or empty filter, an empty body or an array with fewer than two
                    // elements gives no rows. Any exception is logged, and whatever rows were
                    // built by then are returned.
                    if (jsonArr.length() > 1) {
                        JSONArray suggestionsArr = jsonArr.getJSONArray(1);
                        for (int i = 0; i < suggestionsArr.length(); ++i) {
                            lines.add(suggestionsArr.getString(i).toLowerCase(Locale.getDefault()));
                        }

                        // Ids count down from Integer.MAX_VALUE: the first fetched row gets
                        // 2147483647 and the next 2147483646, which keeps them clear of the fixed
                        // rows' ids 0 to 3.
                        int i = Integer.MAX_VALUE;
                        for (String l : lines) {
                            Object[] objects = new Object[cols];
                            if (colType >= 0)
                                objects[colType] = 0;
                            if (colIcon >= 0)
                                objects[colIcon] = android.R.drawable.ic_search_category_default;
                            if (colTxt1 >= 0)
                                objects[colTxt1] = l;
                            if (colQuery >= 0)
                                objects[colQuery] = l;
                            objects[colId] = i--;
                            matrixCursor.addRow(objects);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return matrixCursor;
    }

}
