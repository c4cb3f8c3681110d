// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Keeps the first and the last lines, and counts the ones left out between them.
package com.facebook.ads.redexgen.X;

import java.util.ArrayDeque;

public final class cm extends Lf {
    private final Lf next;
    private final int head;
    private final int tail;
    private final ArrayDeque<String> last = new ArrayDeque<>();
    private int seen;

    public cm(Lf next, int head, int tail) {
        this.next = next;
        this.head = head;
        this.tail = tail;
    }

    @Override
    public void A00(String line) {
        seen++;
        if (seen <= head) {
            next.A00(line);
            return;
        }
        last.addLast(line);
        if (last.size() > tail) last.removeFirst();
    }

    @Override
    public void flush() {
        int skipped = seen - head - last.size();
        if (skipped > 0) next.A00("\t... " + skipped + " more");
        while (!last.isEmpty()) next.A00(last.removeFirst());
        next.flush();
    }
}
