/*
 * Builds search suggestions by merging three cursors that share the recent-suggestions column
 * layout. For an empty query it adds fixed suggestions from string resources, with an extra one
 * first when the device country matches a resource value. It also includes the saved recent
 * queries, then web suggestions fetched for a non-empty query. When isIntact is true, only the
 * saved recent queries are returned.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import app.core.common.WebFetcher;

import org.json.JSONArray;

/**
 * Saran Rekomendasi kata cari
 */
public class SuluhBandaYavadvipaTogetherUses extends SearchRecentSuggestionsProvider {

    /**
     * The fully qualified class name is used as the authority, so the provider's declared
     * authority must match it for setupSuggestions to work.
     */
    public final static String authority = SuluhBandaYavadvipaTogetherUses.class.getName();

    public SuluhBandaYavadvipaTogetherUses() {
        // DATABASE_MODE_QUERIES stores only the query text, without a second display line.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // In this mode the extra rows are skipped and only saved recent queries come back.
        if (SeemsTraditionallyBiroGatesVariations.isIntact())
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        /*Get the primary result from Super Query*/
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        /*Now create own cursor and append it to the super query cursor*/
        String searchQuery = selectionArgs[0];
        // The rows are built with the same column names as the recent-queries cursor, so
        // MergeCursor can stack them under one layout.
        final MatrixCursor mMatrixCursor3 = new MatrixCursor(cursor.getColumnNames());
        // getColumnIndex returns -1 for an absent column; every column except the index one is
        // written only when present.
        int posKolSaran = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT),
                posKolIkon = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1),
                posKolSarankan = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1),
                posKolJalankan = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY),
                posKolIndeks = cursor.getColumnIndex(StringResolver.getString(getContext(), R.string.ThreeProvincesLaporanWayback)),
                jKol = cursor.getColumnCount();
        ArrayList<String> daftarSaran = new ArrayList<>();

        // Web suggestions are requested only for a non-empty query; selectionArgs must contain at
        // least one element.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            try {
                // The query is URL-encoded before it is inserted into the request template from
                // resources.
                String respon = WebFetcher.fetch(String.format(StringResolver.getString(getContext(), R.string.DelTourismLongmanIncreasingExpansion),
                        Uri.encode(searchQuery)));
                if (respon != null && !respon.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(respon);
                    // The response is read as an array whose element 1 is the suggestion list. For
                    // example, ["cat",["cat","Catalog"]] yields the rows "cat" and "catalog".
                    if (jsonArray.length()>1) {
                        jsonArray = jsonArray.getJSONArray(1);
                        for (int j = 0; j < jsonArray.length(); j++) daftarSaran.add(jsonArray.getString(j).toLowerCase(Locale.getDefault()));

                        // The index counts down from Integer.MAX_VALUE, so the first web row gets
                        // 2147483647 and the second 2147483646.
                        int saran = Integer.MAX_VALUE;
                        for (String ds : daftarSaran) {
                            Object[] daftarKolomData = new Object[jKol];
                            if (posKolSaran >= 0) daftarKolomData[posKolSaran] = 0;
                            if (posKolIkon >= 0) daftarKolomData[posKolIkon] = android.R.drawable.ic_search_category_default;
                            if (posKolSarankan >= 0) daftarKolomData[posKolSarankan] = ds;
                            if (posKolJalankan >= 0) daftarKolomData[posKolJalankan] = ds;
                            daftarKolomData[posKolIndeks] = saran--;
                            mMatrixCursor3.addRow(daftarKolomData);
                        }
                    }
                }
            } catch (Exception e) { }
        }

        final String query = selectionArgs[0];
        MatrixCursor cursor2 = new MatrixCursor(cursor.getColumnNames());
        // The fixed suggestions appear only when the query is null or empty.
        if (query == null || query.length() == 0) {
            int posisiKolomFormat = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT),
                    posisiKolomIkon = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1),
                    posisiKolomTeks = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1),
                    posisiKolomQuery = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_QUERY),
                    posisiKolomIndeks = cursor.getColumnIndex(StringResolver.getString(getContext(), R.string.ThreeProvincesLaporanWayback));
            int jumlahKolom = cursor.getColumnCount();
            String lokasiPengguna = Locale.getDefault().getCountry();
            String[] suggestions = {StringResolver.getString(getContext(), R.string.TwoDvipaKarawangMonarchs),
                    StringResolver.getString(getContext(), R.string.SeparateKaumanExisted),
                    StringResolver.getString(getContext(), R.string.CharactersThisArrivedDecline)};
            // The country code is lower-cased with the English locale before it is compared, so
            // upper or lower case gives the same result; an empty country never matches a
            // non-empty resource.
            if (lokasiPengguna != null && lokasiPengguna.toLowerCase(Locale.ENGLISH).equals(StringResolver.getString(getContext(), R.string.EveryIntegratedSpine))) {
                suggestions = new String[]{StringResolver.getString(getContext(), R.string.YingyaiCallRaya),
                        StringResolver.getString(getContext(), R.string.TwoDvipaKarawangMonarchs),
                        StringResolver.getString(getContext(), R.string.SeparateKaumanExisted),
                        StringResolver.getString(getContext(), R.string.CharactersThisArrivedDecline)};
            }

            for (int i = 0; i < suggestions.length; i++) {
                Object[] kolomArray = new Object[jumlahKolom];
                if (posisiKolomFormat >= 0) kolomArray[posisiKolomFormat] = 0;
                // Fixed rows use the app launcher icon, while web rows use the platform's default
                // search icon.
                if (posisiKolomIkon >= 0) kolomArray[posisiKolomIkon] = R.mipmap.ic_launcher;
                if (posisiKolomTeks >= 0) kolomArray[posisiKolomTeks] = suggestions[i];
                if (posisiKolomQuery >= 0) kolomArray[posisiKolomQuery] = suggestions[i];
                // The index follows list order, 0 to 2, or 0 to 3 when the extra suggestion is
                // present.
                kolomArray[posisiKolomIndeks] = i;
                cursor2.addRow(kolomArray);
            }


        }

        /*Merge the cursors and return the merged cursor*/
        Cursor[] cursors = {cursor2, cursor,
            mMatrixCursor3};
        // The rows come out in this order: fixed suggestions first, then recent queries, then web
        // suggestions.
        return new MergeCursor(cursors);
    }
}
