/*
 * Exposes the four text views of the ranksettlersrepositoriesfreshwater layout, which has a
 * LinearLayout root, as typed fields. The inflate overloads create the view tree and pass its root
 * to bind. bind finds each text view by id in a fixed order, throws naming the first one that is
 * missing, and otherwise builds the instance through the private constructor. Every field of a
 * returned binding is therefore non-null, and getRoot returns the view that bind was given.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class RanksettlersrepositoriesfreshwaterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView northwesternsignificantpersianincreasepusat;

  @NonNull
  public final TextView octoberrespondedsilverethnicitiesare;

  @NonNull
  public final TextView resettlinggeokstatistikapproximately;

  @NonNull
  public final TextView speciesonlysixosing;

  /**
   * Private, so only bind creates instances, after it has checked each text view for null.
   */
  private RanksettlersrepositoriesfreshwaterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView northwesternsignificantpersianincreasepusat,
      @NonNull TextView octoberrespondedsilverethnicitiesare,
      @NonNull TextView resettlinggeokstatistikapproximately,
      @NonNull TextView speciesonlysixosing) {
    this.rootView = rootView;
    this.northwesternsignificantpersianincreasepusat = northwesternsignificantpersianincreasepusat;
    this.octoberrespondedsilverethnicitiesare = octoberrespondedsilverethnicitiesare;
    this.resettlinggeokstatistikapproximately = resettlinggeokstatistikapproximately;
    this.speciesonlysixosing = speciesonlysixosing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RanksettlersrepositoriesfreshwaterBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RanksettlersrepositoriesfreshwaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, so attachment happens only in the
    // branch below. That branch calls addView on parent, which must then be non-null.
    View root = inflater.inflate(R.layout.ranksettlersrepositoriesfreshwater, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RanksettlersrepositoriesfreshwaterBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search so a break leaves it on the failing view. If the first two
    // views exist but resettlinggeokstatistikapproximately does not, the third check breaks and
    // speciesonlysixosing is never searched.
    missingId: {
      id = R.id.northwesternsignificantpersianincreasepusat;
      TextView northwesternsignificantpersianincreasepusat = ViewBindings.findChildViewById(rootView, id);
      if (northwesternsignificantpersianincreasepusat == null) {
        break missingId;
      }

      id = R.id.octoberrespondedsilverethnicitiesare;
      TextView octoberrespondedsilverethnicitiesare = ViewBindings.findChildViewById(rootView, id);
      if (octoberrespondedsilverethnicitiesare == null) {
        break missingId;
      }

      id = R.id.resettlinggeokstatistikapproximately;
      TextView resettlinggeokstatistikapproximately = ViewBindings.findChildViewById(rootView, id);
      if (resettlinggeokstatistikapproximately == null) {
        break missingId;
      }

      id = R.id.speciesonlysixosing;
      TextView speciesonlysixosing = ViewBindings.findChildViewById(rootView, id);
      if (speciesonlysixosing == null) {
        break missingId;
      }

      // Runs only after all four lookups succeeded; a root that is not a LinearLayout makes this
      // cast throw ClassCastException.
      return new RanksettlersrepositoriesfreshwaterBinding((LinearLayout) rootView,
          northwesternsignificantpersianincreasepusat, octoberrespondedsilverethnicitiesare,
          resettlinggeokstatistikapproximately, speciesonlysixosing);
    }
    // Reached only through a break. The message gives the full resource name, such as
    // "com.zenrorio.lfm:id/speciesonlysixosing".
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so neither bind nor the inflate overloads that call it declare a
    // throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
