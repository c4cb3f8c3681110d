// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// A crash entry: its message, its own stack lines and those of its causes.
package com.facebook.ads.redexgen.X;

import java.util.List;

public final class Le {
    private final String message;
    private final List<String> frames;
    private final List<String> causes;

    public Le(String message, List<String> frames, List<String> causes) {
        this.message = message;
        this.frames = frames;
        this.causes = causes;
    }

    public List<String> A00() {
        return causes;
    }

    public List<String> A01() {
        return frames;
    }

    public String A02() {
        return message;
    }
}
