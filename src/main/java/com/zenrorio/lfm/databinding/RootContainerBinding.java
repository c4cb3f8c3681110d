/*
 * Wraps a layout whose root is a StatefulCoordinatorLayout, with no child views to look up. Both
 * inflate overloads end in bind, which only null-checks and casts the root.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.StatefulCoordinatorLayout;

@SuppressWarnings("PMD")
public final class RootContainerBinding implements ViewBinding {
  @NonNull
  private final StatefulCoordinatorLayout rootView;

  @NonNull
  public final StatefulCoordinatorLayout contentView;

  private RootContainerBinding(@NonNull StatefulCoordinatorLayout rootView,
      @NonNull StatefulCoordinatorLayout contentView) {
    this.rootView = rootView;
    this.contentView = contentView;
  }

  @Override
  @NonNull
  public StatefulCoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RootContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RootContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params during inflation, and attaching happens
    // below. Asking to attach with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.hannahusbillionmagicovertradition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RootContainerBinding bind(@NonNull View rootView) {
    // The @NonNull annotation does not stop null at run time, and casting null succeeds. Without
    // this check, bind would build a binding that holds a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the content view, so no child lookup is done and contentView and
    // getRoot() are the same object. A root that is not a StatefulCoordinatorLayout throws
    // ClassCastException here.
    StatefulCoordinatorLayout contentView = (StatefulCoordinatorLayout) rootView;

    return new RootContainerBinding((StatefulCoordinatorLayout) rootView,
        contentView);
  }
}
