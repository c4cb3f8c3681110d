/*
 * Binds a playback control layout whose eight children are resolved through ids defined by the
 * media3 UI library rather than the app's own R class. inflate builds the tree from the
 * terracesglobeyavabruining layout and passes its root to bind. bind checks each id in order and
 * throws on the first one absent, naming it. The resulting object exposes the position and
 * duration labels, the time bar, previous/next, repeat and shuffle buttons, and the app's own
 * PlayPauseButton as final non-null fields.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.PlayPauseButton;

public final class TerracesglobeyavabruiningBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final AppCompatImageButton exoNext;

  /**
   * Typed as the app's PlayPauseButton although its id is the media3 exo_play_pause; the layout
   * must place that class under this id.
   */
  @NonNull
  public final PlayPauseButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final AppCompatImageButton exoPrev;

  /**
   * A media3 DefaultTimeBar, found under the media3 exo_progress id.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final AppCompatImageButton exoRepeatToggle;

  @NonNull
  public final AppCompatImageButton exoShuffle;

  /**
   * Invoked only by bind after all eight lookups succeed, so every field receives a view.
   */
  private TerracesglobeyavabruiningBinding(@NonNull LinearLayout rootView,
      @NonNull TextView exoDuration, @NonNull AppCompatImageButton exoNext,
      @NonNull PlayPauseButton exoPlayPause,
      @NonNull TextView exoPosition, @NonNull AppCompatImageButton exoPrev,
      @NonNull DefaultTimeBar exoProgress, @NonNull AppCompatImageButton exoRepeatToggle,
      @NonNull AppCompatImageButton exoShuffle) {
    this.rootView = rootView;
    this.exoDuration = exoDuration;
    this.exoNext = exoNext;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoShuffle = exoShuffle;
  }

  @NonNull
  public View getRoot() {
    // Same object as getRootLayout, exposed as a plain View.
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static TerracesglobeyavabruiningBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root receives no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TerracesglobeyavabruiningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout root rather than parent; attaching happens below so
    // bind always receives the root.
    View root = inflater.inflate(R.layout.terracesglobeyavabruining, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TerracesglobeyavabruiningBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    // The ids come from the media3 UI library.
    int id;
    // Every break leaves id at the lookup that failed and skips to the throw. For example, if
    // exo_duration, exo_next and exo_play_pause resolve but exo_position does not, the message
    // names exo_position.
    missingId: {
      id = androidx.media3.ui.R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_next;
      AppCompatImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_play_pause;
      // The generic result is cast to PlayPauseButton here, so a view of another class under
      // exo_play_pause throws ClassCastException rather than taking the null branch.
      PlayPauseButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_prev;
      AppCompatImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_repeat_toggle;
      AppCompatImageButton exoRepeatToggle = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatToggle == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_shuffle;
      AppCompatImageButton exoShuffle = ViewBindings.findChildViewById(rootView, id);
      if (exoShuffle == null) {
        break missingId;
      }

      // The cast makes a LinearLayout root a requirement; it is checked only after all children
      // are found.
      return new TerracesglobeyavabruiningBinding((LinearLayout) rootView, exoDuration, exoNext,
          exoPlayPause, exoPosition, exoPrev, exoProgress, exoRepeatToggle, exoShuffle);
    }
    // getResourceName also resolves the library-defined ids, because they are compiled into the
    // app's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
