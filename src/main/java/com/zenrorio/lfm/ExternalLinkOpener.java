/*
 * Opens an id by appending it to a URI prefix read from a string resource and firing a VIEW
 * intent; if starting that activity throws, it opens fallbackUrl instead. Failures of the
 * fallback, and any other error, are logged rather than propagated.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an id in its app, falling back to a web URL when the app cannot be started.
 */
class ExternalLinkOpener {

    static void open(Context ctx, String videoId, String fallbackUrl) {
        // Without a context nothing can be started, so the call returns silently.
        if (ctx == null) return;
        try {
            String base = ResourceStrings.get(ctx, R.string.LanguageseditJanuariusKingfisherPresentMuslim);
            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(base + videoId));
            try {
                ctx.startActivity(app);
                // If the detailed log line throws, a shorter one is logged instead.
                try { Diagnostics.d("ThanBroadRegularlyAge: opened app id=" + videoId); } catch (Exception ig) { Diagnostics.d("ThanBroadRegularlyAge: opened app"); }
            } catch (Exception ignored) {
                // A null or unresolvable fallbackUrl makes this throw, and the error is caught by
                // the outer handler.
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                ctx.startActivity(web);
                try { Diagnostics.d("ThanBroadRegularlyAge: opened web id=" + videoId); } catch (Exception ig) { Diagnostics.d("ThanBroadRegularlyAge: opened web"); }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }
}
