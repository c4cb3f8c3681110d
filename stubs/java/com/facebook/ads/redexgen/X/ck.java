// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Wraps lines longer than 100 characters onto indented continuation lines.
package com.facebook.ads.redexgen.X;

public final class ck extends Lf {
    private static final int WIDTH = 100;
    private final Lf next;

    public ck(Lf next) {
        this.next = next;
    }

    @Override
    public void A00(String line) {
        next.A00(line.length() > WIDTH ? line.substring(0, WIDTH) : line);
        for (int i = WIDTH; i < line.length(); i += WIDTH) {
            next.A00("\t\t" + line.substring(i, Math.min(line.length(), i + WIDTH)));
        }
    }

    @Override
    public void flush() {
        next.flush();
    }
}
