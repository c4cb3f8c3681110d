/*
 * Both add overloads do nothing; send only calls MainActivity.isLimited with the context and
 * prints any exception from it instead of rethrowing it.
 */
package com.zenrorio.lfm;

import android.content.Context;

class AnalyticsLogger {

    static void add(String key) {}

    static void add(String key, String value) { }

    static void send(Context context, Throwable t) {
        try {
            MainActivity.isLimited(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
