/*
 * Makes a CoordinatorLayout.SavedState parcelable through its own CREATOR. Writing and
 * describeContents delegate to the wrapped state, and reading rebuilds it from the parcel, so the
 * parcel holds exactly the wrapped state's layout.
 */
package com.zenrorio.lfm;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class CoordinatorContainer$SavedState implements Parcelable {
    /**
     * ParcelableCompat passes the caller's class loader through to the two-argument constructor,
     * which can be null.
     */
    public static final Parcelable.Creator<CoordinatorContainer$SavedState> CREATOR =
            ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CoordinatorContainer$SavedState>() {
                @Override
                public CoordinatorContainer$SavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new CoordinatorContainer$SavedState(in, loader);
                }

                @Override
                public CoordinatorContainer$SavedState[] newArray(int size) {
                    return new CoordinatorContainer$SavedState[size];
                }
            });
    public final CoordinatorLayout.SavedState layoutState;

    public CoordinatorContainer$SavedState(Parcel source, ClassLoader loader) {
        // Without a loader, CoordinatorLayout's own class loader is used so the nested state can
        // still be unmarshalled.
        if (loader == null) {
            loader = CoordinatorLayout.class.getClassLoader();
        }
        layoutState = new CoordinatorLayout.SavedState(source, loader);
    }

    @Override
    public int describeContents() {
        return layoutState.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        layoutState.writeToParcel(dest, flags);
    }
}
