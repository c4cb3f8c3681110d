/*
 * Adapts OkHttp to NewPipeExtractor's Downloader so the extractor's network traffic goes through
 * one shared client with fixed timeouts and a fixed browser user agent. ensureReady first creates
 * the singleton and then hands it to NewPipe.init, together with a Localization that
 * preferredLanguage resolves from the saved preference or the device locale and caches. Both
 * execute and stream send calls through CallScope. They turn redirects to bot-check pages, and
 * HTTP 429 responses, into ReCaptchaException, which stream rewraps as IOException. execute
 * buffers the whole body into a string, while stream hands back a live stream tied to the
 * response.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.localization.TimeAgoPatternsManager;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

/**
 * OkHttp tabanlı singleton HTTP istemcisi.
 *
 * <p>NewPipeExtractor kütüphanesine {@link Downloader} arayüzü üzerinden
 * bağlanarak ağ isteklerini yönetir.
 *
 * <p>İstekler {@link CallTracker} üzerinden yürütülür; iptal edilen çağrıların
 * hataları loglanmadan iletilir.
 */
@SuppressWarnings({"deprecation", "Convert2Lambda"})
public class DataClient extends Downloader {

    /** Tüm isteklerde gönderilen tarayıcı kimliği. */
    static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0";

    // Volatile so that getInstance, which does not lock, sees a client published by the
    // synchronized init or reset.
    private static volatile DataClient instance;
    // Holds the last resolved Localization with its lang|country key, so preferredLanguage only
    // probes TimeAgo support again when that key changes.
    private static volatile ResolvedLocale resolvedLocale;

    /** Türkiye ülke kodu. */
    private static final ContentCountry TR_COUNTRY = new ContentCountry("TR");

    // Built once per DataClient; reset swaps in a whole new DataClient rather than changing this
    // client.
    private final OkHttpClient client;

    private DataClient(OkHttpClient.Builder builder) {
        // These four timeouts are set after the caller's builder settings, so they override any
        // that builder already had; callTimeout caps the whole call, redirects included, at 60 s.
        client = builder
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Gerekirse OkHttp singleton'ını ve NewPipeExtractor'ı başlatır.
     */
    static void ensureReady() {
        // init must run before initNewPipe, because initNewPipe passes getInstance() to
        // NewPipe.init and would otherwise register null.
        if (getInstance() == null) {
            init(new OkHttpClient.Builder());
            try {
                // A failure here is only logged, so the client and NewPipe are still set up.
                YoutubeParsingHelper.setConsentAccepted(true);
            } catch (Exception e) {
                Diagnostics.w(e);
                Logger.printStackTrace(e);
            }
        }
        // Checked separately, so NewPipe is set up even when the singleton was created elsewhere
        // through init.
        if (NewPipe.getDownloader() == null) {
            initNewPipe();
        }
    }

    /** Tercih edilen dili TimeAgo desteğiyle uyumlu hale indirger; en kötü tr. */
    private static Localization firstSupported(String language, String country) {
        // Tried in order: bare language, then language-country, then "tr". For example, "en" with
        // "US" returns "en" if NewPipe has a parser for it; otherwise it tries "en-US", and if
        // that has none either it logs and returns "tr".
        Localization primary = new Localization(language);
        if (isTimeAgoSupported(primary)) return primary;
        if (country != null && !country.isEmpty()) {
            Localization withCountry = new Localization(language, country);
            if (isTimeAgoSupported(withCountry)) return withCountry;
        }
        // Logging is wrapped so a diagnostics failure cannot stop the fallback from being
        // returned.
        try { Diagnostics.w("NewPipe: localization " + language
                + (country != null && !country.isEmpty() ? "-" + country : "")
                + " unsupported — falling back to tr"); } catch (Exception ignored) {}
        return new Localization("tr");
    }

    /**
     * Verilen Extractor için tercih edilen Localization'ı ve TR ülke kodunu zorlar.
     */
    static void forceLocale(Extractor e) {
        // Each call reads the current preference, so a changed language setting reaches extractors
        // created after the change.
        e.forceLocalization(preferredLanguage());
        e.forceContentCountry(TR_COUNTRY);
    }

    public static DataClient getInstance() {
        return instance;
    }

    /**
     * DataClient singleton'ını başlatır (idempotent — yalnız ilk çağrı aktif olur).
     *
     * @param builder Temel alınacak builder, null olabilir
     * @return Singleton instance
     */
    public static synchronized DataClient init(@Nullable OkHttpClient.Builder builder) {
        // Only the first call builds a client; later calls ignore their builder and return the
        // existing instance.
        if (instance == null) {
            instance = new DataClient(builder != null ? builder : new OkHttpClient.Builder());
            Diagnostics.d("DataClient: init connect=15s read=30s write=15s call=60s");
        }
        return instance;
    }

    /**
     * NewPipeExtractor'ı DataClient Downloader'ı ile başlatır.
     */
    static void initNewPipe() {
        Localization localization = preferredLanguage();

        // The content country is always TR; only the language follows the user or the device.
        NewPipe.init(getInstance(), localization, TR_COUNTRY);

        java.util.Locale device = java.util.Locale.getDefault();
        Diagnostics.i("NewPipe: init hl=" + localization.getLocalizationCode() + " gl=TR (device=" + device.getLanguage() + "_" + device.getCountry() + ")");
    }

    /** NewPipe bu Localization için bir TimeAgo parser döndürüyor mu? */
    private static boolean isTimeAgoSupported(Localization loc) {
        try {
            // A missing parser and an exception while looking one up both count as unsupported.
            return TimeAgoPatternsManager.getTimeAgoParserFor(loc) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tercih edilen Localization (kullanıcı dili, yoksa cihaz dili), TimeAgo-uyumlu hale
     * indirgenmiş olarak. Sonuç dil|ülke anahtarıyla önbelleklenir.
     */
    private static Localization preferredLanguage() {
        String saved = null;
        try {
            // Preference lookup failures are swallowed and logged, which leaves saved null so the
            // device language is used.
            MainApplication ctx = MainApplication.getContext();
            if (ctx != null) {
                String k = ResourceStrings.get(ctx, R.string.pref_language_key);
                saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString(k, null);
                // Sistem varsayılanı seçiliyse tercih yok sayılır → cihaz diline düş.
                if (saved != null && saved.equals(ResourceStrings.get(ctx, R.string.pref_language_system))) saved = null;
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
        String lang = saved;
        // Falls back from the saved value to the device language and then to "tr", so lang is
        // never empty below.
        if (lang == null || lang.isEmpty()) lang = Locale.getDefault().getLanguage();
        if (lang == null || lang.isEmpty()) lang = "tr";
        String country = null;
        try { country = Locale.getDefault().getCountry(); } catch (Exception ignored) {}

        // A null country becomes an empty segment, e.g. "de|DE" or "tr|".
        String cacheKey = lang + '|' + (country == null ? "" : country);
        ResolvedLocale cached = resolvedLocale;
        // Reads the volatile field once into a local so the key check and the returned value come
        // from the same object.
        if (cached != null && cached.key.equals(cacheKey)) return cached.localization;
        Localization resolved = firstSupported(lang, country);
        // Concurrent callers may each resolve and write; each writes a complete key and value
        // pair, since the two always travel together.
        resolvedLocale = new ResolvedLocale(cacheKey, resolved);
        return resolved;
    }

    /**
     * Singleton'ı yeni bir OkHttpClient ile sıfırlar.
     *
     * @return Yeni DataClient instance
     */
    public static synchronized DataClient reset() {
        // Unlike init, this always replaces the instance, even when one already exists.
        instance = new DataClient(new OkHttpClient.Builder());
        Diagnostics.d("DataClient: reset, new OkHttpClient created");
        return instance;
    }

    @Override
    public Response execute(@NonNull Request request) throws IOException, ReCaptchaException {
        final String httpMethod = request.httpMethod();
        final String url = request.url();
        final Map<String, List<String>> headers = request.headers();
        final byte[] dataToSend = request.dataToSend();

        // A null payload leaves the body null, which OkHttp accepts for methods like GET.
        final RequestBody requestBody = dataToSend != null ? RequestBody.create(dataToSend) : null;

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .method(httpMethod, requestBody)
                .url(url)
                .addHeader("User-Agent", USER_AGENT);

        // Each header named in the request replaces any earlier value, including the default
        // User-Agent, and then gets every value in its list added. An empty list therefore just
        // removes that header.
        headers.forEach((headerName, headerValueList) -> {
            requestBuilder.removeHeader(headerName);
            headerValueList.forEach((headerValue) -> requestBuilder.addHeader(headerName, headerValue));
        });

        long t0 = android.os.SystemClock.elapsedRealtime();
        okhttp3.Response response;
        try {
            response = CallScope.execute(client.newCall(requestBuilder.build()));
        } catch (IOException e) {
            // Cancelled calls are rethrown at once without the failure log.
            if (CallScope.currentCancelled()) throw e;
            long durMs = android.os.SystemClock.elapsedRealtime() - t0;
            // The URL is cut to at most 100 characters in logs; if building the message throws, a
            // plain message is logged instead.
            try { Diagnostics.w("DataClient: execute failed durMs=" + durMs + " method=" + httpMethod + " url=" + url.substring(0, Math.min(url.length(), 100)) + " " + e.getClass().getSimpleName() + ": " + e.getMessage()); } catch (Exception ex) { Diagnostics.w("DataClient: execute failed"); }
            throw e;
        }

        long durMs = android.os.SystemClock.elapsedRealtime() - t0;
        // Calls that succeed but take more than 5000 ms are logged with their status code.
        if (durMs > 5000) {
            try { Diagnostics.w("DataClient: slow execute durMs=" + durMs + " code=" + response.code() + " method=" + httpMethod + " url=" + url.substring(0, Math.min(url.length(), 100))); } catch (Exception ex) { Diagnostics.w("DataClient: slow execute"); }
        }

        // Bot-detect kontrolü: supported_browsers ya da accounts.google.com'a yönlenirse ReCaptchaException
        try {
            // OkHttp follows redirects, so this is the URL that was finally reached, not the one
            // requested.
            String finalUrl = response.request().url().toString();
            boolean isBotRedirect = finalUrl.contains("/supported_browsers") || finalUrl.contains("accounts.google.com");
            if (isBotRedirect || response.code() != 200) {
                Diagnostics.v("DataClient: execute code=" + response.code() + " method=" + httpMethod + " url=" + url.substring(0, Math.min(url.length(), 100)));
            }
            if (isBotRedirect) {
                String path = finalUrl.contains("/supported_browsers") ? "supported_browsers" : "accounts";
                Diagnostics.w("DataClient: bot detection redirect on execute to " + path);
                response.close();
                throw new ReCaptchaException("Bot detection redirect", url);
            }
        } catch (ReCaptchaException e) {
            throw e;
        } catch (Exception e) {
            Diagnostics.d("DataClient: redirect check failed on execute: " + e.getMessage());
            Logger.printStackTrace(e);
        }

        // A 429 is reported as a captcha challenge, and the response is closed first.
        if (response.code() == 429) {
            Diagnostics.d("DataClient: rate limited 429 on execute");
            response.close();
            throw new ReCaptchaException("reCaptcha Challenge requested", url);
        }

        final ResponseBody body = response.body();
        String responseBodyToReturn = null;
        if (body != null) {
            // The whole body is read into memory, and try-with-resources closes it even if reading
            // fails.
            try (ResponseBody ignored = body) {
                responseBodyToReturn = body.string();
            }
        }

        // The requested URL, not the final redirected one, is passed to the Response.
        return new Response(response.code(), response.message(),
                response.headers().toMultimap(), responseBodyToReturn, url);
    }


    /**
     * URL'ye GET isteği açıp {@link InputStream} döndürür (kapanışta response da kapanır).
     * Başarısız yanıtta {@code null}; bağlantı hatalarında ve bot tespitinde ise {@link IOException} fırlatır.
     */
    public InputStream stream(String url) throws IOException {
        try {
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .method("GET", null)
                    .url(url)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            okhttp3.Response response = CallScope.execute(client.newCall(request));
            // The body is taken before the checks, but it is only used once they pass.
            ResponseBody body = response.body();

            // Bot-detect kontrolü: supported_browsers veya accounts.google.com'a yönlenir ise reCaptcha
            try {
                String finalUrl = response.request().url().toString();
                boolean isBotRedirect = finalUrl.contains("/supported_browsers") || finalUrl.contains("accounts.google.com");
                if (isBotRedirect || response.code() != 200) {
                    Diagnostics.v("DataClient: fetch code=" + response.code() + " url=" + url.substring(0, Math.min(url.length(), 100)));
                }
                if (isBotRedirect) {
                    String path = finalUrl.contains("/supported_browsers") ? "supported_browsers" : "accounts";
                    Diagnostics.w("DataClient: bot detection redirect on fetch to " + path);
                    response.close();
                    throw new ReCaptchaException("Bot detection redirect", url);
                }
            } catch (ReCaptchaException e) {
                throw e;
            } catch (Exception e) {
                Diagnostics.d("DataClient: redirect check failed on fetch: " + e.getMessage());
                Logger.printStackTrace(e);
            }

            // Handled as in execute, except that the resulting exception is rewrapped below.
            if (response.code() == 429) {
                Diagnostics.d("DataClient: rate limited 429 on fetch");
                response.close();
                throw new ReCaptchaException("reCaptcha Challenge requested", url);
            }

            if (response.isSuccessful() && body != null) {
                InputStream src = body.byteStream();
                // The response stays open until the caller closes this stream; close then closes
                // the stream and then, in finally, the response, even if the stream close throws.
                return new FilterInputStream(src) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            response.close();
                        }
                    }
                };
            }

            // Any non-2xx code except 429 ends here: the response is closed and null is returned
            // instead of throwing.
            Diagnostics.d("DataClient: fetch failed code=" + response.code());
            response.close();
            return null;
        } catch (ReCaptchaException e) {
            // Rewrapped because this method only declares IOException; the message is kept.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Çözümlenmiş {@link Localization}'ı anahtarıyla (dil|ülke) birlikte taşır;
     * anahtar değişince yeniden üretilir.
     */
    private static final class ResolvedLocale {
        /**
         * Kept together with the localization in one immutable object, so a single volatile write
         * publishes both.
         */
        final String key;
        final Localization localization;

        ResolvedLocale(String key, Localization localization) {
            this.key = key;
            this.localization = localization;
        }
    }
}
