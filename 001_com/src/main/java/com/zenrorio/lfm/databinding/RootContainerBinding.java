package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.RootContainerView;

@SuppressWarnings("PMD")
public final class RootContainerBinding implements ViewBinding {
  @NonNull
  private final RootContainerView rootView;

  @NonNull
  public final RootContainerView contentView;

  private RootContainerBinding(@NonNull RootContainerView rootView,
      @NonNull RootContainerView contentView) {
    this.rootView = rootView;
    this.contentView = contentView;
  }

  @Override
  @NonNull
  public RootContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static RootContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RootContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hannahusbillionmagicovertradition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RootContainerBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so a null root is rejected here explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the content view, so no child lookup is done and contentView and
    // getRoot() are the same object. A root that is not a RootContainerView throws
    // ClassCastException here.
    RootContainerView contentView = (RootContainerView) rootView;

    return new RootContainerBinding((RootContainerView) rootView,
        contentView);
  }
}
