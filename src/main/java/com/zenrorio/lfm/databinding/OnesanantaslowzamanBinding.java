/*
 * Binds the RelativeLayout root of R.layout.onesanantaslowzaman to a TextView and a RecyclerView
 * child, and also stores the root itself under ramayanacapitalschooltrace. The inflate overloads
 * inflate the layout and pass the root to bind. bind looks up the TextView, takes the root field
 * by cast, then looks up the RecyclerView. The first missing id is reported in a
 * NullPointerException.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class OnesanantaslowzamanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mendutpapuaobjectionswithin;

  /**
   * The same object as rootView and getRoot, not a child view, so it is always present when bind
   * succeeds.
   */
  @NonNull
  public final RelativeLayout ramayanacapitalschooltrace;

  @NonNull
  public final RecyclerView routelowercommencedclassicmakes;

  private OnesanantaslowzamanBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView mendutpapuaobjectionswithin,
      @NonNull RelativeLayout ramayanacapitalschooltrace,
      @NonNull RecyclerView routelowercommencedclassicmakes) {
    this.rootView = rootView;
    this.mendutpapuaobjectionswithin = mendutpapuaobjectionswithin;
    this.ramayanacapitalschooltrace = ramayanacapitalschooltrace;
    this.routelowercommencedclassicmakes = routelowercommencedclassicmakes;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnesanantaslowzamanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnesanantaslowzamanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind receives the layout root; the root is attached by hand only
    // when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.onesanantaslowzaman, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnesanantaslowzamanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Only the two id lookups can break out; the root alias between them cannot fail this way.
    missingId: {
      id = R.id.mendutpapuaobjectionswithin;
      TextView mendutpapuaobjectionswithin = ViewBindings.findChildViewById(rootView, id);
      if (mendutpapuaobjectionswithin == null) {
        break missingId;
      }

      // A cast instead of a lookup: no id is needed because the field is the root, and a root that
      // is not a RelativeLayout fails with ClassCastException.
      RelativeLayout ramayanacapitalschooltrace = (RelativeLayout) rootView;

      id = R.id.routelowercommencedclassicmakes;
      // The result is cast to RecyclerView on assignment, so a view of another class under this id
      // fails with ClassCastException rather than the missing-view exception.
      RecyclerView routelowercommencedclassicmakes = ViewBindings.findChildViewById(rootView, id);
      if (routelowercommencedclassicmakes == null) {
        break missingId;
      }

      return new OnesanantaslowzamanBinding((RelativeLayout) rootView,
          mendutpapuaobjectionswithin, ramayanacapitalschooltrace,
          routelowercommencedclassicmakes);
    }
    // Reached only after a failed lookup; the id is resolved to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
