/*
 * Wraps the views of the sudokeyarabian layout so callers reach them through typed, non-null
 * fields instead of repeated id lookups. Both inflate overloads build the view tree and pass its
 * root to bind. bind looks up eleven required children in a fixed order and gives them, with the
 * root, to the private constructor. If a child is absent, bind stops at that lookup and throws
 * with that id's resource name, so a binding object exists only when every field is filled. The
 * fields are final, so each instance stays tied to one inflated tree.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class SudokeyarabianBinding {
  /**
   * Root of the inflated layout; bind casts the view it receives to LinearLayout, so the layout's
   * top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button afterdespitecan;

  @NonNull
  public final TextView bibcodepnaspkompascomgrowngadjahlower;

  @NonNull
  public final ScrollView comparativesakhalinfachroel;

  @NonNull
  public final TextView ellesmereclaimantsmountainfinding;

  @NonNull
  public final CheckBox europeindonesiasbiro;

  @NonNull
  public final TextView gndhundredsdemographicafternoons;

  @NonNull
  public final Button kudusjapanjawemountainousgerontology;

  @NonNull
  public final TextView mapsscatteredcoastaletymologyeditregency;

  @NonNull
  public final TextView remainsmanagementfoundimmigrants;

  @NonNull
  public final TextView repeatedlyplantationeasy;

  @NonNull
  public final TextView volhistoricalunderstandlargegenomic;

  /**
   * Only bind calls this constructor, and only after every lookup has returned a view, which is
   * what lets each field carry the non-null mark.
   */
  private SudokeyarabianBinding(@NonNull LinearLayout rootView, @NonNull Button afterdespitecan,
      @NonNull TextView bibcodepnaspkompascomgrowngadjahlower,
      @NonNull ScrollView comparativesakhalinfachroel,
      @NonNull TextView ellesmereclaimantsmountainfinding, @NonNull CheckBox europeindonesiasbiro,
      @NonNull TextView gndhundredsdemographicafternoons,
      @NonNull Button kudusjapanjawemountainousgerontology,
      @NonNull TextView mapsscatteredcoastaletymologyeditregency,
      @NonNull TextView remainsmanagementfoundimmigrants,
      @NonNull TextView repeatedlyplantationeasy,
      @NonNull TextView volhistoricalunderstandlargegenomic) {
    this.rootView = rootView;
    this.afterdespitecan = afterdespitecan;
    this.bibcodepnaspkompascomgrowngadjahlower = bibcodepnaspkompascomgrowngadjahlower;
    this.comparativesakhalinfachroel = comparativesakhalinfachroel;
    this.ellesmereclaimantsmountainfinding = ellesmereclaimantsmountainfinding;
    this.europeindonesiasbiro = europeindonesiasbiro;
    this.gndhundredsdemographicafternoons = gndhundredsdemographicafternoons;
    this.kudusjapanjawemountainousgerontology = kudusjapanjawemountainousgerontology;
    this.mapsscatteredcoastaletymologyeditregency = mapsscatteredcoastaletymologyeditregency;
    this.remainsmanagementfoundimmigrants = remainsmanagementfoundimmigrants;
    this.repeatedlyplantationeasy = repeatedlyplantationeasy;
    this.volhistoricalunderstandlargegenomic = volhistoricalunderstandlargegenomic;
  }

  @NonNull
  public View getRoot() {
    // Returns the same object as getRootLayout, typed only as View.
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static SudokeyarabianBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, and the
    // view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SudokeyarabianBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from the parent's type.
    // Passing false keeps inflate returning the layout root rather than the parent, and the root
    // is attached by hand below, so bind still receives the root either way.
    View root = inflater.inflate(R.layout.sudokeyarabian, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SudokeyarabianBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block is the single failure exit: each break skips the constructor and lands on
    // the throw, with id still holding the lookup that failed. For example, if the first two views
    // are found but the ScrollView is not, id equals R.id.comparativesakhalinfachroel and the
    // message names it; the views already found are dropped.
    missingId: {
      id = R.id.afterdespitecan;
      // findChildViewById searches the children of rootView, not rootView itself. Its generic
      // result is cast to Button on assignment, so a view of another class under this id raises
      // ClassCastException rather than returning null.
      Button afterdespitecan = ViewBindings.findChildViewById(rootView, id);
      if (afterdespitecan == null) {
        break missingId;
      }

      id = R.id.bibcodepnaspkompascomgrowngadjahlower;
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

      id = R.id.europeindonesiasbiro;
      CheckBox europeindonesiasbiro = ViewBindings.findChildViewById(rootView, id);
      if (europeindonesiasbiro == null) {
        break missingId;
      }

      id = R.id.gndhundredsdemographicafternoons;
      TextView gndhundredsdemographicafternoons = ViewBindings.findChildViewById(rootView, id);
      if (gndhundredsdemographicafternoons == null) {
        break missingId;
      }

      id = R.id.kudusjapanjawemountainousgerontology;
      Button kudusjapanjawemountainousgerontology = ViewBindings.findChildViewById(rootView, id);
      if (kudusjapanjawemountainousgerontology == null) {
        break missingId;
      }

      id = R.id.mapsscatteredcoastaletymologyeditregency;
      TextView mapsscatteredcoastaletymologyeditregency = ViewBindings.findChildViewById(rootView, id);
      if (mapsscatteredcoastaletymologyeditregency == null) {
        break missingId;
      }

      id = R.id.remainsmanagementfoundimmigrants;
      TextView remainsmanagementfoundimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (remainsmanagementfoundimmigrants == null) {
        break missingId;
      }

      id = R.id.repeatedlyplantationeasy;
      TextView repeatedlyplantationeasy = ViewBindings.findChildViewById(rootView, id);
      if (repeatedlyplantationeasy == null) {
        break missingId;
      }

      id = R.id.volhistoricalunderstandlargegenomic;
      TextView volhistoricalunderstandlargegenomic = ViewBindings.findChildViewById(rootView, id);
      if (volhistoricalunderstandlargegenomic == null) {
        break missingId;
      }

      // This cast is the last check and runs only after all eleven lookups pass; a root of any
      // other class throws ClassCastException here.
      return new SudokeyarabianBinding((LinearLayout) rootView, afterdespitecan,
          bibcodepnaspkompascomgrowngadjahlower, comparativesakhalinfachroel,
          ellesmereclaimantsmountainfinding, europeindonesiasbiro,
          gndhundredsdemographicafternoons, kudusjapanjawemountainousgerontology,
          mapsscatteredcoastaletymologyeditregency, remainsmanagementfoundimmigrants,
          repeatedlyplantationeasy, volhistoricalunderstandlargegenomic);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message. The local missingId does not clash with the label, because Java keeps
    // labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
