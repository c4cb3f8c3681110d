/*
 * Wraps two lazily built OkHttp clients behind static helpers that fetch a URL's body as a string,
 * post form fields, or probe a URL with a HEAD request. Each public or package entry point calls
 * init first, so the shared clients exist before use; the standard client uses 10-second timeouts
 * and the fast one 5 seconds. Each fetch or post turns a non-2xx status or a missing body into an
 * IOException. The catch block then retries by calling the method again with the attempt counter
 * raised by one, so MAX_RETRIES of 1 allows two attempts in total. When attempts run out, the
 * failure is logged to Diagnostics and surfaced as MaxRetriesException.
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

public class HttpHelper {
    /**
     * Signals that all attempts failed; code holds the HTTP status of the last non-2xx response on
     * the GET paths, -1 when that attempt failed before a status was read, and 0 from the
     * no-argument constructor used by the Post paths.
     */
    public static class MaxRetriesException extends Exception {
        private static final long serialVersionUID = 1L;
        private int code;
        public MaxRetriesException() { }
        public MaxRetriesException(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }

    };
    /**
     * Shared standard client, created once by init and used by every call except the fast GETs;
     * PostBounded derives a per-call copy from it.
     */
    private static OkHttpClient client;
    /**
     * Shorter-timeout client used only by GetResponseFast.
     */
    private static OkHttpClient clientFast;
    /**
     * Counts retries after the first attempt: counter 0 fails, the retry runs with 1, and since 1
     * < 1 is false the second failure throws.
     */
    private static final int MAX_RETRIES = 1;
    static String GetResponse(String url) throws MaxRetriesException{
        return GetResponse(url,0,false);
    }

    static String GetResponse(String url, boolean spotifyApiRequestHeader) throws MaxRetriesException{
        return GetResponse(url,0,spotifyApiRequestHeader);
    }

    /**
     * Builds the GET, optionally adding a header whose name and value come from string resources,
     * and returns the body text; iterator counts the attempts already made.
     */
    private static String GetResponse(String url, int iterator, boolean spotifyApiRequestHeader) throws MaxRetriesException {
        init();
        // Stays -1 unless a non-2xx status arrives, so network errors and empty bodies report -1
        // in the exception.
        int code = -1;
        try {
            Request request;
            if(spotifyApiRequestHeader) {
                try {
                    String token = StringResolver.getString(R.string.request_header_value);
                    String authorization = StringResolver.getString(R.string.request_header_name);
                    request = new Request.Builder().addHeader(authorization, token).url(url).build();
                }
                catch (Exception e) {
                    // If either resource lookup or the header build fails, the request goes out
                    // without the header rather than aborting.
                    Logger.printStackTrace(e);
                    request = new Request.Builder().url(url).build();
                }
            } else {
                request = new Request.Builder().url(url).build();
            }
            // The try-with-resources closes the response on every path, including the thrown
            // IOExceptions that lead to a retry.
            try (Response response = CallScope.execute(client.newCall(request))) {
                if (!response.isSuccessful()) {
                    // Recorded before throwing so the catch block can pass the status into
                    // MaxRetriesException.
                    code = response.code();
                    throw new IOException(response.toString());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                return body.string();
            }
        } catch (IOException e) {
            // A cancelled call is neither logged nor retried; it fails at once with whatever
            // status was seen.
            if (CallScope.currentCancelled())
                throw new MaxRetriesException(code);
            Logger.printStackTrace(e);
            if (iterator < MAX_RETRIES) {
                return GetResponse(url, iterator + 1, spotifyApiRequestHeader);
            }
            try {
                Diagnostics.d("HTTP: GetResponse max retries code=" + code + " err=" + e.getClass().getSimpleName());
            } catch (Exception ignored) {
                Diagnostics.d("HTTP: GetResponse max retries code=" + code);
            }
            throw new MaxRetriesException(code);
        }
    }

    public static String GetResponseFast(String url) throws MaxRetriesException {
        return GetResponseFast(url, null, 0);
    }

    public static String GetResponseFast(String url, String userAgent) throws MaxRetriesException {
        return GetResponseFast(url, userAgent, 0);
    }

    /**
     * Same flow as GetResponse but on clientFast, with an optional User-Agent in place of the
     * resource header; a null or empty userAgent leaves that header unset here.
     */
    private static String GetResponseFast(String url, String userAgent, int iterator) throws MaxRetriesException {
        init();
        int code = -1;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (userAgent != null && !userAgent.isEmpty()) {
                builder.header("User-Agent", userAgent);
            }
            Request request = builder.build();
            try (Response response = CallScope.execute(clientFast.newCall(request))) {
                if (!response.isSuccessful()) {
                    code = response.code();
                    throw new IOException(response.toString());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                return body.string();
            }
        } catch (IOException e) {
            if (CallScope.currentCancelled())
                throw new MaxRetriesException(code);
            Logger.printStackTrace(e);
            // A 404 is not retried when a userAgent was given: code 404 with userAgent set throws
            // after the first failure, while a 404 with no userAgent still gets its second
            // attempt.
            if (iterator < MAX_RETRIES && !((code == 404) && (userAgent != null))) {
                return GetResponseFast(url, userAgent, iterator + 1);
            }
            try {
                Diagnostics.d("HTTP: GetResponseFast max retries code=" + code + " err=" + e.getClass().getSimpleName());
            } catch (Exception ignored) {
                Diagnostics.d("HTTP: GetResponseFast max retries code=" + code);
            }
            throw new MaxRetriesException(code);
        }
    }

    public static String Post(String url, Map<String,String> params) throws MaxRetriesException{
        return Post(url, params,0);
    }

    /**
     * Form-encodes every params entry as the body and posts it on the standard client without
     * going through CallScope, and its exception carries no status code. A null params map throws
     * NullPointerException from the loop, which this catch does not handle.
     */
    public static String Post(String url, Map<String,String> params,int iterator) throws MaxRetriesException{

        init();
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(response.toString());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                return body.string();
            }
        }
        catch (IOException e) {
            Logger.printStackTrace(e);
            if(iterator<MAX_RETRIES){
                return Post(url,params,iterator+1);
            }
            else{
                try {
                    Diagnostics.d("HTTP: Post max retries err=" + e.getClass().getSimpleName());
                } catch (Exception ignored) {
                    Diagnostics.d("HTTP: Post max retries");
                }
                throw new MaxRetriesException();
            }
        }
    }

    public static String Post(String url, Map<String,String> params,Map<String,String> headers) throws MaxRetriesException {
        return Post(url, params, headers, 0);
    }

    /**
     * Same as the form post above, except that each headers entry is added to the request before
     * the form body is attached.
     */
    public static String Post(String url, Map<String,String> params,Map<String,String> headers,int iterator) throws MaxRetriesException {
        init();
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            FormBody formBody = formBuilder.build();
            Request.Builder builder = new Request.Builder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            Request request = builder.url(url).post(formBody).build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(response.toString());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                return body.string();
            }
        }
        catch (IOException e) {
            Logger.printStackTrace(e);
            if(iterator<MAX_RETRIES){
                return Post(url, params,headers,iterator+1);
            }
            else{
                try {
                    Diagnostics.d("HTTP: Post with headers max retries err=" + e.getClass().getSimpleName());
                } catch (Exception ignored) {
                    Diagnostics.d("HTTP: Post with headers max retries");
                }
                throw new MaxRetriesException();
            }
        }
    }

    /**
     * Client-parameterised form post used by PostBounded; it skips init, so the caller must have
     * built the shared client first.
     */
    private static String Post(OkHttpClient client,String url, Map<String,String> params,int iterator) throws MaxRetriesException{
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(response.toString());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                return body.string();
            }
        }
        catch (IOException e) {
            Logger.printStackTrace(e);
            if(iterator<MAX_RETRIES){
                return Post(client,url,params,iterator+1);
            }
            else{
                try {
                    Diagnostics.d("HTTP: PostBounded max retries err=" + e.getClass().getSimpleName());
                } catch (Exception ignored) {
                    Diagnostics.d("HTTP: PostBounded max retries");
                }
                throw new MaxRetriesException();
            }
        }
    }

    /**
     * Copies the standard client with a callTimeout that bounds the whole call, including connect,
     * write and read, to timeoutSeconds; newBuilder shares the original's connection pool, and in
     * OkHttp a value of 0 means no overall limit.
     */
    public static String PostBounded(String url, Map<String,String> params, int timeoutSeconds) throws MaxRetriesException{
        init();
        OkHttpClient boundedClient = client.newBuilder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        return Post(boundedClient,url,params,1); // starts at the retry limit, so no retry
    }

    /**
     * Exposes the shared standard client, creating it first if needed.
     */
    public static OkHttpClient getClient(){
        init();
        return client;
    }

    /**
     * Sends a HEAD request and reports whether the status is 2xx; defaultStatus is returned when
     * the request cannot be built or executed.
     */
    static boolean getStatus(String url, boolean defaultStatus){
        boolean status = defaultStatus;
        try {
            init();
            Request request = new Request.Builder().url(url).head().build();
            // a failure while executing or closing falls back to the default status
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful();
            }
            catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } catch (Exception e) {
            // Reached when init or the request build throws; for example, a malformed URL makes
            // Request.Builder.url throw IllegalArgumentException.
            try {
                Diagnostics.w("HTTP: getStatus init/build failed err=" + e.getClass().getSimpleName());
            } catch (Exception ignored) {
                Diagnostics.w("HTTP: getStatus init/build failed");
            }
            Logger.printStackTrace(e);
        }
        return status;
    }

    /**
     * Synchronized so concurrent first calls build each client once; both clients follow redirects
     * and let OkHttp retry connection failures on its own, separately from the MAX_RETRIES loop.
     */
    private static synchronized void init() {
        if(client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        if(clientFast == null) {
            clientFast = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }
    }

}
