/*
 * Resolves a track's page link into a direct audio stream URL for the stream-link task, using the
 * NewPipe extractor. backgroundProcess passes the link and the SoundCloud flag to the static
 * getLink. getLink first sets up the shared HTTP client and the NewPipe downloader if they are not
 * yet set up. It then fetches the page from the YouTube or SoundCloud service and keeps the
 * highest-bitrate audio stream whose format suffix matches a resource string. Failures are logged
 * and give null.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudStreamExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;

public class AudioLinkResolver extends StreamLinkTask {
	/**
	 * The constructor copies this into the inherited engineID; the video resolver uses 100
	 * instead.
	 */
	static final int ENGINE_ID = 3;
    
	AudioLinkResolver(VideoTrack song, Context context, boolean isStreamRequest, DownloadResultListener resultHandler){
        super(song, context, isStreamRequest, resultHandler);
		engineID = ENGINE_ID;
    }
	
	@Override
	protected String getName() {
		Context context = c.get();
		// Without a context the resource string can't be looked up, so an empty name is returned.
		if( context != null ){
			return StringResolver.get(context, R.string.KingdomsRusaCribb);
		}
		return StringResolver.getEmpty();
	}

	@Override
    protected String backgroundProcess() {
		String link;
		try {

			link = t.youtubeURL;
			return getLink(link, t.isSoundcloud);
		}
		catch (Exception e)
		{
			Logger.printStackTrace(e);
		}
			
		return null;
	}
    
    static String getLink(String link, boolean isSoundcloud){
		try {
			// The shared client is created only once. Consent is marked accepted right after
			// creation, and a failure there is logged without stopping the lookup.
			if (DataClient.getInstance() == null) {
				DataClient.init(new OkHttpClient.Builder());
				try {
					YoutubeParsingHelper.setConsentAccepted(true);
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
			// NewPipe is initialised once, with the device's language and country, on the shared
			// client.
			if (NewPipe.getDownloader() == null)
				NewPipe.init(DataClient.getInstance(), new Localization(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
		} catch (Exception e) {
			Logger.printStackTrace(e);
			// If setup fails, no extraction is attempted.
			return null;
		}

			
		if( ! isSoundcloud) {
			try {
				// The cast needs service 0 to hand back a YouTube extractor; a ClassCastException
				// ends in the catch below.
				YoutubeStreamExtractor ytExtractor = (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(link);

				ytExtractor.fetchPage();
				// bitrate is both the running maximum and the found flag. A stream must be
				// strictly higher, so with 128, 160, 160 the first 160 wins. A stream with bitrate
				// 0 or below is never picked.
				int bitrate = 0;
				String bestAudioUrl = StringResolver.getEmpty();
				for (AudioStream stream : ytExtractor.getAudioStreams()) {
				
					if (stream.getAverageBitrate() > bitrate && stream.isUrl() && stream.getFormat() != null && stream.getFormat().getSuffix().equalsIgnoreCase(StringResolver.getString(R.string.OtherDevelopmenteditSynonymsCeremonial))) {
						bitrate = stream.getAverageBitrate();
						bestAudioUrl = stream.getContent();

					}
				}
				// A bitrate of 0 means no stream passed the filter.
				if (bitrate > 0 && bestAudioUrl != null && !bestAudioUrl.isEmpty()) {
					return bestAudioUrl;

				}
				return null;

			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		} else {
			try {
				// The same selection runs on the SoundCloud service (1), matched against a
				// different suffix string.
				SoundcloudStreamExtractor scExtractor = (SoundcloudStreamExtractor) NewPipe.getService(1).getStreamExtractor(link);

				scExtractor.fetchPage();
				int bitrate = 0;
				String bestAudioUrl = StringResolver.getEmpty();
				for (AudioStream stream : scExtractor.getAudioStreams()) {
					if (stream.getAverageBitrate() > bitrate && stream.isUrl() && stream.getFormat() != null && stream.getFormat().getSuffix().equalsIgnoreCase(StringResolver.getString(R.string.PlacesRanMonths))) {
						bitrate = stream.getAverageBitrate();
						bestAudioUrl = stream.getContent();

					}
				}
				if (bitrate > 0 && bestAudioUrl != null && ! bestAudioUrl.isEmpty() ){
					return bestAudioUrl;

				}
				return null;

			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
		// Reached only when extraction threw.
		return null;
    }

    @Override
    protected int getType() {
        // Audio links are type 0; the video resolver returns 1.
        return 0;
    }
}
