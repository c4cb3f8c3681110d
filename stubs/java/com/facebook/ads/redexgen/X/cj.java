// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The end of a chain: collects the lines (and passes them on when it has a next sink).
package com.facebook.ads.redexgen.X;

public final class cj extends Lf {
    private final StringBuilder text = new StringBuilder();
    private final Lf next;

    public cj(Lf next) {
        this.next = next;
    }

    @Override
    public void A00(String line) {
        text.append(line).append('\n');
        if (next != null) next.A00(line);
    }

    @Override
    public void flush() {
        if (next != null) next.flush();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
