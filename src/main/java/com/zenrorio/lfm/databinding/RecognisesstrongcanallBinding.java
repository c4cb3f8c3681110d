/*
 * Exposes one text input and two text views of the recognisesstrongcanall layout, whose root is a
 * LinearLayout, as typed fields. The inflate overloads create the view tree and hand its root to
 * bind. bind looks up the three children in order and throws naming the first one that is missing.
 * Otherwise it builds the instance through the private constructor, so every field is non-null.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class RecognisesstrongcanallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An EditText, so callers can read and change what the user typed through this field.
   */
  @NonNull
  public final EditText acceptedfernscenturytraditionsschlegel;

  @NonNull
  public final TextView establishingamongklokkewon;

  @NonNull
  public final TextView grainchavezattributed;

  private RecognisesstrongcanallBinding(@NonNull LinearLayout rootView,
      @NonNull EditText acceptedfernscenturytraditionsschlegel,
      @NonNull TextView establishingamongklokkewon, @NonNull TextView grainchavezattributed) {
    this.rootView = rootView;
    this.acceptedfernscenturytraditionsschlegel = acceptedfernscenturytraditionsschlegel;
    this.establishingamongklokkewon = establishingamongklokkewon;
    this.grainchavezattributed = grainchavezattributed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecognisesstrongcanallBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecognisesstrongcanallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; when attachToParent is true it must be non-null,
    // or the addView call below throws.
    View root = inflater.inflate(R.layout.recognisesstrongcanall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecognisesstrongcanallBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching and breaks on null, so a missing
    // establishingamongklokkewon stops the search before grainchavezattributed is checked.
    missingId: {
      id = R.id.acceptedfernscenturytraditionsschlegel;
      EditText acceptedfernscenturytraditionsschlegel = ViewBindings.findChildViewById(rootView, id);
      if (acceptedfernscenturytraditionsschlegel == null) {
        break missingId;
      }

      id = R.id.establishingamongklokkewon;
      TextView establishingamongklokkewon = ViewBindings.findChildViewById(rootView, id);
      if (establishingamongklokkewon == null) {
        break missingId;
      }

      id = R.id.grainchavezattributed;
      TextView grainchavezattributed = ViewBindings.findChildViewById(rootView, id);
      if (grainchavezattributed == null) {
        break missingId;
      }

      // Runs only when all three views were found; the root must be a LinearLayout or this cast
      // throws ClassCastException.
      return new RecognisesstrongcanallBinding((LinearLayout) rootView,
          acceptedfernscenturytraditionsschlegel, establishingamongklokkewon, grainchavezattributed);
    }
    // Reached only through a break; id holds the id of the first view in lookup order that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
