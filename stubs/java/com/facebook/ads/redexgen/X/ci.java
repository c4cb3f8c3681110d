// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Sends the first lines (the exception and its message) straight to the end of the chain, the rest through the chain.
package com.facebook.ads.redexgen.X;

public final class ci extends Lf {
    private final cj header;
    private final int headerLines;
    private final Lf rest;
    private int seen;

    public ci(cj header, int headerLines, Lf rest) {
        this.header = header;
        this.headerLines = headerLines;
        this.rest = rest;
    }

    @Override
    public void A00(String line) {
        if (seen++ < headerLines) header.A00(line);
        else rest.A00(line);
    }

    @Override
    public void flush() {
        rest.flush();
    }
}
