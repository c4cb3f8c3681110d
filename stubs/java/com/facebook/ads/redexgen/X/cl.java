// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Cuts each line to a most length.
package com.facebook.ads.redexgen.X;

public final class cl extends Lf {
    private final Lf next;
    private final int maxLength;

    public cl(Lf next, int maxLength) {
        this.next = next;
        this.maxLength = maxLength;
    }

    @Override
    public void A00(String line) {
        next.A00(line.length() > maxLength ? line.substring(0, maxLength) : line);
    }

    @Override
    public void flush() {
        next.flush();
    }
}
