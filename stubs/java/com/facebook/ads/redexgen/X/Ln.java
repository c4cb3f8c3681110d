// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The kind of network connection.
package com.facebook.ads.redexgen.X;

public enum Ln {
    /** 2G */
    A03,
    /** 3G */
    A04,
    /** 4G */
    A05,
    /** another network type, such as Wi-Fi */
    A06,
    /** no connection */
    A07,
    /** unknown, or not allowed to look */
    A08
}
