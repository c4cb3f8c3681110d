/*
 * Extends CoordinatorLayout so that the state it saves is wrapped in its own Parcelable SavedState
 * type, and unwrapped again on restore. Only a CoordinatorLayout.SavedState is wrapped; any other
 * state from the parent passes through unchanged. The wrapper adds no data of its own, so its
 * parcel form is exactly the wrapped state's.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class SpurredLombardAristocracyDefendingExemplary extends CoordinatorLayout {

    public SpurredLombardAristocracyDefendingExemplary(Context context) {
        super(context);
    }

    public SpurredLombardAristocracyDefendingExemplary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpurredLombardAristocracyDefendingExemplary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps only when the parent returned a CoordinatorLayout.SavedState. Null or any other
        // type is returned as is, and onRestoreInstanceState then takes its else branch.
        if (superState instanceof CoordinatorLayout.SavedState)
            return new SpurredLombardAristocracyDefendingExemplary.SavedState((CoordinatorLayout.SavedState) superState);
        return superState;

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the inner state before handing it to the parent; any other Parcelable is passed
        // straight through.
        if (state instanceof SpurredLombardAristocracyDefendingExemplary.SavedState) {
            SpurredLombardAristocracyDefendingExemplary.SavedState ss = (SpurredLombardAristocracyDefendingExemplary.SavedState) state;
            super.onRestoreInstanceState(ss.wrappedState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    protected static class SavedState implements Parcelable {

        /**
         * Rebuilds the wrapper by reading a CoordinatorLayout.SavedState from the parcel, which
         * mirrors writeToParcel below.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SpurredLombardAristocracyDefendingExemplary.SavedState>() {
            @Override
            public SpurredLombardAristocracyDefendingExemplary.SavedState createFromParcel(Parcel arg0, ClassLoader arg1) {
                return new SpurredLombardAristocracyDefendingExemplary.SavedState(arg0, arg1);
            }

            @Override
            public SpurredLombardAristocracyDefendingExemplary.SavedState[] newArray(int arg0) {
                return new SpurredLombardAristocracyDefendingExemplary.SavedState[arg0];
            }
        });

        final CoordinatorLayout.SavedState wrappedState;

        public SavedState(Parcel in, ClassLoader loader) {
            // When the system gives no class loader, CoordinatorLayout's loader is used to read
            // the nested child states.
            if (loader == null)
                loader = CoordinatorLayout.class.getClassLoader();
            wrappedState = new CoordinatorLayout.SavedState(in, loader);
        }

        public SavedState(CoordinatorLayout.SavedState state) {
            wrappedState = state;
        }

        @Override
        public int describeContents() {
            return wrappedState.describeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only the wrapped state, so this parcel has the same layout as a plain
            // CoordinatorLayout.SavedState.
            wrappedState.writeToParcel(dest, flags);
        }
    }
}
