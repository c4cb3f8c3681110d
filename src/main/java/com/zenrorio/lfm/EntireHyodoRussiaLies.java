/*
 * Holds process-wide state for the app: a static reference to the running Application, a limited
 * flag kept as a string, and a flag for failed direct writes. onCreate sets up FileDownloader with
 * a per-download connection count and 8-second connect and read timeouts.
 */
package com.zenrorio.lfm;

import androidx.multidex.MultiDexApplication;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

/**
 * Application class that keeps a static instance and sets up FileDownloader once at start.
 */
public class EntireHyodoRussiaLies extends MultiDexApplication {

    private static EntireHyodoRussiaLies instance;
    private static String limitedString = String.valueOf(0);
    private static boolean isDirectWriteFailed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Downloads whose path ends with the resolved resource string get one connection, and all
        // others get a count based on their size.
        FileDownloader.setupOnApplicationOnCreate(this)
            .connectionCountAdapter((downloadId, url, path, totalLength) -> {
                if (path.endsWith(StringResolver.get(getApplicationContext(), R.string.HighwaysResidentsFestschrift))) {
                    return 1;
                }
                // Long division truncates before rounding: 23 MiB gives 4 chunks, 12 MiB gives 2
                // and is raised to 3, and 200 MiB gives 40 and is capped at 20.
                int chunks = Math.max(3, Math.round(totalLength / (5 * 1024 * 1024)));
                if (chunks > 20) chunks = 20;
                return chunks;
            })
           .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                    .connectTimeout(8_000) // set connection timeout.
                    .readTimeout(8_000) // set read timeout.
            )).commit();
    }

    /**
     * Also set here so getContext() works before onCreate runs.
     */
    public EntireHyodoRussiaLies() {
        instance = this;
    }

    /**
     * Limited unless limitedString holds this class's name, so the initial "0" starts out limited.
     */
    public static boolean isLimited() {
        return !limitedString.equals(EntireHyodoRussiaLies.class.getName());
    }

    public static void setLimited(boolean b) {
        // true stores "0" and false stores this class's name, so setLimited(false) makes isLimited
        // return false.
        limitedString = b ? String.valueOf(0) : EntireHyodoRussiaLies.class.getName();
    }

    public static EntireHyodoRussiaLies getContext() {
        // Is null until an instance of this class has been constructed.
        return instance;
    }

    public static String getLimitedString() {
        return limitedString;
    }

    public static boolean isDirectWriteFailed() {
        return isDirectWriteFailed;
    }

    public static void setDirectWriteFailed(boolean b) {
        isDirectWriteFailed = b;
    }

    /**
     * Any value other than this class's name makes isLimited return true.
     */
    public static void setLimitedString(String limitedString) {
        EntireHyodoRussiaLies.limitedString = limitedString;
    }
}
