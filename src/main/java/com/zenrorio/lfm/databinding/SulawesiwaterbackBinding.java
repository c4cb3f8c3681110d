/*
 * Holds typed, non-null references to the children of the sulawesiwaterback layout, resolved once
 * so callers need no id lookups of their own. Both inflate overloads build the tree and hand its
 * root to bind, which checks eleven ids in a fixed order and builds the object through the private
 * constructor. The first id that finds no view ends the process with an exception that names that
 * id. As a result, a caller never holds a partly filled binding.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class SulawesiwaterbackBinding {
  /**
   * Top-level LinearLayout of the layout, obtained by casting the view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bibcodepnaspkompascomgrowngadjahlower;

  @NonNull
  public final ScrollView comparativesakhalinfachroel;

  @NonNull
  public final TextView ellesmereclaimantsmountainfinding;

  @NonNull
  public final TextView finfishsiteindianpractice;

  @NonNull
  public final TextView gndhundredsdemographicafternoons;

  @NonNull
  public final TextView mapsscatteredcoastaletymologyeditregency;

  @NonNull
  public final TextView norwalkrangingmigration;

  /**
   * The only Button among the bound views; the other fields hold TextViews and a single
   * ScrollView.
   */
  @NonNull
  public final Button peaksarthurslopesfachroel;

  @NonNull
  public final TextView rateadoptborderedhighlands;

  @NonNull
  public final TextView rathersumenepquininemuseumarlo;

  @NonNull
  public final TextView repeatedlyplantationeasy;

  /**
   * Called only from bind once every lookup has succeeded, so no argument reaching it is null.
   */
  private SulawesiwaterbackBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bibcodepnaspkompascomgrowngadjahlower,
      @NonNull ScrollView comparativesakhalinfachroel,
      @NonNull TextView ellesmereclaimantsmountainfinding,
      @NonNull TextView finfishsiteindianpractice,
      @NonNull TextView gndhundredsdemographicafternoons,
      @NonNull TextView mapsscatteredcoastaletymologyeditregency,
      @NonNull TextView norwalkrangingmigration, @NonNull Button peaksarthurslopesfachroel,
      @NonNull TextView rateadoptborderedhighlands,
      @NonNull TextView rathersumenepquininemuseumarlo,
      @NonNull TextView repeatedlyplantationeasy) {
    this.rootView = rootView;
    this.bibcodepnaspkompascomgrowngadjahlower = bibcodepnaspkompascomgrowngadjahlower;
    this.comparativesakhalinfachroel = comparativesakhalinfachroel;
    this.ellesmereclaimantsmountainfinding = ellesmereclaimantsmountainfinding;
    this.finfishsiteindianpractice = finfishsiteindianpractice;
    this.gndhundredsdemographicafternoons = gndhundredsdemographicafternoons;
    this.mapsscatteredcoastaletymologyeditregency = mapsscatteredcoastaletymologyeditregency;
    this.norwalkrangingmigration = norwalkrangingmigration;
    this.peaksarthurslopesfachroel = peaksarthurslopesfachroel;
    this.rateadoptborderedhighlands = rateadoptborderedhighlands;
    this.rathersumenepquininemuseumarlo = rathersumenepquininemuseumarlo;
    this.repeatedlyplantationeasy = repeatedlyplantationeasy;
  }

  @NonNull
  public View getRoot() {
    // Delegates to getRootLayout, so both accessors return the same root object.
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static SulawesiwaterbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SulawesiwaterbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the inflated root itself, while a non-null parent still supplies
    // matching layout params. Attaching happens below, so bind always gets the layout root.
    View root = inflater.inflate(R.layout.sulawesiwaterback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SulawesiwaterbackBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block gives the lookups one failure exit: a break jumps straight to the throw
    // with id left at the view that was not found. For example, if the first seven views resolve
    // and the Button does not, id holds R.id.peaksarthurslopesfachroel, and that name ends up in
    // the message.
    missingId: {
      id = R.id.bibcodepnaspkompascomgrowngadjahlower;
      // Lookups cover only the children of rootView. The generic return is cast to TextView at
      // this assignment, so a wrong view class under this id fails with ClassCastException instead
      // of reaching the null check.
      TextView bibcodepnaspkompascomgrowngadjahlower = ViewBindings.findChildViewById(rootView, id);
      if (bibcodepnaspkompascomgrowngadjahlower == null) {
        break missingId;
      }

      id = R.id.comparativesakhalinfachroel;
      ScrollView comparativesakhalinfachroel = ViewBindings.findChildViewById(rootView, id);
      if (comparativesakhalinfachroel == null) {
        break missingId;
      }

      id = R.id.ellesmereclaimantsmountainfinding;
      TextView ellesmereclaimantsmountainfinding = ViewBindings.findChildViewById(rootView, id);
      if (ellesmereclaimantsmountainfinding == null) {
        break missingId;
      }

      id = R.id.finfishsiteindianpractice;
      TextView finfishsiteindianpractice = ViewBindings.findChildViewById(rootView, id);
      if (finfishsiteindianpractice == null) {
        break missingId;
      }

      id = R.id.gndhundredsdemographicafternoons;
      TextView gndhundredsdemographicafternoons = ViewBindings.findChildViewById(rootView, id);
      if (gndhundredsdemographicafternoons == null) {
        break missingId;
      }

      id = R.id.mapsscatteredcoastaletymologyeditregency;
      TextView mapsscatteredcoastaletymologyeditregency = ViewBindings.findChildViewById(rootView, id);
      if (mapsscatteredcoastaletymologyeditregency == null) {
        break missingId;
      }

      id = R.id.norwalkrangingmigration;
      TextView norwalkrangingmigration = ViewBindings.findChildViewById(rootView, id);
      if (norwalkrangingmigration == null) {
        break missingId;
      }

      id = R.id.peaksarthurslopesfachroel;
      Button peaksarthurslopesfachroel = ViewBindings.findChildViewById(rootView, id);
      if (peaksarthurslopesfachroel == null) {
        break missingId;
      }

      id = R.id.rateadoptborderedhighlands;
      TextView rateadoptborderedhighlands = ViewBindings.findChildViewById(rootView, id);
      if (rateadoptborderedhighlands == null) {
        break missingId;
      }

      id = R.id.rathersumenepquininemuseumarlo;
      TextView rathersumenepquininemuseumarlo = ViewBindings.findChildViewById(rootView, id);
      if (rathersumenepquininemuseumarlo == null) {
        break missingId;
      }

      id = R.id.repeatedlyplantationeasy;
      TextView repeatedlyplantationeasy = ViewBindings.findChildViewById(rootView, id);
      if (repeatedlyplantationeasy == null) {
        break missingId;
      }

      // Reached only after all eleven views are found; the LinearLayout cast still fails if the
      // layout's top element is another type.
      return new SulawesiwaterbackBinding((LinearLayout) rootView,
          bibcodepnaspkompascomgrowngadjahlower, comparativesakhalinfachroel,
          ellesmereclaimantsmountainfinding, finfishsiteindianpractice,
          gndhundredsdemographicafternoons, mapsscatteredcoastaletymologyeditregency,
          norwalkrangingmigration, peaksarthurslopesfachroel,
          rateadoptborderedhighlands, rathersumenepquininemuseumarlo,
          repeatedlyplantationeasy);
    }
    // Only reached by a break. Because id still holds the failed lookup, getResourceName produces
    // that view's full resource name; an id unknown to the resources would throw from
    // getResourceName itself.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
