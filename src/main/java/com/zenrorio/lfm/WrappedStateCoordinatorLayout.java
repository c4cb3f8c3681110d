/*
 * CoordinatorLayout that wraps its saved instance state in its own Parcelable type.
 * onSaveInstanceState wraps the superclass state only when it is a CoordinatorLayout.SavedState
 * and returns any other state unchanged. onRestoreInstanceState unwraps its own type before
 * passing the inner state to the superclass. The wrapper writes exactly what the inner state
 * writes, and its CREATOR reads that data back as a CoordinatorLayout.SavedState, so the parcel
 * layout matches the superclass's.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class WrappedStateCoordinatorLayout extends CoordinatorLayout {
    public WrappedStateCoordinatorLayout(Context context) {
        super(context);
    }

    public WrappedStateCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappedStateCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Any other state, including null, is returned as is and restored directly by the
        // superclass.
        if (superState instanceof CoordinatorLayout.SavedState) {
            return new WrappedStateCoordinatorLayout.SavedState((CoordinatorLayout.SavedState) superState);
        } else {
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States that were not wrapped on save reach this else branch and go to the superclass
        // unchanged.
        if (state instanceof WrappedStateCoordinatorLayout.SavedState) {
            WrappedStateCoordinatorLayout.SavedState ss = (WrappedStateCoordinatorLayout.SavedState) state;
            super.onRestoreInstanceState(ss.wrappedState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Adds no data of its own; it only carries the inner CoordinatorLayout state.
     */
    protected static class SavedState implements Parcelable {

        final CoordinatorLayout.SavedState wrappedState;

        public SavedState(Parcel source, ClassLoader loader) {
            // A null loader is replaced with the loader of CoordinatorLayout before the inner
            // state is read from the parcel.
            if (loader == null) {
                loader = CoordinatorLayout.class.getClassLoader();
            }
            this.wrappedState = new CoordinatorLayout.SavedState(source, loader);
        }

        public SavedState(CoordinatorLayout.SavedState wrappedState) {
            this.wrappedState = wrappedState;
        }

        @Override
        public int describeContents() {
            return this.wrappedState.describeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Nothing of the wrapper's own is written, so the constructor that takes a parcel can
            // read the data back as a plain inner state.
            this.wrappedState.writeToParcel(dest, flags);
        }


        /**
         * The creator passes the class loader it receives to the constructor, which falls back to
         * CoordinatorLayout's loader when that value is null.
         */
        public static final Parcelable.Creator<WrappedStateCoordinatorLayout.SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<WrappedStateCoordinatorLayout.SavedState>() {
                    @Override
                    public WrappedStateCoordinatorLayout.SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new WrappedStateCoordinatorLayout.SavedState(in, loader);
                    }

                    @Override
                    public WrappedStateCoordinatorLayout.SavedState[] newArray(int size) {
                        return new WrappedStateCoordinatorLayout.SavedState[size];
                    }
                });
    }
}
