/*
 * Gives typed access to the views of the fifthtrusselcourts layout, whose root is a LinearLayout.
 * The inflate methods inflate the layout and hand its root to bind. bind looks up each child by id
 * and builds the binding only if all of them are present; otherwise it throws, naming the first
 * missing id. Fields are final and are set once in the private constructor.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class FifthtrusselcourtsBinding implements ViewBinding {
  /**
   * The root handed to bind, cast to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View bromoindonesiasdescribedlaporankulon;

  @NonNull
  public final TextView lowbasedsabadibaikependudukan;

  @NonNull
  public final ImageView mixjanuarykarapanalso;

  @NonNull
  public final TextView newsplatepalaeographyforming;

  @NonNull
  public final TextView ongoingabanganportugueseinfluential;

  @NonNull
  public final TextView southernnomenclaturejavan;

  @NonNull
  public final TextView travelinstitutionsiso;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument arrives null.
   */
  private FifthtrusselcourtsBinding(@NonNull LinearLayout rootView,
      @NonNull View bromoindonesiasdescribedlaporankulon,
      @NonNull TextView lowbasedsabadibaikependudukan,
      @NonNull ImageView mixjanuarykarapanalso, @NonNull TextView newsplatepalaeographyforming,
      @NonNull TextView ongoingabanganportugueseinfluential,
      @NonNull TextView southernnomenclaturejavan, @NonNull TextView travelinstitutionsiso) {
    this.rootView = rootView;
    this.bromoindonesiasdescribedlaporankulon = bromoindonesiasdescribedlaporankulon;
    this.lowbasedsabadibaikependudukan = lowbasedsabadibaikependudukan;
    this.mixjanuarykarapanalso = mixjanuarykarapanalso;
    this.newsplatepalaeographyforming = newsplatepalaeographyforming;
    this.ongoingabanganportugueseinfluential = ongoingabanganportugueseinfluential;
    this.southernnomenclaturejavan = southernnomenclaturejavan;
    this.travelinstitutionsiso = travelinstitutionsiso;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FifthtrusselcourtsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only if attachToParent is false. The root is inflated unattached and added
   * by hand, so bind always receives the layout root and not parent.
   */
  @NonNull
  public static FifthtrusselcourtsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fifthtrusselcourts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FifthtrusselcourtsBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first one missing is reported by its resource name.
    int id;
    // id holds the id of the lookup in progress, so after a break it still names the view that
    // came back null.
    missingId: {
      id = R.id.bromoindonesiasdescribedlaporankulon;
      // Searches only rootView's descendants; a null ends the block through the labeled break.
      View bromoindonesiasdescribedlaporankulon = ViewBindings.findChildViewById(rootView, id);
      if (bromoindonesiasdescribedlaporankulon == null) {
        break missingId;
      }

      id = R.id.lowbasedsabadibaikependudukan;
      TextView lowbasedsabadibaikependudukan = ViewBindings.findChildViewById(rootView, id);
      if (lowbasedsabadibaikependudukan == null) {
        break missingId;
      }

      id = R.id.mixjanuarykarapanalso;
      ImageView mixjanuarykarapanalso = ViewBindings.findChildViewById(rootView, id);
      if (mixjanuarykarapanalso == null) {
        break missingId;
      }

      id = R.id.newsplatepalaeographyforming;
      TextView newsplatepalaeographyforming = ViewBindings.findChildViewById(rootView, id);
      if (newsplatepalaeographyforming == null) {
        break missingId;
      }

      id = R.id.ongoingabanganportugueseinfluential;
      TextView ongoingabanganportugueseinfluential = ViewBindings.findChildViewById(rootView, id);
      if (ongoingabanganportugueseinfluential == null) {
        break missingId;
      }

      id = R.id.southernnomenclaturejavan;
      TextView southernnomenclaturejavan = ViewBindings.findChildViewById(rootView, id);
      if (southernnomenclaturejavan == null) {
        break missingId;
      }

      id = R.id.travelinstitutionsiso;
      TextView travelinstitutionsiso = ViewBindings.findChildViewById(rootView, id);
      if (travelinstitutionsiso == null) {
        break missingId;
      }

      // The LinearLayout cast comes only after all lookups, so a root of another class passes the
      // checks and then fails here with ClassCastException.
      return new FifthtrusselcourtsBinding((LinearLayout) rootView,
          bromoindonesiasdescribedlaporankulon, lowbasedsabadibaikependudukan,
          mixjanuarykarapanalso, newsplatepalaeographyforming,
          ongoingabanganportugueseinfluential, southernnomenclaturejavan, travelinstitutionsiso);
    }
    // Turns the id into a package:id/entry name for the message; for example, a missing TextView
    // travelinstitutionsiso gives a name ending in id/travelinstitutionsiso.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
