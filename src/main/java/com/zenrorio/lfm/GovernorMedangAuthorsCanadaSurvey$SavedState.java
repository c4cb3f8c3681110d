/*
 * Wraps a CoordinatorLayout.SavedState so it can be stored and restored under its own Parcelable
 * type. The CREATOR builds instances from a Parcel through the constructor, which reads the
 * wrapped state. describeContents and writeToParcel forward to the wrapped state, so both the
 * format written and the format read are the ones CoordinatorLayout.SavedState uses.
 */
package com.zenrorio.lfm;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class GovernorMedangAuthorsCanadaSurvey$SavedState implements Parcelable {
    public final CoordinatorLayout.SavedState superState;
    /**
     * ParcelableCompat.newCreator passes a class loader through to createFromParcel, which
     * forwards it to the constructor.
     */
    public static final Parcelable.Creator<GovernorMedangAuthorsCanadaSurvey$SavedState> CREATOR =
        ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<GovernorMedangAuthorsCanadaSurvey$SavedState>() {
            @Override // androidx.core.os.ParcelableCompatCreatorCallbacks
            public GovernorMedangAuthorsCanadaSurvey$SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
                return new GovernorMedangAuthorsCanadaSurvey$SavedState(parcel, loader);
            }

            @Override // androidx.core.os.ParcelableCompatCreatorCallbacks
            public GovernorMedangAuthorsCanadaSurvey$SavedState[] newArray(int size) {
                return new GovernorMedangAuthorsCanadaSurvey$SavedState[size];
            }
        });

    /**
     * The wrapped state is read at once, so it must be the next data in the parcel.
     */
    public GovernorMedangAuthorsCanadaSurvey$SavedState(Parcel parcel, ClassLoader loader) {
        ClassLoader classLoader = loader;
        // A null loader is replaced by CoordinatorLayout's own class loader so the parcelled state
        // classes can still be resolved.
        if (loader == null) {
            classLoader = CoordinatorLayout.class.getClassLoader();
        }
        this.superState = new CoordinatorLayout.SavedState(parcel, classLoader);
    }

    @Override
    public int describeContents() {
        return this.superState.describeContents();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        this.superState.writeToParcel(parcel, flags);
    }
}
