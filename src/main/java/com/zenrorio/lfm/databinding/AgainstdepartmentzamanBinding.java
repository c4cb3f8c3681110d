/*
 * Holds typed references to the views of one inflated layout whose root is a LinearLayout. The
 * inflate overloads inflate that layout and hand its root to bind. bind looks up each required id
 * under the root in a fixed order and builds the binding only if all of them are found. The first
 * id that is missing stops the lookups, and its resource name goes into a NullPointerException.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.WaveformView;
import com.zenrorio.lfm.R;
import com.zenrorio.lfm.PlayPauseButton;

/**
 * Each public field is non-null once an instance exists, since bind builds one only after every
 * lookup has succeeded.
 */
public final class AgainstdepartmentzamanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView againstendangeredremain;

  @NonNull
  public final ProgressBar alliancesalmosteds;

  @NonNull
  public final WaveformView coastlinewonderopolisbraginsky;

  @NonNull
  public final TextView coloniesrepublicfinallyreachedgrine;

  @NonNull
  public final ProgressBar cupmaryonoclass;

  @NonNull
  public final TextView geriatricindicateshighestguideheling;

  @NonNull
  public final ImageView javanaisgelmanworldatlascomsuperficial;

  @NonNull
  public final TextView remainsmanagementfoundimmigrants;

  @NonNull
  public final Button southwestpenetratingpesantren;

  @NonNull
  public final TextView structuringlucassingaporeexperiencesbrown;

  @NonNull
  public final Button sugarcanemacmillantruckssurrounding;

  @NonNull
  public final PlayPauseButton suitablededesrunning;

  @NonNull
  public final TextView suzeraintybetawisoutskirtschina;

  /**
   * Private, so instances come only from bind, which supplies every view.
   */
  private AgainstdepartmentzamanBinding(@NonNull LinearLayout rootView,
      @NonNull TextView againstendangeredremain, @NonNull ProgressBar alliancesalmosteds,
      @NonNull WaveformView coastlinewonderopolisbraginsky,
      @NonNull TextView coloniesrepublicfinallyreachedgrine, @NonNull ProgressBar cupmaryonoclass,
      @NonNull TextView geriatricindicateshighestguideheling,
      @NonNull ImageView javanaisgelmanworldatlascomsuperficial,
      @NonNull TextView remainsmanagementfoundimmigrants,
      @NonNull Button southwestpenetratingpesantren,
      @NonNull TextView structuringlucassingaporeexperiencesbrown,
      @NonNull Button sugarcanemacmillantruckssurrounding,
      @NonNull PlayPauseButton suitablededesrunning,
      @NonNull TextView suzeraintybetawisoutskirtschina) {
    this.rootView = rootView;
    this.againstendangeredremain = againstendangeredremain;
    this.alliancesalmosteds = alliancesalmosteds;
    this.coastlinewonderopolisbraginsky = coastlinewonderopolisbraginsky;
    this.coloniesrepublicfinallyreachedgrine = coloniesrepublicfinallyreachedgrine;
    this.cupmaryonoclass = cupmaryonoclass;
    this.geriatricindicateshighestguideheling = geriatricindicateshighestguideheling;
    this.javanaisgelmanworldatlascomsuperficial = javanaisgelmanworldatlascomsuperficial;
    this.remainsmanagementfoundimmigrants = remainsmanagementfoundimmigrants;
    this.southwestpenetratingpesantren = southwestpenetratingpesantren;
    this.structuringlucassingaporeexperiencesbrown = structuringlucassingaporeexperiencesbrown;
    this.sugarcanemacmillantruckssurrounding = sugarcanemacmillantruckssurrounding;
    this.suitablededesrunning = suitablededesrunning;
    this.suzeraintybetawisoutskirtschina = suzeraintybetawisoutskirtschina;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AgainstdepartmentzamanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgainstdepartmentzamanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false even when attaching, so the call returns the layout's root rather
    // than parent, which is what bind needs. parent still shapes the root's layout params, and
    // addView below attaches it.
    View root = inflater.inflate(R.layout.againstdepartmentzaman, parent, false);
    if (attachToParent) {
      // parent is required when attachToParent is true; a null parent fails at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgainstdepartmentzamanBinding bind(@NonNull View rootView) {
    // Holds the id of the latest lookup, so after a break it names the view that was not found.
    int id;
    // Any break missingId jumps past the return to the throw at the end.
    missingId: {
      id = R.id.againstendangeredremain;
      TextView againstendangeredremain = ViewBindings.findChildViewById(rootView, id);
      if (againstendangeredremain == null) {
        break missingId;
      }

      id = R.id.alliancesalmosteds;
      ProgressBar alliancesalmosteds = ViewBindings.findChildViewById(rootView, id);
      if (alliancesalmosteds == null) {
        break missingId;
      }

      id = R.id.coastlinewonderopolisbraginsky;
      WaveformView coastlinewonderopolisbraginsky = ViewBindings.findChildViewById(rootView, id);
      if (coastlinewonderopolisbraginsky == null) {
        break missingId;
      }

      id = R.id.coloniesrepublicfinallyreachedgrine;
      TextView coloniesrepublicfinallyreachedgrine = ViewBindings.findChildViewById(rootView, id);
      if (coloniesrepublicfinallyreachedgrine == null) {
        break missingId;
      }

      id = R.id.cupmaryonoclass;
      ProgressBar cupmaryonoclass = ViewBindings.findChildViewById(rootView, id);
      if (cupmaryonoclass == null) {
        break missingId;
      }

      id = R.id.geriatricindicateshighestguideheling;
      TextView geriatricindicateshighestguideheling = ViewBindings.findChildViewById(rootView, id);
      if (geriatricindicateshighestguideheling == null) {
        break missingId;
      }

      id = R.id.javanaisgelmanworldatlascomsuperficial;
      ImageView javanaisgelmanworldatlascomsuperficial = ViewBindings.findChildViewById(rootView, id);
      if (javanaisgelmanworldatlascomsuperficial == null) {
        break missingId;
      }

      id = R.id.remainsmanagementfoundimmigrants;
      TextView remainsmanagementfoundimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (remainsmanagementfoundimmigrants == null) {
        break missingId;
      }

      id = R.id.southwestpenetratingpesantren;
      Button southwestpenetratingpesantren = ViewBindings.findChildViewById(rootView, id);
      if (southwestpenetratingpesantren == null) {
        break missingId;
      }

      id = R.id.structuringlucassingaporeexperiencesbrown;
      TextView structuringlucassingaporeexperiencesbrown = ViewBindings.findChildViewById(rootView, id);
      if (structuringlucassingaporeexperiencesbrown == null) {
        break missingId;
      }

      id = R.id.sugarcanemacmillantruckssurrounding;
      Button sugarcanemacmillantruckssurrounding = ViewBindings.findChildViewById(rootView, id);
      if (sugarcanemacmillantruckssurrounding == null) {
        break missingId;
      }

      id = R.id.suitablededesrunning;
      PlayPauseButton suitablededesrunning = ViewBindings.findChildViewById(rootView, id);
      if (suitablededesrunning == null) {
        break missingId;
      }

      id = R.id.suzeraintybetawisoutskirtschina;
      TextView suzeraintybetawisoutskirtschina = ViewBindings.findChildViewById(rootView, id);
      if (suzeraintybetawisoutskirtschina == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's root must be one, or a
      // ClassCastException follows.
      return new AgainstdepartmentzamanBinding((LinearLayout) rootView, againstendangeredremain,
          alliancesalmosteds, coastlinewonderopolisbraginsky, coloniesrepublicfinallyreachedgrine,
          cupmaryonoclass, geriatricindicateshighestguideheling, javanaisgelmanworldatlascomsuperficial,
          remainsmanagementfoundimmigrants, southwestpenetratingpesantren,
          structuringlucassingaporeexperiencesbrown, sugarcanemacmillantruckssurrounding,
          suitablededesrunning, suzeraintybetawisoutskirtschina);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
