/*
 * Performs blocking GET, HEAD and form POST requests and hands back the response body as a string.
 * Each request method first calls init, which builds the shared static clients on first use;
 * GetResponseFast uses the 5-second client and the others use the 10-second one. The GET and POST
 * methods recurse with a retry count that starts at 0. Both network errors and non-success
 * statuses become an IOException, which is logged, and MaxRetriesException is thrown once the
 * count reaches MAX_RETRIES.
 */
package com.zenrorio.lfm;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP helpers over two lazily built clients: a 10-second one and a 5-second "fast" one.
 * They must not run on the main thread.
 */
public class EarlierDesHakluytKauman {
    /**
     * Built once by init and then shared by every call to getStatus, GetResponse and Post, and by
     * callers of getClient.
     */
    private static OkHttpClient client;
    /**
     * Read only by GetResponseFast.
     */
    private static OkHttpClient clientFast;

    /**
     * 1 means at most two attempts, with the retry following at once and no delay.
     */
    private static int MAX_RETRIES = 1;

    /**
     * Builds each client only while its field is still null, so later calls reuse the same
     * instances. Both clients follow redirects and let OkHttp retry a failed connection on its
     * own, beneath the attempt count kept here.
     */
    private static void init() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        if (clientFast == null) {
            clientFast = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }
    }

    /**
     * Builds the 10-second client first if no request has run yet, so callers never receive null.
     */
    public static OkHttpClient getClient() {
        init();
        return client;
    }

    /**
     * Starts at retry count 0, so with MAX_RETRIES of 1 a failing URL is requested twice before
     * MaxRetriesException.
     */
    public static String GetResponseFast(String url) throws MaxRetriesException {
        return GetResponseFast(url, 0);
    }

    /**
     * Trace with MAX_RETRIES 1: a first reply of 503 sets code to 503 and recurses with retries 1.
     * If the second attempt then times out, code in that call is still -1, so the exception
     * reports -1 and reflects only the last attempt.
     */
    private static String GetResponseFast(String url, int retries) throws MaxRetriesException {
        Request request;
        Response response;
        // Stays -1 when no HTTP response arrived, so MaxRetriesException can tell network errors
        // from status codes.
        int code = -1;
        init();
        try {
            request = new Request.Builder()
                    .url(url)
                    .build();
            response = clientFast.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                // The whole body is read into memory before the response is closed, because an
                // OkHttp body cannot be read after close.
                String s = body.string();
                response.close();
                return s;
            } else {
                code = response.code();
                response.close();
                // Turns a non-success status into an IOException so it takes the same retry path
                // as a network error.
                throw new IOException(response.toString());
            }
        } catch (IOException e) {
            Logger.printStackTrace(e);
            if (retries >= MAX_RETRIES) {
                throw new MaxRetriesException(code);
            }
            // Each retry runs in a new call frame with a fresh request and its own code.
            return GetResponseFast(url, retries + 1);
        }
    }

    /**
     * Sends a HEAD request and reports whether the status is a success. Any exception returns
     * default_result instead.
     */
    static boolean getStatus(String url, boolean default_result) {
        try {
            Request request;
            Response response;
            init();
            try {
                request = new Request.Builder()
                        .url(url)
                        .head()
                        .build();
                // Redirects are followed by the client, so the status checked is that of the final
                // response.
                response = client.newCall(request).execute();
                // Any 2xx status gives true and a 4xx or 5xx gives false; default_result comes
                // back only when an exception is thrown, such as a malformed URL or a timeout.
                return response.isSuccessful();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return default_result;
    }

    static String GetResponse(String url) throws MaxRetriesException {
        return GetResponse(url, 0, false);
    }

    /**
     * isGitHubFetch is passed unchanged into every retry, so each attempt makes the same header
     * choice.
     */
    static String GetResponse(String url, boolean isGitHubFetch) throws MaxRetriesException {
        return GetResponse(url, 0, isGitHubFetch);
    }

    /**
     * Follows the same flow as GetResponseFast but on the 10-second client, and the optional
     * header is resolved again on each attempt.
     */
    private static String GetResponse(String url, int retries, boolean isGitHubFetch) throws MaxRetriesException {
        int code = -1;
        Request request;
        Response response;
        init();
        try {
            // The header name and value come from string resources. If reading them fails, the
            // request goes out without the header.
            if (isGitHubFetch) {
                try {
                    String token = "";
                        token = StringResolver.getString(R.string.InfluentialAnyTantuDegreesPorts);

                    request = new Request.Builder()
                            .addHeader(StringResolver.getString(R.string.PeradabanBirdHeartlandIiiSpiceproducing), token)
                            .url(url)
                            .build();
                } catch (Exception e) {
                    e.printStackTrace();
                    request = new Request.Builder()
                            .url(url)
                            .build();
                }
            } else {
                request = new Request.Builder()
                        .url(url)
                        .build();
            }
            // Both branches above leave request set, so it is always assigned by this point.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                response.close();

                return s;
            } else {
                code = response.code();
                response.close();
                throw new IOException(response.toString());
            }
        } catch (IOException e) {
            Logger.printStackTrace(e);
            if (retries >= MAX_RETRIES) {
                throw new MaxRetriesException(code);
            }
            return GetResponse(url, retries + 1, isGitHubFetch);
        }
    }

    /**
     * Sends postBody as a form. Unlike GET, failure throws MaxRetriesException without a code, so
     * getCode() returns 0.
     */
    public static String Post(String url, Map<String, String> postBody) throws MaxRetriesException {
        return Post(url, postBody, 0);
    }

    /**
     * The retries argument is public, so a caller passing MAX_RETRIES or more gets one attempt and
     * then the exception.
     */
    public static String Post(String url, Map<String, String> postBody, int retries) throws MaxRetriesException {
        Request request;
        Response response;
        init();
        try {
            FormBody.Builder b = new FormBody.Builder();
            // Each map entry becomes one URL-encoded form field in the map's iteration order; an
            // empty map sends an empty form body.
            for (Map.Entry<String, String> h : postBody.entrySet()) {
                b.add(h.getKey(), h.getValue());
            }
            FormBody requestBody = b.build();
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                String s = body.string();
                response.close();
                return s;
            } else {
                response.close();
                throw new IOException(response.toString());
            }
        } catch (IOException e) {
            Logger.printStackTrace(e);
            if (retries >= MAX_RETRIES) {
                // No status is passed, so callers cannot tell a rejected request from a network
                // error on this path.
                throw new MaxRetriesException();
            }
            return Post(url, postBody, retries + 1);
        }
    }

    public static String Post(String url, Map<String, String> postBody, Map<String, String> headers) throws MaxRetriesException {
        return Post(url, postBody, headers, 0);
    }

    /**
     * Works like the two-map Post, except that each header entry is added to the builder before
     * the URL and body are set.
     */
    public static String Post(String url, Map<String, String> postBody, Map<String, String> headers, int retries) throws MaxRetriesException {
        Request request;
        Response response;
        init();
        try {
            FormBody.Builder b = new FormBody.Builder();
            for (Map.Entry<String, String> h : postBody.entrySet()) {
                b.add(h.getKey(), h.getValue());
            }
            FormBody requestBody = b.build();
            Request.Builder r = new Request.Builder();
            // Headers are added, not replaced, so repeated names are all sent.
            for (Map.Entry<String, String> h : headers.entrySet()) {
                r.addHeader(h.getKey(), h.getValue());
            }
            request = r
                    .url(url)
                    .post(requestBody)
                    .build();
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                String s = body.string();
                response.close();
                return s;
            } else {
                response.close();
                throw new IOException(response.toString());
            }
        } catch (IOException e) {
            Logger.printStackTrace(e);
            if (retries >= MAX_RETRIES) {
                throw new MaxRetriesException();
            }
            // Both maps are read again on the retry, so the second attempt sends their contents as
            // they are at that moment.
            return Post(url, postBody, headers, retries + 1);
        }
    }

    /**
     * Thrown when the last allowed attempt fails. The code is the last HTTP status, -1 for no
     * response, or 0 when it is not set.
     */
    public static class MaxRetriesException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Stays 0 when the no-argument constructor is used, as both Post variants do.
         */
        private int code;

        public MaxRetriesException(int code) {
            this.code = code;
        }

        public MaxRetriesException() {}

        public int getCode() {
            return code;
        }
    }
}
