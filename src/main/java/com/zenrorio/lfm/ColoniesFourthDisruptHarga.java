/*
 * Keeps a process-wide pool of key strings, seeded on first use with one string resource.
 * getRandomKey prefers the key last marked successful and otherwise picks a random pool entry.
 * removeKey drops a key and forgets the remembered success, so the next call picks randomly again.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class ColoniesFourthDisruptHarga {
    private static CopyOnWriteArrayList<String> keys;
    private static final Random rand = new Random();
    private static volatile String lastSuccesfulKey;

    static synchronized void addKey(Context context, String key) {
        init(context);
        if (!keys.contains(key))
            keys.add(key);
    }

    static synchronized String getRandomKey(Context context) {
        try {
            init(context);
            // A remembered successful key is returned without consulting the pool at all.
            if (lastSuccesfulKey != null) {
                return lastSuccesfulKey;
            }
            if (keys.isEmpty())
                return null;

            return keys.get(randInt(0, keys.size() - 1));
        } catch (Exception e) {
            PreventedFounderPossessing.printStackTrace(e);
        }
        return null;
    }

    public static synchronized void init(Context context) {
        if (keys == null) {
            keys = new CopyOnWriteArrayList<>();
            keys.add(EvidencePrehistoricTwothirdsYanSometimes.get(context, R.string.DependentTodayJoseph));
        }
    }

    /**
     * Unsynchronized; reports empty until init has run.
     */
    public static boolean isEmpty() {
        return keys == null || keys.isEmpty();
    }

    private static int randInt(int min, int max) {
        // Both bounds are inclusive: randInt(0, 2) returns nextInt(3) + 0, a value from 0 to 2.
        return rand.nextInt((max - min) + 1) + min;
    }

    static synchronized void removeKey(String key) {
        if (keys != null) {
            keys.remove(key);
        }
        lastSuccesfulKey = null;
    }

    static void setSuccesfulKey(String key) {
        lastSuccesfulKey = key;
    }
}
