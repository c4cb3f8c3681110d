// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package com.cleversolutions.internal;

import android.net.Uri;
import android.widget.ImageView;

import com.cleversolutions.internal.services.ServiceLocator;

public final class ImageLoader {
    private ImageLoader() {}

    public static void load(ImageView view, Uri uri) {
        ServiceLocator.INSTANCE.getPicasso().load(uri).into(view);
    }
}
