/*
 * Binds the ekpchristianestablishednearestmaluku layout, whose root is a BackPreviewSheet and
 * which has one child view looked up by id. The inflate methods delegate to bind. With a single
 * lookup, bind throws directly instead of using a labeled block.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.BackPreviewSheet;
import com.zenrorio.lfm.R;

public final class EkpchristianestablishednearestmalukuBinding implements ViewBinding {
  @NonNull
  private final BackPreviewSheet rootView;

  /**
   * Refers to the same object as rootView; bind fills both from the same root.
   */
  @NonNull
  public final BackPreviewSheet anantaadoptbantenbeenjawa;

  @NonNull
  public final View growthsisingaanperpetuatedmooresoeriaatmadja;

  private EkpchristianestablishednearestmalukuBinding(
      @NonNull BackPreviewSheet rootView,
      @NonNull BackPreviewSheet anantaadoptbantenbeenjawa,
      @NonNull View growthsisingaanperpetuatedmooresoeriaatmadja) {
    this.rootView = rootView;
    this.anantaadoptbantenbeenjawa = anantaadoptbantenbeenjawa;
    this.growthsisingaanperpetuatedmooresoeriaatmadja = growthsisingaanperpetuatedmooresoeriaatmadja;
  }

  @Override
  @NonNull
  public BackPreviewSheet getRoot() {
    return rootView;
  }

  @NonNull
  public static EkpchristianestablishednearestmalukuBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EkpchristianestablishednearestmalukuBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ekpchristianestablishednearestmaluku, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EkpchristianestablishednearestmalukuBinding bind(@NonNull View rootView) {
    // The root needs no lookup; it is cast straight to its declared type, which throws
    // ClassCastException for any other root type.
    BackPreviewSheet anantaadoptbantenbeenjawa = (BackPreviewSheet) rootView;

    int id = R.id.growthsisingaanperpetuatedmooresoeriaatmadja;
    View growthsisingaanperpetuatedmooresoeriaatmadja = ViewBindings.findChildViewById(rootView, id);
    // A null here ends bind with a NullPointerException carrying the full resource name of the id.
    if (growthsisingaanperpetuatedmooresoeriaatmadja == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new EkpchristianestablishednearestmalukuBinding((BackPreviewSheet) rootView,
        anantaadoptbantenbeenjawa, growthsisingaanperpetuatedmooresoeriaatmadja);
  }
}
