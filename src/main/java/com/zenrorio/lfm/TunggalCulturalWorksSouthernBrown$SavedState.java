/*
 * Parcelable wrapper around CoordinatorLayout.SavedState. Reading and writing both go through the
 * wrapped state, so the parcel format matches CoordinatorLayout's own. CREATOR passes the class
 * loader from ParcelableCompat into the constructor, which falls back to CoordinatorLayout's
 * loader when none is given.
 */
package com.zenrorio.lfm;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class TunggalCulturalWorksSouthernBrown$SavedState implements Parcelable {
    public static final Parcelable.Creator<TunggalCulturalWorksSouthernBrown$SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<TunggalCulturalWorksSouthernBrown$SavedState>() {
        @Override
        public TunggalCulturalWorksSouthernBrown$SavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new TunggalCulturalWorksSouthernBrown$SavedState(in, loader);
        }

        @Override
        public TunggalCulturalWorksSouthernBrown$SavedState[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new TunggalCulturalWorksSouthernBrown$SavedState[size];
        }
    });
    public final CoordinatorLayout.SavedState superState;

    public TunggalCulturalWorksSouthernBrown$SavedState(Parcel source, ClassLoader loader) {
        // A null loader is replaced with CoordinatorLayout's class loader so nested parcelables
        // can still be resolved.
        loader = loader == null ? CoordinatorLayout.class.getClassLoader() : loader;
        this.superState = new CoordinatorLayout.SavedState(source, loader);
    }

    @Override
    public int describeContents() {
        return this.superState.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the wrapped state, which is exactly what the constructor reads back.
        this.superState.writeToParcel(dest, flags);
    }
}
