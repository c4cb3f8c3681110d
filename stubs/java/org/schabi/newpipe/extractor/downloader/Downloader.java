// Stand-in for the NewPipe extractor (not served to this build): the HTTP seam. The app supplies the subclass
// (DataClient, on OkHttp); every request of the stand-in extractor goes through execute().
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
