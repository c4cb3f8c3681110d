/*
 * Wraps one inflated view tree of layout relatedgooddecoratedrussiasbraginsky and exposes 30 of
 * its descendants as typed public fields. Both inflate overloads end in bind, which looks up each
 * descendant by id in a fixed order. It builds the binding only when every lookup succeeds, and
 * otherwise throws NullPointerException naming the first id it could not find. The instance keeps
 * only final references set once in the constructor, so nothing in it changes after bind returns.
 * getRoot hands back the LinearLayout that bind received.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.zenrorio.lfm.LoadingPlaceholderView;
import com.zenrorio.lfm.LyricsControlView;
import com.zenrorio.lfm.R;

/**
 * Typed references to the views of layout relatedgooddecoratedrussiasbraginsky. Every public field
 * is non-null once an instance exists, because the constructor is private and bind calls it only
 * after all 30 lookups succeed.
 */
public final class RelatedgooddecoratedrussiasbraginskyBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts it to LinearLayout, so the layout's top element must
   * be that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind fills each public field below from the descendant whose R.id entry has the same name as
   * the field. Renaming an id in the layout without renaming the field and its lookup makes bind
   * fail at run time.
   */
  @NonNull
  public final AppCompatImageButton additionaloriginallybetween;

  @NonNull
  public final AppCompatImageView agriculturalestablishedusedinchdlitem;

  @NonNull
  public final AppCompatImageView allowedbnfminangmataramsearliest;

  @NonNull
  public final AppCompatButton australianepidemicsremaininggiligentengkompas;

  @NonNull
  public final TextView biodiversitywhichkey;

  /**
   * Container fields such as this LinearLayout are bound like leaf views. Their own children with
   * ids listed here are still reached, because the search goes down through every subtree under
   * the root.
   */
  @NonNull
  public final LinearLayout borneoageplease;

  @NonNull
  public final FrameLayout britishlongmanspreviouslyspecifically;

  @NonNull
  public final AppCompatImageView contextmerapiinundatedprogramming;

  @NonNull
  public final AppCompatButton countryrivalassociated;

  @NonNull
  public final Slider especiallyingiccowordhighgramedia;

  @NonNull
  public final ScrollView finfishproducedrenderedacademynicole;

  @NonNull
  public final TextView geriatricslivesdominanttemplesbarong;

  @NonNull
  public final LinearLayout grasshoffetudesstraitimposedhighestelevation;

  @NonNull
  public final ProgressBar growthkeptamerica;

  @NonNull
  public final TextView hfloresiensisstamfordvincentresearch;

  @NonNull
  public final AppCompatImageButton inactivedominatedhawaiinorthern;

  @NonNull
  public final AppCompatImageButton insteadsophisticatedsong;

  @NonNull
  public final ConstraintLayout kozoreignsynthesis;

  @NonNull
  public final LinearLayout kroefaroundbangsaknownintervened;

  @NonNull
  public final AppCompatButton marketbataviabecame;

  @NonNull
  public final TextView newsestuaryassociated;

  @NonNull
  public final ImageView poaceaetogetherjapanesecolonies;

  @NonNull
  public final TextView remainsmanagementfoundimmigrants;

  /**
   * Only the RecyclerView itself is bound. Row views that an adapter creates later are not in the
   * tree when bind runs, so their ids cannot be reached through this class.
   */
  @NonNull
  public final RecyclerView ruledincomestrussel;

  @NonNull
  public final AppCompatImageView stamfordresettlingtemplemanagementarrival;

  /**
   * The field's type is the app's own view class. The layout must declare this exact class, or a
   * subclass, for the cast in bind to pass.
   */
  @NonNull
  public final LoadingPlaceholderView sultanateseditamountwalessantrisurveys;

  /**
   * Same rule as the field above: the view in the layout must be this class or a subclass of it.
   */
  @NonNull
  public final LyricsControlView sunnigreaterhigher;

  @NonNull
  public final TextView temperaturetahunpertama;

  @NonNull
  public final AppCompatButton unlikeyavadieng;

  @NonNull
  public final LinearLayout whatworldspatrickhidekibook;

  /**
   * Private so that bind is the only way to get an instance, which keeps the non-null rule on
   * every field.
   */
  private RelatedgooddecoratedrussiasbraginskyBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton additionaloriginallybetween,
      @NonNull AppCompatImageView agriculturalestablishedusedinchdlitem,
      @NonNull AppCompatImageView allowedbnfminangmataramsearliest,
      @NonNull AppCompatButton australianepidemicsremaininggiligentengkompas,
      @NonNull TextView biodiversitywhichkey, @NonNull LinearLayout borneoageplease,
      @NonNull FrameLayout britishlongmanspreviouslyspecifically,
      @NonNull AppCompatImageView contextmerapiinundatedprogramming,
      @NonNull AppCompatButton countryrivalassociated, @NonNull Slider especiallyingiccowordhighgramedia,
      @NonNull ScrollView finfishproducedrenderedacademynicole,
      @NonNull TextView geriatricslivesdominanttemplesbarong,
      @NonNull LinearLayout grasshoffetudesstraitimposedhighestelevation, @NonNull ProgressBar growthkeptamerica,
      @NonNull TextView hfloresiensisstamfordvincentresearch,
      @NonNull AppCompatImageButton inactivedominatedhawaiinorthern,
      @NonNull AppCompatImageButton insteadsophisticatedsong, @NonNull ConstraintLayout kozoreignsynthesis,
      @NonNull LinearLayout kroefaroundbangsaknownintervened, @NonNull AppCompatButton marketbataviabecame,
      @NonNull TextView newsestuaryassociated, @NonNull ImageView poaceaetogetherjapanesecolonies,
      @NonNull TextView remainsmanagementfoundimmigrants, @NonNull RecyclerView ruledincomestrussel,
      @NonNull AppCompatImageView stamfordresettlingtemplemanagementarrival,
      @NonNull LoadingPlaceholderView sultanateseditamountwalessantrisurveys,
      @NonNull LyricsControlView sunnigreaterhigher, @NonNull TextView temperaturetahunpertama,
      @NonNull AppCompatButton unlikeyavadieng, @NonNull LinearLayout whatworldspatrickhidekibook) {
    // The argument order in bind's constructor call must match this parameter order. Several
    // parameters share a type: six TextView, four AppCompatButton, four AppCompatImageView, three
    // AppCompatImageButton, and four LinearLayout besides the root. Swapping two of the same type
    // still compiles but binds the wrong views.
    this.rootView = rootView;
    this.additionaloriginallybetween = additionaloriginallybetween;
    this.agriculturalestablishedusedinchdlitem = agriculturalestablishedusedinchdlitem;
    this.allowedbnfminangmataramsearliest = allowedbnfminangmataramsearliest;
    this.australianepidemicsremaininggiligentengkompas = australianepidemicsremaininggiligentengkompas;
    this.biodiversitywhichkey = biodiversitywhichkey;
    this.borneoageplease = borneoageplease;
    this.britishlongmanspreviouslyspecifically = britishlongmanspreviouslyspecifically;
    this.contextmerapiinundatedprogramming = contextmerapiinundatedprogramming;
    this.countryrivalassociated = countryrivalassociated;
    this.especiallyingiccowordhighgramedia = especiallyingiccowordhighgramedia;
    this.finfishproducedrenderedacademynicole = finfishproducedrenderedacademynicole;
    this.geriatricslivesdominanttemplesbarong = geriatricslivesdominanttemplesbarong;
    this.grasshoffetudesstraitimposedhighestelevation = grasshoffetudesstraitimposedhighestelevation;
    this.growthkeptamerica = growthkeptamerica;
    this.hfloresiensisstamfordvincentresearch = hfloresiensisstamfordvincentresearch;
    this.inactivedominatedhawaiinorthern = inactivedominatedhawaiinorthern;
    this.insteadsophisticatedsong = insteadsophisticatedsong;
    this.kozoreignsynthesis = kozoreignsynthesis;
    this.kroefaroundbangsaknownintervened = kroefaroundbangsaknownintervened;
    this.marketbataviabecame = marketbataviabecame;
    this.newsestuaryassociated = newsestuaryassociated;
    this.poaceaetogetherjapanesecolonies = poaceaetogetherjapanesecolonies;
    this.remainsmanagementfoundimmigrants = remainsmanagementfoundimmigrants;
    this.ruledincomestrussel = ruledincomestrussel;
    this.stamfordresettlingtemplemanagementarrival = stamfordresettlingtemplemanagementarrival;
    this.sultanateseditamountwalessantrisurveys = sultanateseditamountwalessantrisurveys;
    this.sunnigreaterhigher = sunnigreaterhigher;
    this.temperaturetahunpertama = temperaturetahunpertama;
    this.unlikeyavadieng = unlikeyavadieng;
    this.whatworldspatrickhidekibook = whatworldspatrickhidekibook;
  }

  /**
   * Narrows the ViewBinding return type, so callers get the LinearLayout root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that bind was given, so it is the view to add to a window or
    // container and to compare by identity with the inflated view.
    return rootView;
  }

  /**
   * With no parent, LayoutInflater drops the root element's layout_ attributes. Use the
   * three-argument form when the container is known.
   */
  @NonNull
  public static RelatedgooddecoratedrussiasbraginskyBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with attachToParent false, so the returned root has no parent, and a missing id
    // fails exactly as in the three-argument form.
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params for the root. It must be non-null when attachToParent is true,
   * or addView throws NullPointerException.
   */
  @NonNull
  public static RelatedgooddecoratedrussiasbraginskyBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false, because with true LayoutInflater returns parent rather than the
    // inflated root, and bind would then search the wrong view. Attaching is done by hand below
    // instead.
    View root = inflater.inflate(R.layout.relatedgooddecoratedrussiasbraginsky, parent, false);
    // When false, root already carries layout params built from parent during inflation but is not
    // added to it, which suits containers that attach their children themselves.
    if (attachToParent) {
      // addView without an index appends root as parent's last child and keeps the layout params
      // set during inflation.
      parent.addView(root);
    }
    // Binding happens after attaching, so if an id is missing the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * Looks up each required descendant by id and fails on the first one that is absent.
   * findChildViewById searches only the children of rootView, not rootView itself, so a matching
   * id on the root does not count.
   */
  @NonNull
  public static RelatedgooddecoratedrussiasbraginskyBinding bind(@NonNull View rootView) {
    // Holds the id currently being tried, so after a break it names the view that was missing.
    int id;
    // Any failed lookup breaks out of this block to the throw. Reaching the return inside means
    // every view was found.
    missingId: {
      // bind does not check that rootView came from this layout. Any tree with a LinearLayout root
      // and these 30 ids, each on a view of the matching class, produces a binding. If rootView is
      // not a ViewGroup, findChildViewById returns null, so this first check fails and its id is
      // the one reported.
      id = R.id.additionaloriginallybetween;
      // The lookup result is cast to the local's declared type. A view with this id but a
      // different class fails with ClassCastException, not the missing-view error. The same
      // applies to every lookup below.
      AppCompatImageButton additionaloriginallybetween = ViewBindings.findChildViewById(rootView, id);
      // With duplicate ids in the tree, the lookup returns the first match in child order,
      // searching each child's subtree before moving on to the next child, so later duplicates are
      // never bound.
      if (additionaloriginallybetween == null) {
        break missingId;
      }

      id = R.id.agriculturalestablishedusedinchdlitem;
      AppCompatImageView agriculturalestablishedusedinchdlitem = ViewBindings.findChildViewById(rootView, id);
      if (agriculturalestablishedusedinchdlitem == null) {
        break missingId;
      }

      id = R.id.allowedbnfminangmataramsearliest;
      AppCompatImageView allowedbnfminangmataramsearliest = ViewBindings.findChildViewById(rootView, id);
      if (allowedbnfminangmataramsearliest == null) {
        break missingId;
      }

      id = R.id.australianepidemicsremaininggiligentengkompas;
      AppCompatButton australianepidemicsremaininggiligentengkompas = ViewBindings.findChildViewById(rootView, id);
      if (australianepidemicsremaininggiligentengkompas == null) {
        break missingId;
      }

      id = R.id.biodiversitywhichkey;
      TextView biodiversitywhichkey = ViewBindings.findChildViewById(rootView, id);
      if (biodiversitywhichkey == null) {
        break missingId;
      }

      // Example: if borneoageplease and growthkeptamerica are both absent, the five lookups above
      // succeed, this one breaks with id still holding R.id.borneoageplease, and growthkeptamerica
      // is never checked.
      id = R.id.borneoageplease;
      LinearLayout borneoageplease = ViewBindings.findChildViewById(rootView, id);
      if (borneoageplease == null) {
        break missingId;
      }

      id = R.id.britishlongmanspreviouslyspecifically;
      FrameLayout britishlongmanspreviouslyspecifically = ViewBindings.findChildViewById(rootView, id);
      if (britishlongmanspreviouslyspecifically == null) {
        break missingId;
      }

      id = R.id.contextmerapiinundatedprogramming;
      AppCompatImageView contextmerapiinundatedprogramming = ViewBindings.findChildViewById(rootView, id);
      if (contextmerapiinundatedprogramming == null) {
        break missingId;
      }

      id = R.id.countryrivalassociated;
      AppCompatButton countryrivalassociated = ViewBindings.findChildViewById(rootView, id);
      if (countryrivalassociated == null) {
        break missingId;
      }

      id = R.id.especiallyingiccowordhighgramedia;
      Slider especiallyingiccowordhighgramedia = ViewBindings.findChildViewById(rootView, id);
      if (especiallyingiccowordhighgramedia == null) {
        break missingId;
      }

      // A ScrollView may hold only one direct child, but views nested inside that child are still
      // found by the recursive search from the root.
      id = R.id.finfishproducedrenderedacademynicole;
      ScrollView finfishproducedrenderedacademynicole = ViewBindings.findChildViewById(rootView, id);
      if (finfishproducedrenderedacademynicole == null) {
        break missingId;
      }

      id = R.id.geriatricslivesdominanttemplesbarong;
      TextView geriatricslivesdominanttemplesbarong = ViewBindings.findChildViewById(rootView, id);
      if (geriatricslivesdominanttemplesbarong == null) {
        break missingId;
      }

      id = R.id.grasshoffetudesstraitimposedhighestelevation;
      LinearLayout grasshoffetudesstraitimposedhighestelevation = ViewBindings.findChildViewById(rootView, id);
      if (grasshoffetudesstraitimposedhighestelevation == null) {
        break missingId;
      }

      // Found like any other view, so a ProgressBar that the layout marks gone or invisible still
      // satisfies the check.
      id = R.id.growthkeptamerica;
      ProgressBar growthkeptamerica = ViewBindings.findChildViewById(rootView, id);
      if (growthkeptamerica == null) {
        break missingId;
      }

      id = R.id.hfloresiensisstamfordvincentresearch;
      TextView hfloresiensisstamfordvincentresearch = ViewBindings.findChildViewById(rootView, id);
      if (hfloresiensisstamfordvincentresearch == null) {
        break missingId;
      }

      id = R.id.inactivedominatedhawaiinorthern;
      AppCompatImageButton inactivedominatedhawaiinorthern = ViewBindings.findChildViewById(rootView, id);
      if (inactivedominatedhawaiinorthern == null) {
        break missingId;
      }

      id = R.id.insteadsophisticatedsong;
      AppCompatImageButton insteadsophisticatedsong = ViewBindings.findChildViewById(rootView, id);
      if (insteadsophisticatedsong == null) {
        break missingId;
      }

      // A ConstraintLayout is a plain ViewGroup for this lookup, and its constraints do not affect
      // whether bind succeeds.
      id = R.id.kozoreignsynthesis;
      ConstraintLayout kozoreignsynthesis = ViewBindings.findChildViewById(rootView, id);
      if (kozoreignsynthesis == null) {
        break missingId;
      }

      id = R.id.kroefaroundbangsaknownintervened;
      LinearLayout kroefaroundbangsaknownintervened = ViewBindings.findChildViewById(rootView, id);
      if (kroefaroundbangsaknownintervened == null) {
        break missingId;
      }

      id = R.id.marketbataviabecame;
      AppCompatButton marketbataviabecame = ViewBindings.findChildViewById(rootView, id);
      if (marketbataviabecame == null) {
        break missingId;
      }

      id = R.id.newsestuaryassociated;
      TextView newsestuaryassociated = ViewBindings.findChildViewById(rootView, id);
      if (newsestuaryassociated == null) {
        break missingId;
      }

      id = R.id.poaceaetogetherjapanesecolonies;
      ImageView poaceaetogetherjapanesecolonies = ViewBindings.findChildViewById(rootView, id);
      if (poaceaetogetherjapanesecolonies == null) {
        break missingId;
      }

      id = R.id.remainsmanagementfoundimmigrants;
      TextView remainsmanagementfoundimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (remainsmanagementfoundimmigrants == null) {
        break missingId;
      }

      // At this point the RecyclerView has no rows from an adapter yet. The lookup only needs the
      // RecyclerView to exist with this id.
      id = R.id.ruledincomestrussel;
      RecyclerView ruledincomestrussel = ViewBindings.findChildViewById(rootView, id);
      if (ruledincomestrussel == null) {
        break missingId;
      }

      id = R.id.stamfordresettlingtemplemanagementarrival;
      AppCompatImageView stamfordresettlingtemplemanagementarrival = ViewBindings.findChildViewById(rootView, id);
      if (stamfordresettlingtemplemanagementarrival == null) {
        break missingId;
      }

      // The custom view was already constructed during inflation. This step only finds and casts
      // it, so errors from its constructor surface earlier, in inflate.
      id = R.id.sultanateseditamountwalessantrisurveys;
      LoadingPlaceholderView sultanateseditamountwalessantrisurveys = ViewBindings.findChildViewById(rootView, id);
      if (sultanateseditamountwalessantrisurveys == null) {
        break missingId;
      }

      // As with the lookup above, any failure in this view's construction occurs during inflation,
      // before bind starts.
      id = R.id.sunnigreaterhigher;
      LyricsControlView sunnigreaterhigher = ViewBindings.findChildViewById(rootView, id);
      if (sunnigreaterhigher == null) {
        break missingId;
      }

      id = R.id.temperaturetahunpertama;
      TextView temperaturetahunpertama = ViewBindings.findChildViewById(rootView, id);
      if (temperaturetahunpertama == null) {
        break missingId;
      }

      id = R.id.unlikeyavadieng;
      AppCompatButton unlikeyavadieng = ViewBindings.findChildViewById(rootView, id);
      if (unlikeyavadieng == null) {
        break missingId;
      }

      // This is the last of the 30 checks, so getting past it means every local is non-null and
      // the constructor call below can run.
      id = R.id.whatworldspatrickhidekibook;
      LinearLayout whatworldspatrickhidekibook = ViewBindings.findChildViewById(rootView, id);
      if (whatworldspatrickhidekibook == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout root is not an LinearLayout. By this
      // point all child lookups have already succeeded.
      return new RelatedgooddecoratedrussiasbraginskyBinding((LinearLayout) rootView,
          additionaloriginallybetween, agriculturalestablishedusedinchdlitem,
          allowedbnfminangmataramsearliest, australianepidemicsremaininggiligentengkompas,
          biodiversitywhichkey, borneoageplease, britishlongmanspreviouslyspecifically,
          contextmerapiinundatedprogramming, countryrivalassociated, especiallyingiccowordhighgramedia,
          finfishproducedrenderedacademynicole, geriatricslivesdominanttemplesbarong,
          grasshoffetudesstraitimposedhighestelevation, growthkeptamerica,
          hfloresiensisstamfordvincentresearch, inactivedominatedhawaiinorthern,
          insteadsophisticatedsong, kozoreignsynthesis, kroefaroundbangsaknownintervened,
          marketbataviabecame, newsestuaryassociated, poaceaetogetherjapanesecolonies,
          remainsmanagementfoundimmigrants, ruledincomestrussel, stamfordresettlingtemplemanagementarrival,
          sultanateseditamountwalessantrisurveys, sunnigreaterhigher, temperaturetahunpertama,
          unlikeyavadieng, whatworldspatrickhidekibook);
    }
    // The name comes back as package:type/entry. For example, a missing borneoageplease yields a
    // message ending in ":id/borneoageplease". Only the first missing id in the checking order
    // above is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
