/*
 * Base for AsyncTask jobs that resolve a download URL for a VideoTrack and report the outcome to a
 * DownloadResultListener. onPreExecute announces the start. doInBackground returns either a URL
 * string or one of the ERR_ codes, and onPostExecute sends that string to the completion or the
 * error callback. Subclasses supply the lookup through backgroundProcess, plus the media type and
 * a name. Before calling it, the base may fill in audio metadata and may return a URL from a
 * DatabaseHelper Failed record for this video and type.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloadTask  extends AsyncTask<Object,Integer,String>
{
    public final static int TYPE_AUDIO=0;
    public final static int TYPE_VIDEO=1;

    /**
     * Error codes share the String result channel with URLs; none of them parses as a URL, which
     * is how onPostExecute tells them apart.
     */
    public final static  String ERR_NET="0";
    public final static  String ERR_RESP="1";
    public final static  String ERR_UNK="2";
    public final static String ERR_MAX="3";
    public final static String ERR_TOO_LONG="4";
    public final static String ERR_FAKE="5";

    protected abstract String backgroundProcess();
    protected abstract int getType();
    protected abstract String getName();

    /**
     * Weak so a running task does not keep the Context alive; when it has been cleared,
     * doInBackground skips the metadata and stored-URL steps and goes straight to
     * backgroundProcess.
     */
    protected WeakReference<Context> contextRef;

    private final DownloadResultListener listener;



    VideoTrack item;
    private final boolean isStreamRequest;


    /**
     * UpdateChecker replaces ENGINES with a non-empty array from its server reply; BASE_ENGINES
     * starts with the same values.
     */
    public static int[] ENGINES=new int[]{3,7,10};
    public static int[] BASE_ENGINES=new int[]{3,7,10};

    /**
     * Stays -1 unless a reused stored URL carries an engine above 0; both listener callbacks
     * receive it.
     */
    int engineID = -1;
    public DownloadTask(VideoTrack item, Context context, boolean isStreamRequest, DownloadResultListener listener)
    {
        this.item = item;
        this.isStreamRequest = isStreamRequest;
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        listener.onDownloadStarted(item, isStreamRequest,getType());
        super.onPreExecute();
    }
    @Override
    protected String doInBackground(Object... params)
    {
        try
        {
            if(MainActivity.laterSelected)
            {
                // If the sleep is interrupted, the exception is logged and the normal lookup below
                // runs instead of returning ERR_FAKE.
                Thread.sleep(3000);
                return ERR_FAKE;
            }
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
        }
        Context c = contextRef.get();
        if (c != null) {
            if (getType() == DownloadTask.TYPE_AUDIO) {
                // Only audio items without an album are looked up; each metadata field is
                // overwritten only when the lookup returns a non-null value, and a thrown error
                // stops further updates but keeps those already made.
                if (item.album == null) {
                    try {
                        ITunesSongLookup tempItem = new ITunesSongLookup(item.title, c);
                        if (tempItem.isSucceed()) {
                            if (tempItem.getSongAlbum() != null)
                                item.metaData.setAlbum(tempItem.getSongAlbum());
                            if (tempItem.getSongArtist() != null)
                                item.metaData.setArtist(tempItem.getSongArtist());
                            if (tempItem.getSongName() != null)
                                item.metaData.setTitle(tempItem.getSongName());
                            if (tempItem.getArtworkUrlCustomSized(1000, contextRef.get()) != null)
                                item.metaData.setArtworkURL(tempItem.getArtworkUrlCustomSized(1000, c));
                        }
                    } catch (Throwable t) {
                        Logger.printStackTrace(t);
                    }
                }
            }
            DatabaseHelper.Failed failed =
                    DatabaseHelper.getInstance(c).getFailed(item.videoId, getType());
            // A stored URL is returned only if HttpHelper.getStatus reports it as reachable, and
            // returning it skips backgroundProcess entirely.
            if (failed != null && failed.URL != null) {
                if (HttpHelper.getStatus(failed.URL, false)) {
                    if (failed.engine > 0)
                        engineID = failed.engine;
                    return failed.URL;
                }
            }
        }
        return backgroundProcess();
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            // Any result that does not parse as a URL is reported with its ERR_ code, or as
            // ERR_UNK when it is null or not one of the ERR_ codes.
            URL dwUrl = new URL(result);
            listener.onDownloadComplete(item, isStreamRequest, result,getType(),getEngineId());
        }
        catch (MalformedURLException e)
        {
            // For example "5" passes through as ERR_FAKE, while "9" or null becomes ERR_UNK.
            String code = (ERR_NET.equals(result) || ERR_RESP.equals(result) || ERR_MAX.equals(result)
                    || ERR_TOO_LONG.equals(result) || ERR_FAKE.equals(result)) ? result : ERR_UNK;
            listener.onDownloadError(item, isStreamRequest, getEngineId(),code,getType(),false);
        }

        super.onPostExecute(result);
    }

    private int getEngineId()
    {
        return engineID;
    }
}
