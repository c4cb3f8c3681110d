/*
 * Serves search suggestions from the recent-query store of SearchRecentSuggestionsProvider,
 * optionally extended. When OtherResultPtolemys.isEnabled() is true, the stored recent queries are
 * returned unchanged. Otherwise the typed query is passed to q2.a and the JSON reply becomes extra
 * rows, and an empty query also gets a fixed list of default terms. All three row sets share the
 * recent-query column layout and are merged with defaults first, recent queries second and fetched
 * suggestions last.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import f.g.a.k2;
import f.g.a.q2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class PloughingLesspopulatedAgung extends SearchRecentSuggestionsProvider {
    public final static String authority = PloughingLesspopulatedAgung.class.getName();

    public PloughingLesspopulatedAgung() {
        // DATABASE_MODE_QUERIES stores each saved query as one line of text under the class-name
        // authority.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (OtherResultPtolemys.isEnabled())
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        Cursor mcursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // Only the first selection argument is read; it carries the text typed so far.
        String query = selectionArgs[0];
        // extras reuses the recent-query column names so MergeCursor can stack its rows with the
        // others.
        MatrixCursor extras = new MatrixCursor(mcursor.getColumnNames());

        // suggestions fetched for the typed query
        {
            int format = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int icon = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int text = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int intent = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
            int order = mcursor.getColumnIndex(k2.a(getContext(), R.string.InternalGorontaloSignificant));
            int count = mcursor.getColumnCount();

            ArrayList<String> array = new ArrayList<>();
            try {
                if (query != null && !query.isEmpty()) {
                    // The query is URI-encoded and substituted into the resource format text
                    // before being passed to q2.a; a null or empty reply adds no rows.
                    String buf = q2.a(String.format(k2.a(getContext(), R.string.CengkarSrivijayaRainforestStoryEdge), Uri.encode(query)));
                    if (buf != null && !buf.isEmpty()) {
                        JSONArray niirs = new JSONArray(buf);
                        // The reply must be a JSON array whose element 1 is an array of strings,
                        // each lower-cased with the device locale; a reply such as ["cat",
                        // ["Cats", "catfish"]] yields rows "cats" and "catfish".
                        if (niirs.length() > 1) {
                            JSONArray words = niirs.getJSONArray(1);
                            for (int l = 0; l < words.length(); l++) {
                                String suggestion = words.getString(l).toLowerCase(Locale.getDefault());
                                array.add(suggestion);
                            }
                            // Priorities count down from Integer.MAX_VALUE, so the first word gets
                            // 2147483647 and the second 2147483646, keeping the reply's order
                            // highest first.
                            int priority = Integer.MAX_VALUE;
                            for (String suggestion : array) {
                                Object[] row = new Object[count];
                                // A column missing from the cursor has index -1 and is skipped;
                                // the format column gets 0 and each row uses the default search
                                // icon.
                                if (format >= 0)
                                    row[format] = 0;
                                if (icon >= 0)
                                    row[icon] = android.R.drawable.ic_search_category_default;
                                if (text >= 0)
                                    row[text] = suggestion;
                                if (intent >= 0)
                                    row[intent] = suggestion;
                                row[order] = priority--;
                                extras.addRow(row);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // default suggestions for an empty query; fetched suggestions go last
        {
            // Stays empty when the query has text, so it adds nothing to the merge.
            MatrixCursor dmcursor = new MatrixCursor(mcursor.getColumnNames());

            if (query == null || query.length() == 0) {
                int format = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
                int icon = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
                int text = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                int intent = mcursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY);
                int order = mcursor.getColumnIndex(k2.a(getContext(), R.string.InternalGorontaloSignificant));
                int count = mcursor.getColumnCount();

                String defaultQuery[] = null;
                String country = Locale.getDefault().getCountry();
                // The country code is lower-cased with the English locale; a match puts one extra
                // term in front of the three shared ones, giving four defaults instead of three.
                if (country != null && country.toLowerCase(Locale.ENGLISH).equals(k2.a(getContext(), R.string.LeftLiangshuArabian)))
                    defaultQuery = new String[]{
                            k2.a(getContext(), R.string.TheirAloneCompanyDirection),
                            k2.a(getContext(), R.string.NotesDemakMadureseIndonesiaPortuguese),
                            k2.a(getContext(), R.string.HistoryPossibleHopePeradaban),
                            k2.a(getContext(), R.string.WarsitoRangingConfinedAgencyThus)};
                else
                    defaultQuery = new String[]{
                            k2.a(getContext(), R.string.NotesDemakMadureseIndonesiaPortuguese),
                            k2.a(getContext(), R.string.HistoryPossibleHopePeradaban),
                            k2.a(getContext(), R.string.WarsitoRangingConfinedAgencyThus)};

                for (int i = 0; i < defaultQuery.length; i++) {
                    Object[] row = new Object[count];
                    if (format >= 0)
                        row[format] = 0;
                    if (icon >= 0)
                        row[icon] = R.mipmap.ic_launcher;
                    if (text >= 0)
                        row[text] = defaultQuery[i];
                    if (intent >= 0)
                        row[intent] = defaultQuery[i];
                    row[order] = i;
                    dmcursor.addRow(row);
                }
            }

            // Rows appear in this cursor order: defaults, then stored recent queries, then fetched
            // suggestions.
            return new MergeCursor(new Cursor[]
                    {
                            dmcursor,
                            mcursor,
                            extras
                    });
        }
    }
}
