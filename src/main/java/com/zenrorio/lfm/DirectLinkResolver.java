/*
 * A StreamLinkTask variant that resolves with no network work, tagged engine 31 and type 0, with
 * its display name read from a string resource.
 */
package com.zenrorio.lfm;

import android.content.Context;

/**
 * Performs no lookup: the song's youtubeURL field is returned unchanged as the resolved link.
 */
public class DirectLinkResolver extends StreamLinkTask {
	private boolean success = false;
	
	DirectLinkResolver(VideoTrack song, Context context, boolean isStreamRequest, DownloadResultListener resultHandler){
		super(song, context, isStreamRequest, resultHandler);
		engineID = 31;
	}
	
	@Override
	protected String getName() {
		Context context = c.get();
		if( context != null ){
			return StringResolver.get(context, R.string.ProducerTantuBoundless);
		}		
		// When c yields no context, the name falls back to the empty string rather than null.
		return StringResolver.getEmpty();
	}

	@Override
	protected String backgroundProcess() {
		return t.youtubeURL;
	}

	@Override
	protected int getType() {
		return 0;
	}

}
