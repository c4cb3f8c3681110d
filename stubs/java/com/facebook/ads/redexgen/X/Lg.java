// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// A Writer that hands complete lines to a sink.
package com.facebook.ads.redexgen.X;

import java.io.Writer;

public final class Lg extends Writer {
    private final Lf sink;
    private final StringBuilder line = new StringBuilder();

    public Lg(Lf sink) {
        this.sink = sink;
    }

    @Override
    public void write(char[] chars, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = chars[i];
            if (c == '\n') {
                sink.A00(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    @Override
    public void flush() {
        if (line.length() > 0) {
            sink.A00(line.toString());
            line.setLength(0);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
