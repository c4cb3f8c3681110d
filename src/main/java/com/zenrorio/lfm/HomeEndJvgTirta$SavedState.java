/*
 * Wraps a CoordinatorLayout.SavedState so that it can be parcelled through its own CREATOR. Every
 * Parcelable method delegates to the wrapped state. The CREATOR goes through CompatCreator, which
 * hands a class loader to the constructor.
 */
package com.zenrorio.lfm;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import compat.CompatCreator;
import compat.CreatorCallbacks;

public class HomeEndJvgTirta$SavedState implements Parcelable {
    public final CoordinatorLayout.SavedState superState;

    public static final Parcelable.Creator<HomeEndJvgTirta$SavedState> CREATOR =
            new CompatCreator<>(new CreatorCallbacks<HomeEndJvgTirta$SavedState>() {
                @Override
                public HomeEndJvgTirta$SavedState createFromParcel(Parcel source, ClassLoader loader) {
                    return new HomeEndJvgTirta$SavedState(source, loader);
                }

                @Override
                public HomeEndJvgTirta$SavedState[] newArray(int size) {
                    return new HomeEndJvgTirta$SavedState[size];
                }
                
            });

    public HomeEndJvgTirta$SavedState(Parcel source, ClassLoader loader) {
        super();
        // A null loader falls back to CoordinatorLayout's own loader, so the nested state can
        // still be read.
        if (loader == null) {
            loader = CoordinatorLayout.class.getClassLoader();
        }
        superState = new CoordinatorLayout.SavedState(source, loader);
    }

    @Override
    public int describeContents() {
        return superState.describeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the wrapped state, which is exactly what the constructor reads back.
        superState.writeToParcel(out, flags);
    }
}
