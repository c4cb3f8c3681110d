/*
 * Binds the doibjapaleoanthropologyyepotiaswan layout, whose RelativeLayout root holds an included
 * sub-layout and a RecyclerView. The inflate methods hand the inflated root to bind, which finds
 * the included view by id, wraps it in its own MillenniumwurukscreditedstebbingmigrationBinding,
 * and then finds the list. A missing view stops bind with a NullPointerException naming its id.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class DoibjapaleoanthropologyyepotiaswanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds a nested binding for the included layout rather than the view itself.
   */
  @NonNull
  public final MillenniumwurukscreditedstebbingmigrationBinding awakeningyetcoupleslorecurrent;

  @NonNull
  public final RecyclerView percentperdanaekspedisilecoleleaving;

  private DoibjapaleoanthropologyyepotiaswanBinding(@NonNull RelativeLayout rootView,
      @NonNull MillenniumwurukscreditedstebbingmigrationBinding awakeningyetcoupleslorecurrent,
      @NonNull RecyclerView percentperdanaekspedisilecoleleaving) {
    this.rootView = rootView;
    this.awakeningyetcoupleslorecurrent = awakeningyetcoupleslorecurrent;
    this.percentperdanaekspedisilecoleleaving = percentperdanaekspedisilecoleleaving;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DoibjapaleoanthropologyyepotiaswanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DoibjapaleoanthropologyyepotiaswanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root rather than the parent, as the RelativeLayout
    // cast in bind requires.
    View root = inflater.inflate(R.layout.doibjapaleoanthropologyyepotiaswan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DoibjapaleoanthropologyyepotiaswanBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.awakeningyetcoupleslorecurrent;
      View awakeningyetcoupleslorecurrent = ViewBindings.findChildViewById(rootView, id);
      if (awakeningyetcoupleslorecurrent == null) {
        break missingId;
      }
      // The nested bind runs before the RecyclerView lookup, so any failure it raises comes first;
      // the labeled block only handles the null checks.
      MillenniumwurukscreditedstebbingmigrationBinding binding_awakeningyetcoupleslorecurrent = MillenniumwurukscreditedstebbingmigrationBinding.bind(awakeningyetcoupleslorecurrent);

      id = R.id.percentperdanaekspedisilecoleleaving;
      RecyclerView percentperdanaekspedisilecoleleaving = ViewBindings.findChildViewById(rootView, id);
      if (percentperdanaekspedisilecoleleaving == null) {
        break missingId;
      }

      return new DoibjapaleoanthropologyyepotiaswanBinding((RelativeLayout) rootView,
          binding_awakeningyetcoupleslorecurrent, percentperdanaekspedisilecoleleaving);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
