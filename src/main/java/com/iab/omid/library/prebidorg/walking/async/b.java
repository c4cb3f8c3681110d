/*
 * An AsyncTask base whose String result subclasses produce in the background; when the task
 * completes it passes itself to the optional listener, and subclasses exchange JSON through the
 * protected b field.
 */
package com.iab.omid.library.prebidorg.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b extends AsyncTask<Object, Void, String> {
    private a_2 a;
    protected final b_2 b;

    // Notifies the listener, if any, once the background work has finished.
    @Override
    protected void onPostExecute(String result) {
        a_2 listener = a;
        if (listener != null) {
            listener.a(this);
        }
    }

    /**
     * Uses the given pool, not the default serial executor.
     */
    public void a(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    public b(b_2 provider) {
        b = provider;
    }

    public void a(a_2 listener) {
        a = listener;
    }

    public interface b_2 {
        JSONObject a();

        void a(JSONObject json);
    }

    public interface a_2 {
        void a(b task);
    }
}
