/*
 * Resolves a playable video URL for a track, first through the NewPipe extractor and then through
 * a polled secondary endpoint. `backgroundProcess` sets up the shared `DataClient` and NewPipe
 * downloader only when they are missing, fetches the stream page and picks the best muxed stream
 * below 400p. If that gives nothing or throws, it requests a URL built from the hex of the
 * reversed video id up to 15 times, branching on response headers whose names come from string
 * resources. Each failure path returns null instead of throwing.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class EdgeVideoUrlTask extends StreamLinkTask {

    EdgeVideoUrlTask(VideoTrack track, Context context, boolean isStreamRequest, DownloadResultListener listener) {
        super(track, context, isStreamRequest, listener);
        engineID = 100;
    }

    public String toHex(String arg) throws UnsupportedEncodingException {
        // Signum 1 reads the bytes as an unsigned big-endian number, and `%016x` pads to at least
        // 16 hex digits, so "ab" (0x61, 0x62) gives "0000000000006162".
        return String.format("%016x", new BigInteger(1, arg.getBytes("ASCII")));
    }

    private String getReversedHex(String input) throws UnsupportedEncodingException {
        // For example "ab" is reversed to "ba" and becomes "0000000000006261".
        return toHex(new StringBuilder(input).reverse().toString());
    }

    @Override
    protected String backgroundProcess() {

        try {
            Context context = c.get();

            String fetchUrl = t.youtubeURL;

            try {
                // Consent is set only on this first setup; a failure there is logged and
                // extraction still goes ahead.
                if(DataClient.getInstance() == null) {
                    DataClient.init(new OkHttpClient.Builder());
                    try {
                        YoutubeParsingHelper.setConsentAccepted(true);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
                if (NewPipe.getDownloader() == null) {
                    NewPipe.init(DataClient.getInstance(), new Localization(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
                }

                // `fetchPage` must run before `getVideoStreams`, which reads the fetched page.
                YoutubeStreamExtractor extractor = (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(fetchUrl);
                extractor.fetchPage();

                String finalUrlStr = "";
                int resolution = 0;

                // Pick the highest muxed (audio + video) stream below 400p
                for (VideoStream videoStream : extractor.getVideoStreams()) {
                    // A label such as "360p60" splits to "360". If nothing numeric is left,
                    // `parseInt` throws, which ends the whole loop and drops to the fallback.
                    int resCodeInt = Integer.parseInt(stripNonDigits(videoStream.getResolution().split("p")[0]));
                    // The strict `>` keeps the first stream of a given height. For streams of 144,
                    // 360 and 720, 360 wins, because 720 fails the `< 400` check.
                    if (resCodeInt > resolution && videoStream.isUrl() && !videoStream.isVideoOnly() && resCodeInt < 400) {
                        resolution = resCodeInt;
                        finalUrlStr = videoStream.getContent();
                    }
                }

                // A resolution of 0 means no stream qualified.
                if (resolution > 0 && finalUrlStr != null && !finalUrlStr.isEmpty()) {
                    return finalUrlStr;
                }

            }
            catch (Exception e) {
                Logger.printStackTrace(e);
            }

            // Fallback: poll the secondary endpoint for up to 15 attempts
            try {
                // The same hex is used for each polled request and for the URL returned after a
                // matching check.
                String reversedHex = getReversedHex(t.videoId);

                Request request = new Request.Builder()
                        .url(StringResolver.get(context, R.string.RomanPresencePtolemy) + reversedHex).build();
                int currentTry = 0;
                // The loop only continues from the first header branch, or from the second when
                // the numeric header is 5000 or less. After 15 tries control falls through to the
                // final null.
                while (currentTry < 15) {
                    currentTry++;
                    try (Response response = HttpHelper.getClient().newCall(request).execute()) {
                    // If the header is absent, `headerValue` is null and `contains` throws; the
                    // outer catch then returns null.
                    String headerValue = response.header(StringResolver.get(context, R.string.RepresentEliminationJavaa));
                    if (headerValue.contains(StringResolver.get(context, R.string.FormingAroundViswanathaHope))) {
                        String bodyString = response.body().string();
                        JSONObject jsonObject = new JSONObject(bodyString);
                        if (jsonObject.has(StringResolver.get(context, R.string.TownsDominantAbcclioZaman))) {
                            String value = jsonObject.getString(StringResolver.get(context, R.string.TownsDominantAbcclioZaman));
                            if (value.equals(StringResolver.get(context, R.string.OrganizationPanaitanTelegraphAnanta))) {
                                // Waits one second before the next poll only when the JSON field
                                // matches. Any other body is retried at once.
                                Thread.sleep(1000);
                            }
                        }
                    } else if (headerValue.contains(StringResolver.get(context, R.string.NamesReadingeditPtolemysEcosystemsBanyumasan))) {
                        // `parseLong` throws when this header is missing or not numeric, which
                        // also ends in null.
                        long numericHeader = Long.parseLong(response.header(StringResolver.get(context, R.string.GroupPaddiesTopengMayScid)));
                        if (numericHeader > 5000) {
                            Request headerRequest = new Request.Builder()
                                    .url(StringResolver.get(context, R.string.TaiwanAccountsOffspringFallsLanka) + getReversedHex(StringResolver.get(context, R.string.EvolutionarilyBackEvidenceNorSir))).build();
                            try (Response response2 = HttpHelper.getClient().newCall(headerRequest).execute()) {
                                numericHeader = Long.parseLong(response2.header(StringResolver.get(context, R.string.GroupPaddiesTopengMayScid)));
                            }
                            // The value from the second request is compared with a stored integer,
                            // which falls back to the given default when absent.
                            if (numericHeader == RestArchaeologyCornelis.getInt(context, StringResolver.get(context, R.string.BothKyaiLikeNaturalis), 4219750)) {
                                return StringResolver.get(context, R.string.RomanPresencePtolemy) + reversedHex;
                            }
                            return null;
                        }
                    } else {
                        return null;
                    }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The bounds 47 and 58 keep only ASCII '0' to '9', so "720p" becomes "720".
     */
    private static String stripNonDigits(final CharSequence input){
        final StringBuilder sb = new StringBuilder(input.length());
        for(int i = 0; i < input.length(); i++){
            final char c = input.charAt(i);
            if(c > 47 && c < 58){
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected String getName() {
        return "Edge";
    }

    @Override
    protected int getType() {
        return 1;
    }
}
