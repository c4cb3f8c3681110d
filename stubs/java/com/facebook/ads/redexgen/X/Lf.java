// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// A sink of text lines; a chain of them formats a stack trace.
package com.facebook.ads.redexgen.X;

public abstract class Lf {
    /** Takes one line, without its line break. */
    public abstract void A00(String line);

    /** Called once all lines are in. */
    public void flush() {}
}
