// Stand-in for the NewPipe extractor (not served to this build): which audio track of a video a stream carries.
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType { ORIGINAL, DUBBED }
