/*
 * Binds a LinearLayout layout to three required children, one nested LinearLayout and two
 * TextViews, found by app-defined ids, and holds them in final fields. The inflate overloads build
 * the view tree from the layout resource and hand the root to bind, so every instance comes from
 * bind. bind checks the children in a fixed order and stops at the first one it cannot find. The
 * resulting object only holds references and does not change after construction.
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

/**
 * Every field is set once in the private constructor and is non-null, since bind returns only
 * after all three lookups succeed.
 */
public final class SailendrabowlpermanentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout islamadministereddoijscitotenvhdi;

  @NonNull
  public final TextView kangeaneseministermapsnijhoffambonese;

  @NonNull
  public final TextView tookcommunitieshistoriestheatrepramoedya;

  private SailendrabowlpermanentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout islamadministereddoijscitotenvhdi,
      @NonNull TextView kangeaneseministermapsnijhoffambonese,
      @NonNull TextView tookcommunitieshistoriestheatrepramoedya) {
    this.rootView = rootView;
    this.islamadministereddoijscitotenvhdi = islamadministereddoijscitotenvhdi;
    this.kangeaneseministermapsnijhoffambonese = kangeaneseministermapsnijhoffambonese;
    this.tookcommunitieshistoriestheatrepramoedya = tookcommunitieshistoriestheatrepramoedya;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SailendrabowlpermanentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root carries no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SailendrabowlpermanentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflation rather than by the inflater; parent only supplies
    // layout params here, and must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.sailendrabowlpermanent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SailendrabowlpermanentBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single exit for any missing child: a break skips the constructor
    // call and reaches the throw, with id still set to the lookup that failed.
    missingId: {
      // Lookups run in this order, so if both the first and third children are missing, the
      // message names only the first.
      id = R.id.islamadministereddoijscitotenvhdi;
      LinearLayout islamadministereddoijscitotenvhdi = ViewBindings.findChildViewById(rootView, id);
      if (islamadministereddoijscitotenvhdi == null) {
        break missingId;
      }

      id = R.id.kangeaneseministermapsnijhoffambonese;
      TextView kangeaneseministermapsnijhoffambonese = ViewBindings.findChildViewById(rootView, id);
      if (kangeaneseministermapsnijhoffambonese == null) {
        break missingId;
      }

      id = R.id.tookcommunitieshistoriestheatrepramoedya;
      TextView tookcommunitieshistoriestheatrepramoedya = ViewBindings.findChildViewById(rootView, id);
      if (tookcommunitieshistoriestheatrepramoedya == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a layout whose root is another view type would fail here
      // with a ClassCastException.
      return new SailendrabowlpermanentBinding((LinearLayout) rootView,
          islamadministereddoijscitotenvhdi, kangeaneseministermapsnijhoffambonese,
          tookcommunitieshistoriestheatrepramoedya);
    }
    // getResourceName turns the failing numeric id into its resource name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
