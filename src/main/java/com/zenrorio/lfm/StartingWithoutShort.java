/*
 * The whole lookup runs in the constructor. It builds a request URL from the normalised and
 * URL-encoded title, parses the JSON that HttpHelper.GetResponse returns, and picks the first
 * result that passes the word check. That result's artist, name, album and artwork URL are then
 * copied into fields, which the getters only read. When there is no result or no match, the fields
 * stay null and isSucceed ends false. The two static normalisers are used independently: one
 * shapes the search query, the other splits result names into words for matching.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up song metadata for a title and keeps the first matching result.
 */
class StartingWithoutShort {

    /**
     * These fields stay null, and isSucceed stays false, unless the constructor accepts a result.
     */
    private String songArtist = null;
    private String songName = null;
    private String songAlbum = null;
    private boolean isSucceed = false;
    private String artworkUrl = null;

    StartingWithoutShort(String searchTerms, Context context) {
        // The encoded form goes into the URL. The plain lowercased form is kept separately,
        // because the word check below looks for substrings in unencoded text.
        String encodedSearchTerms = normaliseTitleForSearch(searchTerms,true, context);
        String lowercasedSearchTerms = searchTerms.toLowerCase();
        String url = StringResolver.get(context, R.string.SukuWalterServedMinistryMaking) + encodedSearchTerms;
        try {
            JSONObject object = new JSONObject(HttpHelper.GetResponse(url));
            // When the count read from the response is 0, no result is examined and isSucceed
            // stays false.
            if (object.getInt(StringResolver.get(context, R.string.FactorsDiminishedCensusNearest)) != 0) {
                // Result words equal to this string are exempt from the match check. The same
                // string is also one of the sequences normaliseTitleForSearch replaces.
                String WithoutWordPrefixed=StringResolver.get(context, R.string.ObjectionsKroefConnectingPossible);
                JSONArray objects = object.getJSONArray(StringResolver.get(context, R.string.JoeCoastalRespectivelyUntilAcceptance));
                for (int i=0;i<objects.length();i++) {
                    JSONObject objectOf12 = objects.getJSONObject(i);
                    String str2 = objectOf12.getString(StringResolver.get(context, R.string.RateHyodoGadjah));
                    // The result name is lowercased, punctuation is turned into spaces and runs of
                    // blanks are collapsed. For example, "Hello, World!" becomes "hello world ",
                    // which splits into "hello" and "world", because split drops trailing empty
                    // strings.
                    String[] words = normaliseTitleForPureChars(str2,false).split(" ");
                    // Each result starts as accepted, and any word missing from the search terms
                    // rejects it. A single result is therefore taken without checking. The check
                    // is a substring test, so the word "love" is found inside the search text
                    // "lovely".
                    isSucceed = true;
                    // With several results, every word of the result name must appear in the search terms
                    if(objects.length()>1) {
                        for (String Word : words) {
                            if (!Word.equals(WithoutWordPrefixed) && !lowercasedSearchTerms.contains(Word))
                                isSucceed = false;
                        }
                    }
                    // Takes the first accepted result and stops. If none is accepted, isSucceed
                    // ends false, because the last result examined failed, and the fields stay
                    // null.
                    if(isSucceed) {
                        songArtist = objectOf12.getString(StringResolver.get(context, R.string.PatternIabadiuMigrants));
                        songName = objectOf12.getString(StringResolver.get(context, R.string.RateHyodoGadjah));
                        songAlbum = objectOf12.getString(StringResolver.get(context, R.string.IssuesGatesConsideredPrior));
                        artworkUrl = objectOf12.getString(StringResolver.get(context, R.string.CultureeditHumanIncreasedSulawesi));
                        isSucceed = true;
                        break;
                    }
                }
            } else {
                songArtist = null;
                songName = null;
                songAlbum = null;
            }
        }
        catch (JSONException exception) {
            // A JSON error, including a missing key in an accepted result, marks the lookup as
            // failed. Other throwables are only logged and leave isSucceed and any fields already
            // set as they were.
            isSucceed = false;
            Logger.printStackTrace(exception);
        }
        catch (Exception|java.lang.Error error) {
            Logger.printStackTrace(error);
        }
        catch (Throwable error) {
            Logger.printStackTrace(error);
        }
    }

    /**
     * Replaces every occurrence of a fixed marker in the artwork URL with the size, a separator
     * and the size again; for a size of 600 this inserts "600", the separator and "600". Returns
     * null when the artwork URL is null or empty.
     */
    String getArtworkUrlCustomSized(int size, Context context){
        if(StringUtils.isNotEmpty(artworkUrl))
        {
            return artworkUrl.replace(
                    StringResolver.get(context, R.string.NguyenLikeBetweenSemarangDemak),
                    size+StringResolver.get(context, R.string.CanadaMuslimIndicative)+size);
        }
        else
        {
            return null;
        }
    }

    String getSongArtist()
    {
        return this.songArtist;
    }

    String getSongName()
    {
        return songName;
    }

    String getSongAlbum()
    {
        return songAlbum;
    }

    boolean isSucceed()
    {
        return isSucceed;
    }

    /**
     * Lowercases the title and cuts it at the first occurrence of each of two markers, keeping
     * only the text before the marker. It then turns two two-part sequences into spaces, collapses
     * runs of non-word characters into one space, so "a - b" becomes "a b", and replaces one more
     * string with a space. When encoding is requested, it URL-encodes with the charset named by a
     * resource. If that charset is unsupported, the unencoded text is returned.
     */
    public static String normaliseTitleForSearch(String title, boolean isEncoded, Context context) {
		title=title.toLowerCase();
		if(title.contains(StringResolver.get(context, R.string.MouthAwakeningHawaiiOrigins))) {
			title = title.substring(0,title.indexOf(StringResolver.get(context, R.string.MouthAwakeningHawaiiOrigins)));
		}
		if(title.contains(StringResolver.get(context, R.string.PendudukOfficialArticle))) {
			title = title.substring(0,title.indexOf(StringResolver.get(context, R.string.PendudukOfficialArticle)));
		}
		title = title.replace(StringResolver.get(context, R.string.ShotGanjuranDryWhenDan)+
				StringResolver.get(context, R.string.WikivoyageAncientJaringanBased)," ");
		title = title.replace(StringResolver.get(context, R.string.ObjectionsKroefConnectingPossible)+
				StringResolver.get(context, R.string.WikivoyageAncientJaringanBased)," ");
		title = title.replaceAll("\\W+", " ");
		title = title.replace(StringResolver.get(context, R.string.PublishersShintaCiteLampungDescribed), " ");
		if(isEncoded)
		{
			try {
				title = URLEncoder.encode(title,StringResolver.get(context, R.string.ValleysUniversityBuilt ));
			} catch (UnsupportedEncodingException exception) {
				Logger.printStackTrace(exception);
			}
		}
		return title;
	}
    /**
     * The isEncoded argument is not used. Punctuation becomes spaces before runs of spaces and
     * tabs are merged into one, so "a.b" becomes "a b".
     */
    public static String normaliseTitleForPureChars(String title, boolean isEncoded) {
        title=title.toLowerCase();
        title = title.replaceAll("\\p{Punct}", " ");
        title = title.replaceAll("\\p{Blank}+", " ");
        return title;
    }
}
