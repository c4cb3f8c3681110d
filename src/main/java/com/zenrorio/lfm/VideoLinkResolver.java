/*
 * Resolves a track's YouTube link into a direct video stream URL that also carries audio.
 * backgroundProcess sets up the shared HTTP client and NewPipe once, as the audio resolver does.
 * It then fetches the page through service 0 and picks the non-video-only stream with the highest
 * resolution under 800. Failures are logged and give null.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class VideoLinkResolver extends StreamLinkTask {
	VideoLinkResolver(VideoTrack song, Context context, boolean isStreamRequest, DownloadResultListener resultHandler){
		super(song, context, isStreamRequest, resultHandler);
		engineID = 100;
	}

	@Override
	protected String backgroundProcess() {
		try {

			String link = t.youtubeURL;
			try {

				if( DataClient.getInstance()==null){
					DataClient.init(new OkHttpClient.Builder());
					try{
						YoutubeParsingHelper.setConsentAccepted(true);
					}catch (Exception e){
						Logger.printStackTrace(e);
					}
				}

				if( NewPipe.getDownloader() == null)
					NewPipe.init(DataClient.getInstance(), new Localization(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));

				YoutubeStreamExtractor ytExtractor = (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(link);
				ytExtractor.fetchPage();

				int bitrate = 0;
				String bestVideoUrl = "";
				for(VideoStream stream : ytExtractor.getVideoStreams()) {
					// The label is cut at the first "p" and stripped to digits, so "720p60" gives
					// 720. A label without digits gives an empty string, and parseInt throws,
					// ending the whole lookup with null.
					int res = Integer.parseInt(stripNonDigits(stream.getResolution().split("p")[0]));
					// Here bitrate holds the best resolution so far. The bound keeps 720 but
					// rejects 1080, and video-only streams are skipped because they have no audio.
					if( res > bitrate && stream.isUrl() && ! stream.isVideoOnly() && res < 800) {
						bitrate = res;
						bestVideoUrl = stream.getContent();
					}
				}
				if( bitrate > 0 && bestVideoUrl != null && ! bestVideoUrl.isEmpty() ){
					return bestVideoUrl;
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String stripNonDigits(
			final CharSequence input){
		final StringBuilder sb = new StringBuilder(input.length());
		for(int i = 0; i < input.length(); i++){
			final char c = input.charAt(i);
			// keep only the ASCII digits '0'..'9'
			if(c > 47 && c < 58){
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected String getName() {
		// A fixed name, so unlike the audio resolver no context is needed.
		return "Edge";
	}

	@Override
	protected int getType() {
		// Video links are type 1; audio links are type 0.
		return 1;
	}

	
}
