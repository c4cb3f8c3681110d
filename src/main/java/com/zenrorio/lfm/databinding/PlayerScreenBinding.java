/*
 * Binds the player screen layout by taking a LinearLayout root and collecting fourteen required
 * child views by id, plus the root itself exposed a second time as containerLayout. The inflate
 * overloads feed into bind, which checks each lookup in a fixed order. It throws a
 * NullPointerException naming the first id it cannot resolve, so every field of a built instance
 * is non-null. The held views include a media3 PlayerControlView, two progress widgets, several
 * images and three frames; this class only collects them and sets none of their state.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.media3.ui.PlayerControlView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zenrorio.lfm.R;

@SuppressWarnings("PMD")
public final class PlayerScreenBinding implements ViewBinding {
  /**
   * This is the same object as containerLayout, since bind fills both from the root cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView firstImage;

  @NonNull
  public final AppCompatImageView secondImage;

  /**
   * This is the only media3 widget held here, and it is found by an app-declared id; the other
   * views are platform, AppCompat or Material types.
   */
  @NonNull
  public final PlayerControlView playerControl;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatImageView thirdImage;

  @NonNull
  public final AppCompatImageView fourthImage;

  @NonNull
  public final AppCompatImageView fifthImage;

  @NonNull
  public final TextView titleText;

  /**
   * This field is not filled by a child lookup: bind takes it from the root, so it needs no null
   * check and can never be reported as missing.
   */
  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final FrameLayout frameOne;

  @NonNull
  public final FrameLayout frameTwo;

  @NonNull
  public final FrameLayout frameThree;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final CircularProgressIndicator indicator;

  /**
   * Private; bind is the only caller, and it passes the root twice, once as rootView and once as
   * containerLayout.
   */
  private PlayerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView firstImage, @NonNull AppCompatImageView secondImage,
      @NonNull PlayerControlView playerControl, @NonNull ProgressBar progressBar,
      @NonNull AppCompatImageView thirdImage, @NonNull AppCompatImageView fourthImage,
      @NonNull AppCompatImageView fifthImage, @NonNull TextView titleText,
      @NonNull LinearLayout containerLayout, @NonNull TextView subtitleText,
      @NonNull FrameLayout frameOne, @NonNull FrameLayout frameTwo, @NonNull FrameLayout frameThree,
      @NonNull ImageView logoImage, @NonNull CircularProgressIndicator indicator) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.playerControl = playerControl;
    this.progressBar = progressBar;
    this.thirdImage = thirdImage;
    this.fourthImage = fourthImage;
    this.fifthImage = fifthImage;
    this.titleText = titleText;
    this.containerLayout = containerLayout;
    this.subtitleText = subtitleText;
    this.frameOne = frameOne;
    this.frameTwo = frameTwo;
    this.frameThree = frameThree;
    this.logoImage = logoImage;
    this.indicator = indicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, even when a parent is given, and the root is added by hand below
    // if asked. If attachToParent is true with a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.geologicalsocietytwoderives, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so a break leaves it holding the id that failed. Views are
      // checked in this order, and only the first missing one is reported.
      id = R.id.badannototherfastbibcodeplosoi;
      AppCompatImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.causedconstructiondoi;
      AppCompatImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.cthaqilmeansbce;
      PlayerControlView playerControl = ViewBindings.findChildViewById(rootView, id);
      if (playerControl == null) {
        break missingId;
      }

      id = R.id.cultivationlegendsputroscoeinvasion;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.exemplaryimportedportalsocialalways;
      AppCompatImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.experiencesrestoringbengawan;
      AppCompatImageView fourthImage = ViewBindings.findChildViewById(rootView, id);
      if (fourthImage == null) {
        break missingId;
      }

      id = R.id.jeantoruikuko;
      AppCompatImageView fifthImage = ViewBindings.findChildViewById(rootView, id);
      if (fifthImage == null) {
        break missingId;
      }

      id = R.id.kangeanindustrialhasilrises;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // This cast runs in the middle of the lookups, after the first eight succeed. So a
      // non-LinearLayout root fails here with ClassCastException before any later missing child,
      // such as subtitleText, can be reported.
      LinearLayout containerLayout = (LinearLayout) rootView;

      id = R.id.kilometresubudworldcthnomenklatur;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.literarycambridgerapidlyurbanimprove;
      FrameLayout frameOne = ViewBindings.findChildViewById(rootView, id);
      if (frameOne == null) {
        break missingId;
      }

      id = R.id.pestilencesurakartajournalhesoloensissuku;
      FrameLayout frameTwo = ViewBindings.findChildViewById(rootView, id);
      if (frameTwo == null) {
        break missingId;
      }

      id = R.id.resultedofficialscorporation;
      FrameLayout frameThree = ViewBindings.findChildViewById(rootView, id);
      if (frameThree == null) {
        break missingId;
      }

      id = R.id.sundafactorskompas;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.whatrecognisablegreatthroneflora;
      CircularProgressIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      // Both the root field and containerLayout end up referring to the same LinearLayout.
      return new PlayerScreenBinding((LinearLayout) rootView, firstImage, secondImage,
          playerControl, progressBar, thirdImage, fourthImage, fifthImage, titleText, containerLayout,
          subtitleText, frameOne, frameTwo, frameThree, logoImage, indicator);
    }
    // Example: if the first seven views resolve but titleText does not, id still holds
    // R.id.kangeanindustrialhasilrises, and the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
