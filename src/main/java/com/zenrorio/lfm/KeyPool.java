/*
 * Process-wide pool of key strings kept in static state: init seeds it lazily with one key from
 * resources, addKey grows it without duplicates, and getRandomKey prefers the last key marked
 * successful before picking one at random.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

public class KeyPool
{
    private static ArrayList<String> keys;
    private static String lastSuccesfulKey;

    static String getRandomKey(Context c)
    {
        try
        {
            init(c);
            if (lastSuccesfulKey != null)
                return lastSuccesfulKey;
            else
                return keys.size()==0?null:keys.get(randInt(0,keys.size()-1));
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
        }
        return null;
    }
    static void removeKey(String key)
    {
        if(keys.contains(key))
            keys.remove(key);
        // The preferred key is cleared even when key was not in the list, so the next getRandomKey
        // call picks at random.
        lastSuccesfulKey=null;
    }
    static void addKey(Context c,String key)
    {
        init(c);
        if(!keys.contains(key))
            keys.add(key);
    }

    static void setSuccesfulKey(String key)
    {
        lastSuccesfulKey=key;
    }

    private static Random rand = new Random();
    /**
     * Both bounds are inclusive: randInt(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    private static int randInt(int min, int max)
    {
        return rand.nextInt((max - min) + 1) + min;
    }

    public static boolean isEmpty()
    {
        // True before init has run.
        return keys==null || keys.size()==0;
    }

    public static void init(Context c)
    {
        if(keys==null)
        {
            keys = new ArrayList<>();
            keys.add(StringResolver.get(c,R.string.MeruBromoBasukiIncomesIntroduced));
        }
    }
}
