/*
 * Resolves a stream page URL to a direct audio URL. It runs NewPipe extraction on a worker thread
 * while the caller blocks on join(). The worker sets up DataClient and the NewPipe downloader only
 * if they are missing, reads the page with service 0's extractor cast to YoutubeStreamExtractor,
 * and stores the chosen m4a link in a one-element array shared with the caller. Null is returned
 * when no link was chosen, when extraction threw, or when the wait was interrupted.
 */
package com.zenrorio.lfm;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;

public class AudioStreamResolver {

    public static String getURL(String url){
        try {
            // A one-element array lets the anonymous Runnable hand its result back despite
            // captured locals being effectively final; join() makes the write visible here.
            String[] link = {""};
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (DataClient.getInstance() == null)
                            DataClient.init(new OkHttpClient.Builder());
                        if (NewPipe.getDownloader() == null)
                            NewPipe.init(DataClient.getInstance(), new Localization(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
                        YoutubeStreamExtractor ytExt = (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(url);
                        ytExt.fetchPage();

                        // Pick the m4a audio stream with the highest average bitrate
                        String audioLink = StringResolver.getEmpty();
                        int maxBitrate = 0;
                        for (AudioStream stream: ytExt.getAudioStreams()){
                            // Bitrate is tested before format, so a non-m4a stream never raises
                            // maxBitrate: with 128 m4a, 160 webm and 130 m4a, the 130 stream wins.
                            if (stream.getAverageBitrate()>maxBitrate){
                                if (stream.getFormat().getSuffix().equalsIgnoreCase("m4a")) {
                                    maxBitrate = stream.getAverageBitrate();
                                    audioLink = stream.getUrl();
                                }
                            }
                        }

                        if (maxBitrate>0 && audioLink!=null && !audioLink.isEmpty())
                            link[0] = audioLink;

                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            });
            thread.start();
            thread.join();

            if (link[0].isEmpty())
                return null;
            return link[0];
        } catch (InterruptedException e){
            Logger.printStackTrace(e);
            return null;
        }
    }

}
