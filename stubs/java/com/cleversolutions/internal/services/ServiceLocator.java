// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// The SDK's shared services: the image loader.
package com.cleversolutions.internal.services;

import com.squareup.picasso.Picasso;

public final class ServiceLocator {
    public static final ServiceLocator INSTANCE = new ServiceLocator();

    private ServiceLocator() {}

    public Picasso getPicasso() {
        return Picasso.get();
    }
}
