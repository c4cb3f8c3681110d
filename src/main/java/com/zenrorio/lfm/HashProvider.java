/*
 * Fetches an encrypted value from a remote service for a token and caches the ciphertext in
 * default shared preferences with its fetch time. The cached value is reused until an interval
 * read through RestArchaeologyCornelis (default 10 minutes) has passed. On a refresh, getHash
 * encrypts the token, a resolved string and a Unix-seconds timestamp, hex-encodes the result and
 * sends it in the query with the token, timestamp and package name.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class HashProvider {

    private static String query(Context context, String text, String token, String ts) throws Exception{
        return HttpHelper.GetResponse(StringResolver.get(context, R.string.SuitableIsoTax)
                .concat(StringResolver.get(context, R.string.AmboneseEnclavesDayanumHaving))
                .concat(text)
                .concat(StringResolver.get(context, R.string.OldestIntoMetres))
                .concat(token)
                .concat(StringResolver.get(context, R.string.PovertySkyHidekiJoannesboyau))
                .concat(ts)
                .concat(StringResolver.get(context, R.string.LocationBecomingMelville))
                .concat(context.getPackageName()));
    }

    private static boolean isUpdateNeeded (SharedPreferences preferences, Context context){
        int minutes = RestArchaeologyCornelis.getInt(context, StringResolver.get(context, R.string.GroupsOrchidRayaFloraHominid), 10);
        // Example: with 10 minutes the cutoff is now minus 600000 ms; a stored time older than
        // that, or none stored (0), forces a new request.
        return preferences.getLong(StringResolver.get(context, R.string.RoofPolanskiSavannaBallet), 0) < System.currentTimeMillis() - minutes * 60000;
    }

    static String getHash(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // Within the interval the stored ciphertext is decrypted and returned without any
            // request.
            if (!isUpdateNeeded(sp, context))
                return new String(cryptoHelper.decrypt(sp.getString(StringResolver.get(context, R.string.SpicePanaitanMeetZenkovsky), null)));

            // Seconds since the epoch, cast to int.
            String ts = String.valueOf((int) (System.currentTimeMillis() / 1000L));
            String text = CryptoHelper.bytesToHex(cryptoHelper.encrypt(token + StringResolver.get(context, R.string.ManClassicalBanyumasanStandingPowers) + ts));
            String crypted;

            try {
                crypted = query(context, text, token, ts);
            } catch (HttpHelper.MaxRetriesException e){
                // On HTTP 401 the request is repeated once, with a timestamp returned by the
                // server in place of the local one; any other code leaves crypted null, so the
                // method returns null.
                if (e.getCode() == 401) {
                    ts = HttpHelper.GetResponse(StringResolver.get(context, R.string.AtkinsAllegoryDkiWashingtonIsolated));
                    text = CryptoHelper.bytesToHex(cryptoHelper.encrypt(token + StringResolver.get(context, R.string.ManClassicalBanyumasanStandingPowers) + ts));
                    crypted = query(context, text, token, ts);
                } else
                    crypted = null;
            }
            // Responses of 10 characters or fewer are rejected; only an accepted one is stored,
            // with the current time, which restarts the interval.
            if (crypted != null && !crypted.isEmpty() && crypted.length() > 10) {
                String decryptedResult = new String(cryptoHelper.decrypt(crypted));
                sp.edit().putString(StringResolver.get(context, R.string.SpicePanaitanMeetZenkovsky), crypted).putLong(StringResolver.get(context, R.string.RoofPolanskiSavannaBallet),System.currentTimeMillis()).apply();
                return decryptedResult;
            }
        } catch (Exception ex){
            // Any failure, including a failed retry or decryption, is logged and yields null.
            Logger.printStackTrace(ex);
        }
        return null;
    }
}
