/*
 * Looks up a track title against a web service that answers in JSON and keeps the first result
 * whose title matches the query's words. The constructor does all the work: it builds a search
 * string from the title, fetches and parses the response, then tests each result in turn with two
 * word checks. The first result that passes both checks fills the artist, name, album and artwork
 * fields and sets the success flag. Callers read these through the getters after construction, and
 * the flag stays false when limited mode is on, nothing matches or an error occurs.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class ITunesSongLookup {

    /**
     * These fields are written only by the constructor.
     */
    private String songArtist = null;
    private String songName = null;
    private String songAlbum = null;
    private boolean isSucceed = false;


    private String artworkUrl = null;

    /**
     * In limited mode the constructor returns before any network call, so every field keeps its
     * default.
     */
    ITunesSongLookup(String trackName, Context context) {
        if (LimitedModeGate.isLimited()) {
            isSucceed = false;
            return;
        }

        String songQueryToApi = normaliseTitleForSearch(trackName, true, context);

        trackName = trackName.toLowerCase(Locale.ENGLISH);
        String webServiceUrl = StringResolver.get(context, R.string.FreeOrphanBeliefsDictionaryAfter) + songQueryToApi;

        try {
            JSONObject json =
                    new JSONObject(HttpHelper.GetResponse(webServiceUrl));

            // A zero result count returns early with the fields null and isSucceed still false.
            int resultCount = json.getInt(StringResolver.get(context, R.string.EkpSetiyabudiPesantren));
            if (resultCount == 0) {
                songArtist = null;
                songName = null;
                songAlbum = null;
                return;
            }

            String songTest; //Used for comparison between words - song title
            String songTitleWords; //Used for comparison with the words after " - " in the query

            String skippedWord = StringResolver.get(context, R.string.GroupTaylorStatesSmithGerrit);

            JSONArray arraySongs = json.getJSONArray(StringResolver.get(context, R.string.DatabasesMagpieVolumeMagic));
            // Results are tried in order, and isSucceed is reset to true for each entry so one
            // entry's failure does not carry over to the next.
            for (int i = 0; i < arraySongs.length(); i++) {
                JSONObject iTunesTrack = arraySongs.getJSONObject(i);
                songTest = normaliseTitleForPureChars(iTunesTrack.getString(StringResolver.get(context, R.string.EthnicallyMatsubayashiViaf)), false);
                String[] strArr = songTest.split(" ");

                isSucceed = true;

                if (arraySongs.length() >= 1) {

                    // First check: every word of the normalised result title except the skipped
                    // word must occur as a substring of the lowercased query. For the query
                    // "artist - love song" and the result title "Love Song", both "love" and
                    // "song" are contained, so the entry passes.
                    for (String str : strArr) {
                        if (!str.equals(skippedWord)) {
                            if (!trackName.contains(str)) {
                                isSucceed = false;
                            }
                        }
                    }

                    // At least one tested word after " - " in the query must appear in the result's title


                    if (isSucceed) {
                        songTitleWords = normaliseTitleForPureChars(iTunesTrack.getString(StringResolver.get(context, R.string.EthnicallyMatsubayashiViaf)), false);

                        String testString = trackName;

                        // Only the text after the first " - " is tested, so "artist - love song"
                        // becomes "love song". Without the separator the whole query is used.
                        if (testString.contains(" - ")) {
                            int codeLength = " - ".length();
                            testString = testString.substring(testString.indexOf(" - ") + codeLength);
                        }

                        String[] testStringArray = normaliseTitleForPureChars(testString, false).split(" ");
                        boolean flagSongArtist = false;
                        boolean flagTestedArtist = false;
                        for (String artistTemp : testStringArray) {

                            // Words shorter than two characters and the skipped word are ignored.
                            // If no word remains, flagTestedArtist stays false and this check
                            // cannot reject the entry.
                            if (artistTemp.length() >= 2 && (!artistTemp.equals(skippedWord))) {

                                if (songTitleWords.contains(artistTemp)) {
                                    flagSongArtist = true;
                                    flagTestedArtist = true;
                                    break;
                                }
                                flagTestedArtist = true;
                            }
                        }


                        // The entry is rejected only when at least one word was tested and none of
                        // them occurs as a substring of the result title.
                        if ((flagTestedArtist) && (!flagSongArtist)) {
                            isSucceed = false;
                        }
                    }
                }
                if (isSucceed) {

                    songArtist = iTunesTrack.getString(StringResolver.get(context, R.string.BiggerMusicServicesClaudius));
                    songName = iTunesTrack.getString(StringResolver.get(context, R.string.EthnicallyMatsubayashiViaf));
                    songAlbum = iTunesTrack.getString(StringResolver.get(context, R.string.DatumGreekPudjanggaTalesBijdragen));
                    artworkUrl = iTunesTrack.getString(StringResolver.get(context, R.string.OpportunitiesSeriesStephenThese));

                    // The first passing entry ends the lookup, and later results are ignored.
                    return;
                }

            }

        } catch (Throwable e) {
            // Any throwable from the fetch or the JSON parsing marks the lookup as failed and is
            // logged instead of being propagated.
            isSucceed = false;
            Diagnostics.w("iTunes: lookup failed");
            Logger.printStackTrace(e);
        }
    }

    /**
     * Lowercases the title, turns each ASCII punctuation character into a space and collapses runs
     * of spaces or tabs into one. For example, "Don't-Stop" becomes "don t stop".
     */
    public static String normaliseTitleForPureChars(String title, boolean encodeURL) {
        String ampName = title.toLowerCase(Locale.ROOT).replaceAll("\\p{Punct}", " ").
                replaceAll("\\p{Blank}+", " ");
        return ampName;
    }


    /**
     * The title is lowercased, cut at the first occurrence of either marker, and stripped of
     * certain two-part sequences. Every run of non-word characters then becomes one space, and the
     * result is optionally URL-encoded. The cuts and replacements run before the \W+ step so they
     * can still match punctuation that step would remove.
     */
    public static String normaliseTitleForSearch(String title, boolean encodeURL, Context context) {

        String strWorking = title.toLowerCase(Locale.ROOT);

        // Cut the title off where the first marker starts
        if (strWorking.contains(StringResolver.get(context, R.string.PrimeBackLindsayLived)))
            strWorking = strWorking.substring(0, strWorking.indexOf(StringResolver.get(context, R.string.PrimeBackLindsayLived)));

        // Cut the title off where the second marker starts
        if (strWorking.contains(StringResolver.get(context, R.string.VictoriaRuleMasalembuEvidencePleistocene)))
            strWorking = strWorking.substring(0, strWorking.indexOf(StringResolver.get(context, R.string.VictoriaRuleMasalembuEvidencePleistocene)));

        strWorking = strWorking.replace(StringResolver.get(context, R.string.PortalCurrentlyHfloresiensis) +
                StringResolver.get(context, R.string.OrthodoxExpandedMatsubayashiLandmass), " ");
        strWorking = strWorking.replace(StringResolver.get(context, R.string.GroupTaylorStatesSmithGerrit) +
                StringResolver.get(context, R.string.OrthodoxExpandedMatsubayashiLandmass), " ");
        strWorking = strWorking.replaceAll("\\W+", " ");
        strWorking = strWorking.replace(StringResolver.get(context, R.string.PrinceEnvironmenteditSchwabeNorthern), " ");


        String str = strWorking;
        if (encodeURL) {
            try {
                // If the charset name is not supported, the exception is logged and the unencoded
                // text is returned.
                str = URLEncoder.encode(strWorking, StringResolver.get(context, R.string.CathayGrowthRecentSignature));
            } catch (UnsupportedEncodingException e) {
                Logger.printStackTrace(e);
            }
        }
        return str;
    }


    /**
     * Replaces a placeholder in the stored artwork URL with width, a separator and width again, so
     * both dimensions get the same value. Returns null when no artwork URL was stored.
     */
    String getArtworkUrlCustomSized(int width, Context context) {
        if (StringUtils.isNotEmpty(this.artworkUrl)) {

            return this.artworkUrl.replace(StringResolver.get(context, R.string.HesoloensisLiteratiEventPaleoanthropology),
                    width + StringResolver.get(context, R.string.TokensPigeaudHispaniolaHoutmanJasa) + width);

        }
        return null;
    }


    String getSongAlbum() {
        return this.songAlbum;
    }


    String getSongArtist() {
        return this.songArtist;
    }


    String getSongName() {
        return this.songName;
    }

    /**
     * True only when a result passed both word checks and all four of its fields were read without
     * error.
     */
    boolean isSucceed() {
        return isSucceed;
    }
}
