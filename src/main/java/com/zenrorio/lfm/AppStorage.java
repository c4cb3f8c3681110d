package com.zenrorio.lfm;

import android.content.Context;

import java.io.File;

/**
 * The app's own storage at start-up: makes sure its files and cache folders exist and notes the
 * free space in the log.
 */
final class AppStorage {

    private static final AppStorage INSTANCE = new AppStorage();

    private AppStorage() { }

    static AppStorage getInstance() {
        return INSTANCE;
    }

    void init(Context context) {
        File files = context.getFilesDir();
        File cache = context.getCacheDir();
        if (files != null && !files.exists() && !files.mkdirs()) Diagnostics.w("Storage: files dir unavailable");
        if (cache != null && !cache.exists() && !cache.mkdirs()) Diagnostics.w("Storage: cache dir unavailable");
        Diagnostics.i("Storage: free=" + (files != null ? files.getUsableSpace() / (1024 * 1024) : -1) + "MB");
    }
}
