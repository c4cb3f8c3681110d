/*
 * A StreamLinkTask engine whose background step waits three seconds and then returns the fixed
 * string "5". It identifies itself by name, by type 0 and by engine id 9000.
 */
package com.zenrorio.lfm;

import android.content.Context;

public class FelixEngine extends StreamLinkTask {
    @Override
    protected String backgroundProcess() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // The interruption is only logged and swallowed, so the same result is still returned.
            Logger.printStackTrace(e);
        }

        return "5";
    }

    @Override
    protected String getName() {
        return "Felix";
    }

    @Override
    protected int getType() {
        return 0;
    }


    FelixEngine(VideoTrack track, Context context, boolean isAudio, DownloadResultListener resultHandler) {
        super(track, context, isAudio, resultHandler);
        // Set after super(), so this value replaces anything the base constructor assigned.
        this.engineID = 9000;
    }

}
