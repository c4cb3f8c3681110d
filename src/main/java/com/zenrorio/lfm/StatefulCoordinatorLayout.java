/*
 * Keeps CoordinatorLayout's own instance state but saves it inside a custom SavedState wrapper.
 * onSaveInstanceState wraps the parent's state, and writeToParcel writes exactly that wrapped
 * state. The CREATOR rebuilds a CoordinatorLayout.SavedState from the parcel, so
 * onRestoreInstanceState can unwrap it and hand it back to the parent. States of any other type
 * pass through unchanged in both directions.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

public class StatefulCoordinatorLayout extends CoordinatorLayout {
    public StatefulCoordinatorLayout(Context context) {
        super(context);
    }

    public StatefulCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable e = super.onSaveInstanceState();
        // Only a CoordinatorLayout.SavedState is wrapped; any other result, including null, is
        // returned as is.
        if (e instanceof CoordinatorLayout.SavedState) {
            e = new StatefulCoordinatorLayout.SavedState((CoordinatorLayout.SavedState) e);
        }
        return e;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps this class's state before the parent sees it, because the parent only
        // understands its own SavedState type.
        if (state instanceof StatefulCoordinatorLayout.SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.wrappedState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Implements Parcelable directly and delegates describeContents and writeToParcel to the
     * wrapped state, so the parcel holds exactly the parent's format.
     */
    protected static class SavedState implements Parcelable {
        /**
         * The creator passes the class loader through to the two-argument constructor, where a
         * null loader is replaced.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            public StatefulCoordinatorLayout.SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            public StatefulCoordinatorLayout.SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
        final CoordinatorLayout.SavedState wrappedState;

        public SavedState(Parcel in, ClassLoader loader) {
            // A null loader falls back to the one that loaded CoordinatorLayout, so the wrapped
            // state can still be read.
            if (loader == null) {
                loader = CoordinatorLayout.class.getClassLoader();
            }

            this.wrappedState = new CoordinatorLayout.SavedState(in, loader);
        }

        public SavedState(CoordinatorLayout.SavedState wrappedState) {
            this.wrappedState = wrappedState;
        }

        public int describeContents() {
            return this.wrappedState.describeContents();
        }

        public void writeToParcel(Parcel dest, int flags) {
            this.wrappedState.writeToParcel(dest, flags);
        }
    }
}
