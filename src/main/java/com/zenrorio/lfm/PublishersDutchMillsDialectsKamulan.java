/*
 * Extends the recent-query suggestion provider so that typed text also fetches remote suggestions,
 * and empty text gets fixed default suggestions. Each query builds two MatrixCursors with the base
 * cursor's columns and merges them around the stored results, so defaults come first, then recent
 * queries, then remote ones. When MainApplication reports limited mode, only the stored recent
 * queries come back.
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

public class PublishersDutchMillsDialectsKamulan extends SearchRecentSuggestionsProvider {
    public final static String authority = PublishersDutchMillsDialectsKamulan.class.getName();

    public PublishersDutchMillsDialectsKamulan() {
        // Query-only mode keeps just the searched text for each saved entry, with no second
        // display line.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MainApplication.isLimited()) {
            // Limited mode returns the stored recent queries alone, with no network request and no
            // defaults.
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String qry = selectionArgs[0];

        MatrixCursor matrixCursor1 = new MatrixCursor(cursor.getColumnNames());

        int formatColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int iconColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int displayColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int intentQueryColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // The sort-key column is looked up by a name held in resources, and the same lookup is
        // repeated for the default rows below.
        int sortKeyColumn = cursor.getColumnIndex(ResourceStrings.get(getContext(), R.string.AsianCubaNaimBangka));

        int colCount = cursor.getColumnCount();

        List<String> suggestions = new ArrayList<>();

        if (qry != null && !qry.isEmpty()) {
            try {
                // The query is encoded before it goes into the resource URL pattern, so spaces and
                // reserved characters survive in the URL.
                String url = String.format(ResourceStrings.get(getContext(), R.string.PtolemysAppreciativeContinuumAffairs), Uri.encode(qry));

                // Any network or JSON failure is caught below, which leaves the remote cursor
                // empty while the stored and default results are still returned.
                String httpResult = HttpHelper.GetResponse(url);
                if (httpResult != null && !httpResult.isEmpty()) {
                    JSONArray jsonArray1 = new JSONArray(httpResult);
                    // The response is expected as a JSON array whose second element is the
                    // suggestion list, e.g. ["cat", ["Cat Food", "cats"]] yields the rows "cat
                    // food" and "cats" after lower-casing in the default locale.
                    if (jsonArray1.length() > 1) {
                        JSONArray suggestionsArray = jsonArray1.getJSONArray(1);
                        for (int j = 0; j < suggestionsArray.length(); j++) {
                            suggestions.add(suggestionsArray.getString(j).toLowerCase(Locale.getDefault()));
                        }

                        // Keys count down from Integer.MAX_VALUE, so the first remote row gets
                        // MAX_VALUE and the second MAX_VALUE - 1, which keeps the server's order
                        // when keys are read in descending order.
                        int sortKey = Integer.MAX_VALUE;
                        for (String suggestion : suggestions) {
                            Object[] columnValues = new Object[colCount];
                            if (formatColumn >= 0) {
                                columnValues[formatColumn] = 0;
                            }
                            if (iconColumn >= 0) {
                                columnValues[iconColumn] = android.R.drawable.ic_search_category_default;
                            }
                            if (displayColumn >= 0) {
                                columnValues[displayColumn] = suggestion;
                            }
                            if (intentQueryColumn >= 0) {
                                columnValues[intentQueryColumn] = suggestion;
                            }
                            columnValues[sortKeyColumn] = sortKey--;
                            matrixCursor1.addRow(columnValues);
                        }
                    }
                }
            }
            catch (Exception ex){
                // ignored
            }
        }

        String qry1 = selectionArgs[0];

        MatrixCursor matrixCursor2 = new MatrixCursor(cursor.getColumnNames());

        // Defaults appear only for empty text; otherwise matrixCursor2 stays empty and adds
        // nothing to the merge.
        if (qry1 == null || qry1.length() == 0) {

            int formatColumn2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int iconColumn2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int displayColumn2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int intentQueryColumn2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            int sortKeyColumn2 = cursor.getColumnIndex(ResourceStrings.get(getContext(), R.string.AsianCubaNaimBangka));

            int colCount2 = cursor.getColumnCount();

            String[] suggestions2;
            String countryCode = Locale.getDefault().getCountry();
            // When the device's country code, lower-cased, equals a resource value, an extra
            // leading default is shown, giving four rows instead of three.
            if (countryCode != null && countryCode.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.get(getContext(), R.string.GainedAuthoritiesCenturiesShores))) {
                suggestions2 = new String[] {
                        ResourceStrings.get(getContext(), R.string.MataramUpdatedCooler),
                        ResourceStrings.get(getContext(), R.string.OutTransportChristian),
                        ResourceStrings.get(getContext(), R.string.EpicsHomeConstitutionColdWetter),
                        ResourceStrings.get(getContext(), R.string.EvidenceJustusSukabumi)
                };
            }
            else {
                suggestions2 = new String[] {
                        ResourceStrings.get(getContext(), R.string.OutTransportChristian),
                        ResourceStrings.get(getContext(), R.string.EpicsHomeConstitutionColdWetter),
                        ResourceStrings.get(getContext(), R.string.EvidenceJustusSukabumi)
                };
            }
            for (int i = 0; i < suggestions2.length; i++){
                Object[] columnValues = new Object[colCount2];
                if (formatColumn2 >= 0) {
                    columnValues[formatColumn2] = 0;
                }
                if (iconColumn2 >= 0) {
                    columnValues[iconColumn2] = R.mipmap.ic_launcher;
                }
                if (displayColumn2 >= 0) {
                    columnValues[displayColumn2] = suggestions2[i];
                }
                if (intentQueryColumn2 >= 0) {
                    columnValues[intentQueryColumn2] = suggestions2[i];
                }
                // Each default takes its array index as its sort key, so keys run 0 to 2, or 0 to
                // 3.
                columnValues[sortKeyColumn2] = i;
                matrixCursor2.addRow(columnValues);
            }
        }

        // For empty text the remote cursor is empty, and for typed text the default cursor is, so
        // at most one of them adds rows.
        return new MergeCursor(new Cursor[]{matrixCursor2, cursor, matrixCursor1});
    }
}
