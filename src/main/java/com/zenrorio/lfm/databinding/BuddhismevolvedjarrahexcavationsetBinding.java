/*
 * Holds typed references to ten views of one inflated layout, one per public field, next to its
 * FrameLayout root. Both inflate overloads end in bind. bind looks up each view by id in a fixed
 * order and builds an instance only when all ten are found; otherwise it throws, naming the first
 * missing id. The fields are final, so a binding always points at the views that were found when
 * it was built.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.ProgressRingChip;

public final class BuddhismevolvedjarrahexcavationsetBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * FrameLayout so callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView agocenteredindigoferainitially;

  @NonNull
  public final TextView associatedjustushoracehighwaykarimunjawa;

  @NonNull
  public final ProgressRingChip heritageruledreliable;

  @NonNull
  public final RelativeLayout jabodetabeklowertakeshitabaliarlo;

  @NonNull
  public final ImageView lecoleasceticssettlementglobalsquare;

  @NonNull
  public final ProgressRingChip magazinecolonialsecond;

  @NonNull
  public final TextView naturalgrowthcommencedlowermiddlediscuss;

  @NonNull
  public final LinearLayout precolonialjiaisbnvillage;

  @NonNull
  public final ImageView viharagroupssuharto;

  @NonNull
  public final ProgressRingChip volcanoessundaconflictlisabased;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling it.
   */
  private BuddhismevolvedjarrahexcavationsetBinding(@NonNull FrameLayout rootView,
      @NonNull TextView agocenteredindigoferainitially,
      @NonNull TextView associatedjustushoracehighwaykarimunjawa,
      @NonNull ProgressRingChip heritageruledreliable,
      @NonNull RelativeLayout jabodetabeklowertakeshitabaliarlo,
      @NonNull ImageView lecoleasceticssettlementglobalsquare,
      @NonNull ProgressRingChip magazinecolonialsecond,
      @NonNull TextView naturalgrowthcommencedlowermiddlediscuss,
      @NonNull LinearLayout precolonialjiaisbnvillage,
      @NonNull ImageView viharagroupssuharto,
      @NonNull ProgressRingChip volcanoessundaconflictlisabased) {
    this.rootView = rootView;
    this.agocenteredindigoferainitially = agocenteredindigoferainitially;
    this.associatedjustushoracehighwaykarimunjawa = associatedjustushoracehighwaykarimunjawa;
    this.heritageruledreliable = heritageruledreliable;
    this.jabodetabeklowertakeshitabaliarlo = jabodetabeklowertakeshitabaliarlo;
    this.lecoleasceticssettlementglobalsquare = lecoleasceticssettlementglobalsquare;
    this.magazinecolonialsecond = magazinecolonialsecond;
    this.naturalgrowthcommencedlowermiddlediscuss = naturalgrowthcommencedlowermiddlediscuss;
    this.precolonialjiaisbnvillage = precolonialjiaisbnvillage;
    this.viharagroupssuharto = viharagroupssuharto;
    this.volcanoessundaconflictlisabased = volcanoessundaconflictlisabased;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuddhismevolvedjarrahexcavationsetBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a parent and stays
    // detached, for callers that add it themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuddhismevolvedjarrahexcavationsetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attach false but still passes parent, so the root receives layout
    // params generated by that parent; attaching is then done by hand with addView. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.buddhismevolvedjarrahexcavationset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuddhismevolvedjarrahexcavationsetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checks run in field order, so if both the first and the last view are absent, only the
      // first id appears in the message.
      id = R.id.agocenteredindigoferainitially;
      TextView agocenteredindigoferainitially = ViewBindings.findChildViewById(rootView, id);
      if (agocenteredindigoferainitially == null) {
        break missingId;
      }

      id = R.id.associatedjustushoracehighwaykarimunjawa;
      TextView associatedjustushoracehighwaykarimunjawa = ViewBindings.findChildViewById(rootView, id);
      if (associatedjustushoracehighwaykarimunjawa == null) {
        break missingId;
      }

      id = R.id.heritageruledreliable;
      // The lookup's type comes from the variable. If a view with this id exists but is not a
      // ProgressRingChip, this throws ClassCastException instead of the missing-view error.
      ProgressRingChip heritageruledreliable = ViewBindings.findChildViewById(rootView, id);
      if (heritageruledreliable == null) {
        break missingId;
      }

      id = R.id.jabodetabeklowertakeshitabaliarlo;
      RelativeLayout jabodetabeklowertakeshitabaliarlo = ViewBindings.findChildViewById(rootView, id);
      if (jabodetabeklowertakeshitabaliarlo == null) {
        break missingId;
      }

      id = R.id.lecoleasceticssettlementglobalsquare;
      ImageView lecoleasceticssettlementglobalsquare = ViewBindings.findChildViewById(rootView, id);
      if (lecoleasceticssettlementglobalsquare == null) {
        break missingId;
      }

      id = R.id.magazinecolonialsecond;
      // Three fields share the ProgressRingChip type, and each of these lookups has the same cast
      // failure described above.
      ProgressRingChip magazinecolonialsecond = ViewBindings.findChildViewById(rootView, id);
      if (magazinecolonialsecond == null) {
        break missingId;
      }

      id = R.id.naturalgrowthcommencedlowermiddlediscuss;
      TextView naturalgrowthcommencedlowermiddlediscuss = ViewBindings.findChildViewById(rootView, id);
      if (naturalgrowthcommencedlowermiddlediscuss == null) {
        break missingId;
      }

      id = R.id.precolonialjiaisbnvillage;
      LinearLayout precolonialjiaisbnvillage = ViewBindings.findChildViewById(rootView, id);
      if (precolonialjiaisbnvillage == null) {
        break missingId;
      }

      id = R.id.viharagroupssuharto;
      ImageView viharagroupssuharto = ViewBindings.findChildViewById(rootView, id);
      if (viharagroupssuharto == null) {
        break missingId;
      }

      id = R.id.volcanoessundaconflictlisabased;
      ProgressRingChip volcanoessundaconflictlisabased = ViewBindings.findChildViewById(rootView, id);
      if (volcanoessundaconflictlisabased == null) {
        break missingId;
      }

      // The root cast runs only after every lookup succeeds; a layout whose root is not a
      // FrameLayout fails here with ClassCastException rather than with the missing-view error.
      return new BuddhismevolvedjarrahexcavationsetBinding((FrameLayout) rootView,
          agocenteredindigoferainitially, associatedjustushoracehighwaykarimunjawa,
          heritageruledreliable, jabodetabeklowertakeshitabaliarlo,
          lecoleasceticssettlementglobalsquare, magazinecolonialsecond,
          naturalgrowthcommencedlowermiddlediscuss, precolonialjiaisbnvillage,
          viharagroupssuharto, volcanoessundaconflictlisabased);
    }
    // getResourceName gives the full package:type/entry form, so the message names the id as
    // declared in resources rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
