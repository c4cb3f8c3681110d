/*
 * Downloads an update file over HttpURLConnection into the directory from MainActivity.getDir(0)
 * and reports start, whole-percent progress, completion and failure to an UpdateDownloadListener.
 * doInBackground returns 0 on success and -1 on failure, and onPostExecute picks the callback from
 * that code, passing the written File kept in a field.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadTask extends AsyncTask<Object, Integer, Integer> {


    public interface UpdateDownloadListener {
        void onUpdateDownloadStarted();
        void onUpdateDownloadProgressChanged(int progress);
        void onUpdateDownloadFinished(File outputFile);
        void onUpdateDownloadError();
    }

    private Context context;
    private UpdateDownloadListener listener;
    private File outputFile;
    private String link;

    public UpdateDownloadTask(Context context, String link, UpdateDownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.link = link;
    }

    @Override
    protected void onPreExecute() {
        listener.onUpdateDownloadStarted();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // A null or empty link falls back to the configured update URL; the request method
            // also comes from resources.
            URL url = new URL((link!=null && !link.isEmpty()?link:StringResolver.get(context, R.string.update_url)));
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(StringResolver.get(context, R.string.update_request_method));
            c.setDoOutput(true);
            c.connect();

            // Fall back to the default update link
            if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                c.disconnect();
                url = new URL(StringResolver.get(context, R.string.update_url));
                c = (HttpURLConnection) url.openConnection();
            }

            File PATH = MainActivity.getDir(0);
            // A null directory ends the task with -1 before any file is opened.
            if (PATH!=null) {
                outputFile = new File(PATH.getAbsolutePath());

                outputFile.mkdirs();
                outputFile = new File(outputFile, StringResolver.get(context, R.string.update_file_name));
                fos = new FileOutputStream(outputFile);

                is = c.getInputStream();
                // With no length header this is -1, so no progress is published, but the file is
                // still written.
                long fileLength = c.getContentLength();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                long total = 0;
                int prevPercent=-1;

                while ((len1 = is.read(buffer)) != -1) {
                    total += len1;
                    if (fileLength > 0) {
                        // Whole percent received, such as 51200 of 204800 bytes giving 25, sent
                        // only when it differs from the last value sent.
                        int progress = (int) (total * 100 / fileLength);
                        if (prevPercent!=progress) {
                            publishProgress(progress);
                            prevPercent=progress;
                        }
                    }
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
            } else {
                return -1;
            }
        } catch (Exception e){
            Logger.printStackTrace(e);
            return -1;
        } finally {
            // Runs on every path, closing the streams again and disconnecting, with close errors
            // ignored.
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
            if (c != null) {
                c.disconnect();
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        if (returnCode==0)
            listener.onUpdateDownloadFinished(outputFile);
        else
            listener.onUpdateDownloadError();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Delivers each published percent to the listener on the main thread.
        listener.onUpdateDownloadProgressChanged(values[0]);
        super.onProgressUpdate(values);
    }
}
