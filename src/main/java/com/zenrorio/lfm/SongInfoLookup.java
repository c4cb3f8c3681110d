/*
 * Looks up song metadata for a free-form title. The constructor normalises the title, fetches JSON
 * from a search URL held in resources, and takes the first result whose name fits the given title,
 * storing its artist, name, album and artwork URL. All the work, including the network call,
 * happens in the constructor, so callers read the getters afterwards and check isSucceed first.
 * Every JSON key and several matching tokens come from string resources through StringResolver.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.net.URLEncoder;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SongInfoLookup {
    private String songArtist = null;
    private String songName = null;
    private String songAlbum = null;
    /**
     * True only once a result has been accepted; set back to false on a JSON parse error.
     */
    private boolean isSucceed = false;

    SongInfoLookup(String givenTitle, Context context) {
        // title is URL-encoded for the query, while givenTitleLower keeps the raw lower-cased
        // title for token matching.
        String title = normaliseTitleForSearch(givenTitle, true, context);
        String givenTitleLower = givenTitle.toLowerCase();
        String songInfoJsonLink = StringResolver.get(context, R.string.song_info_itunes_search_url) + title;
        try {
            String suggestionsJSONString = HttpHelper.GetResponse(songInfoJsonLink);
            JSONObject json = new JSONObject(suggestionsJSONString);
            // A zero result count leaves every field null and isSucceed false.
            if (json.getInt(StringResolver.get(context, R.string.results_count)) != 0) {

            } else {
                songArtist = null;
                songName = null;
                songAlbum = null;
                return;
            }
            // Result tokens equal to this resource word are skipped during matching.
            String tForNullCheck = StringResolver.get(context, R.string.stray_word);
            JSONArray songs = json.getJSONArray(StringResolver.get(context, R.string.songs));
            // take the first result whose title words all appear in the given title
            for (int i = 0; i < songs.length(); i++) {
                JSONObject it = songs.getJSONObject(i);
                String songNamePure = normaliseTitleForPureChars(it.getString(StringResolver.get(context, R.string.track_name)), false);
                // split drops trailing empty strings, and a leading space gives an empty token,
                // which every title contains.
                String[] songNameTokens = songNamePure.split(" ");
                isSucceed = true;
                // A lone result is accepted without checks. With several results, every token of a
                // result's normalised name, apart from the skipped word, must occur as a substring
                // of the lower-cased given title. For example, for "Hello World (Live)", a result
                // named "Hello World" is accepted but "Hello Again" is not.
                if (songs.length() > 1) {
                    for (String songToken : songNameTokens) {
                        if (!songToken.equals(tForNullCheck)) {
                            if (!givenTitleLower.contains(songToken)) {
                                isSucceed = false;
                            }
                        }
                    }
                }
                if (isSucceed) {
                    songArtist = it.getString(StringResolver.get(context, R.string.artist_name));
                    songName = it.getString(StringResolver.get(context, R.string.track_name));
                    songAlbum = it.getString(StringResolver.get(context, R.string.collection_name));
                    artworkUrl = it.getString(StringResolver.get(context, R.string.artwork_url));
                    isSucceed = true;
                    break;
                }
            }
        } catch (JSONException e) {
            isSucceed = false;
            Logger.printStackTrace(e);
        } catch (Exception | Error e) {
            Logger.printStackTrace(e);
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Set only when a result is accepted; null otherwise.
     */
    private String artworkUrl = null;

    /**
     * Replaces the real_artworks_size resource text with targetWidth, the res_size_4x_item text
     * and targetWidth again. Returns null when there is no artwork URL.
     */
    String getArtworkUrlCustomSized(int targetWidth, Context context) {
        String result = null;
        if (StringUtils.isNotEmpty(artworkUrl)) {
            result = artworkUrl.replace(StringResolver.get(context, R.string.real_artworks_size), String.valueOf(targetWidth) + StringResolver.get(context, R.string.res_size_4x_item) + String.valueOf(targetWidth));
        }
        return result;
    }

    /**
     * Lower-cases the title and cuts it at each of two marker resources. It then turns two
     * resource words, each followed by the slash_s text, into spaces, collapses each run of
     * non-word characters into one space, and replaces the relating_ft text. Java's \W covers
     * everything outside ASCII letters, digits and underscore, so accented letters become spaces
     * too. With plusForSpace the result is URL-encoded and spaces become '+'; on an encoding error
     * the unencoded text is returned.
     */
    public static String normaliseTitleForSearch(String inputNoteH, boolean plusForSpace, Context context) {
        String noteHLower = inputNoteH.toLowerCase();
        if (noteHLower.contains(StringResolver.get(context, R.string.title_cut_marker))) {
            noteHLower = noteHLower.substring(0, noteHLower.indexOf(StringResolver.get(context, R.string.title_cut_marker)));
        }
        if (noteHLower.contains(StringResolver.get(context, R.string.title_cut_marker_second))) {
            noteHLower = noteHLower.substring(0, noteHLower.indexOf(StringResolver.get(context, R.string.title_cut_marker_second)));
        }
        String result = noteHLower.replace(StringResolver.get(context, R.string.title_prefix_word) + StringResolver.get(context, R.string.slash_s), " ")
                .replace(StringResolver.get(context, R.string.stray_word) + StringResolver.get(context, R.string.slash_s), " ").replaceAll("\\W+", " ")
                .replace(StringResolver.get(context, R.string.relating_ft), " ");
        if (plusForSpace) {
            try {
                result = URLEncoder.encode(result, StringResolver.get(context, R.string.utf_8));
            } catch (UnsupportedEncodingException e) {
                Logger.printStackTrace(e);
            }
        }
        return result;
    }

    /**
     * Turns each ASCII punctuation mark into a space, then collapses runs of spaces and tabs;
     * plusForSpace is unused. For example, "Don't Stop!" becomes "don t stop ".
     */
    public static String normaliseTitleForPureChars(String inputNoteH, boolean plusForSpace) {
        String noteHLower = inputNoteH.toLowerCase();
        String result = noteHLower.
                replaceAll("\\p{Punct}", " ").replaceAll("\\p{Blank}+", " ");
        return result;
    }

    String getSongAlbum() {
        return songAlbum;
    }

    String getSongArtist() {
        return songArtist;
    }

    String getSongName() {
        return songName;
    }

    boolean isSucceed() {
        return isSucceed;
    }

}
