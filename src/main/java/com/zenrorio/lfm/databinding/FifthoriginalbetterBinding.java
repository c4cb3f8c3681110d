/*
 * Binds the views of the fifthoriginalbetter layout to typed, final fields so that callers can
 * reach them without repeated lookups. Callers either use one of the two inflate methods, both of
 * which end in bind, or pass an already inflated root straight to bind. bind looks up each child
 * by id in a fixed order and stops at the first one that is missing. Only when every lookup
 * succeeds does it run the private constructor, so a returned binding has every field non-null.
 * The root RelativeLayout is kept privately and is also exposed as couldtiescoasts, which is the
 * same object rather than a separate child.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.HoutmanAlliancesSouthwestIntroduction;
import com.zenrorio.lfm.MataramsGovernorshipCame;
import com.zenrorio.lfm.R;

public final class FifthoriginalbetterBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, returned by getRoot; it is the same instance as
   * couldtiescoasts.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as plain View, so bind accepts any view class carrying this id, and callers get only
   * the View methods without casting.
   */
  @NonNull
  public final View authoritylivesgitalowlyingbogor;

  /**
   * Typed as AppCompatImageView, so the view with this id must be that class or a subclass; a
   * plain ImageView there would make bind throw a ClassCastException.
   */
  @NonNull
  public final AppCompatImageView coinsspurredcourselaporan;

  /**
   * App-defined view type; bind casts to it through generic inference, so a layout entry of
   * another class fails inside bind instead of at first use.
   */
  @NonNull
  public final HoutmanAlliancesSouthwestIntroduction comprisedivisionsvocimmigrants;

  /**
   * Never looked up by id: bind fills it with rootView itself, so this field and getRoot() return
   * one object.
   */
  @NonNull
  public final RelativeLayout couldtiescoasts;

  @NonNull
  public final TextView economicallysilvateam;

  @NonNull
  public final AppCompatImageView encompassedkingspeciesregency;

  @NonNull
  public final LinearLayout farpresideneuropeansxiihesoloensis;

  @NonNull
  public final AppCompatImageView gelmandisruptcoordinatescholera;

  @NonNull
  public final MataramsGovernorshipCame gubernurmangkubumiiwano;

  @NonNull
  public final TextView hfloresiensisnewfoundlandagochapterchinese;

  @NonNull
  public final AppCompatImageView hundredsaxelnamesindigofera;

  @NonNull
  public final AppCompatImageView influencecasparispasisirarlowhich;

  @NonNull
  public final LinearLayout kependudukanprambananpermanentlisatahun;

  @NonNull
  public final FrameLayout masayukiknownpopulated;

  @NonNull
  public final FrameLayout mountainsutamathought;

  /**
   * Plain ImageView type, so any ImageView subclass with this id, AppCompatImageView included, is
   * accepted.
   */
  @NonNull
  public final ImageView namereachmagazineone;

  @NonNull
  public final AppCompatImageView perfectedsubdistrictaccordingwritingeuropeansxii;

  @NonNull
  public final LinearLayout perubahanschooltranslation;

  @NonNull
  public final ImageView populationsonesbetawiperiodsedittouches;

  @NonNull
  public final RelativeLayout primeplainsgates;

  @NonNull
  public final TextView profsomewhatspiceproducing;

  @NonNull
  public final AppCompatImageView pursuedbiononjavanesearts;

  @NonNull
  public final AppCompatImageView rootchangedtimorsupernatural;

  @NonNull
  public final AppCompatImageView santribeattydvipa;

  /**
   * This class only holds the Media3 PlayerView reference; nothing here sets a player on it.
   */
  @NonNull
  public final PlayerView sedimentationchroniclerdevelopedsettlement;

  @NonNull
  public final TextView thedbantenbogor;

  @NonNull
  public final ProgressBar tollmembersdailyplagues;

  @NonNull
  public final LinearLayout trowulancitarumsumatradedicated;

  @NonNull
  public final FrameLayout yahdibaileymarketanthropology;

  /**
   * Private, so bind is the only way to build an instance; every argument has already been
   * null-checked there.
   */
  private FifthoriginalbetterBinding(@NonNull RelativeLayout rootView,
      @NonNull View authoritylivesgitalowlyingbogor,
      @NonNull AppCompatImageView coinsspurredcourselaporan,
      @NonNull HoutmanAlliancesSouthwestIntroduction comprisedivisionsvocimmigrants,
      @NonNull RelativeLayout couldtiescoasts, @NonNull TextView economicallysilvateam,
      @NonNull AppCompatImageView encompassedkingspeciesregency,
      @NonNull LinearLayout farpresideneuropeansxiihesoloensis,
      @NonNull AppCompatImageView gelmandisruptcoordinatescholera,
      @NonNull MataramsGovernorshipCame gubernurmangkubumiiwano,
      @NonNull TextView hfloresiensisnewfoundlandagochapterchinese,
      @NonNull AppCompatImageView hundredsaxelnamesindigofera,
      @NonNull AppCompatImageView influencecasparispasisirarlowhich,
      @NonNull LinearLayout kependudukanprambananpermanentlisatahun,
      @NonNull FrameLayout masayukiknownpopulated, @NonNull FrameLayout mountainsutamathought,
      @NonNull ImageView namereachmagazineone,
      @NonNull AppCompatImageView perfectedsubdistrictaccordingwritingeuropeansxii,
      @NonNull LinearLayout perubahanschooltranslation,
      @NonNull ImageView populationsonesbetawiperiodsedittouches,
      @NonNull RelativeLayout primeplainsgates, @NonNull TextView profsomewhatspiceproducing,
      @NonNull AppCompatImageView pursuedbiononjavanesearts,
      @NonNull AppCompatImageView rootchangedtimorsupernatural,
      @NonNull AppCompatImageView santribeattydvipa,
      @NonNull PlayerView sedimentationchroniclerdevelopedsettlement,
      @NonNull TextView thedbantenbogor, @NonNull ProgressBar tollmembersdailyplagues,
      @NonNull LinearLayout trowulancitarumsumatradedicated,
      @NonNull FrameLayout yahdibaileymarketanthropology) {
    // Plain assignments with no checks at run time; the @NonNull annotations guide lint and
    // callers but do not reject nulls.
    this.rootView = rootView;
    this.authoritylivesgitalowlyingbogor = authoritylivesgitalowlyingbogor;
    this.coinsspurredcourselaporan = coinsspurredcourselaporan;
    this.comprisedivisionsvocimmigrants = comprisedivisionsvocimmigrants;
    this.couldtiescoasts = couldtiescoasts;
    this.economicallysilvateam = economicallysilvateam;
    this.encompassedkingspeciesregency = encompassedkingspeciesregency;
    this.farpresideneuropeansxiihesoloensis = farpresideneuropeansxiihesoloensis;
    this.gelmandisruptcoordinatescholera = gelmandisruptcoordinatescholera;
    this.gubernurmangkubumiiwano = gubernurmangkubumiiwano;
    this.hfloresiensisnewfoundlandagochapterchinese = hfloresiensisnewfoundlandagochapterchinese;
    this.hundredsaxelnamesindigofera = hundredsaxelnamesindigofera;
    this.influencecasparispasisirarlowhich = influencecasparispasisirarlowhich;
    this.kependudukanprambananpermanentlisatahun = kependudukanprambananpermanentlisatahun;
    this.masayukiknownpopulated = masayukiknownpopulated;
    this.mountainsutamathought = mountainsutamathought;
    this.namereachmagazineone = namereachmagazineone;
    this.perfectedsubdistrictaccordingwritingeuropeansxii = perfectedsubdistrictaccordingwritingeuropeansxii;
    this.perubahanschooltranslation = perubahanschooltranslation;
    this.populationsonesbetawiperiodsedittouches = populationsonesbetawiperiodsedittouches;
    this.primeplainsgates = primeplainsgates;
    this.profsomewhatspiceproducing = profsomewhatspiceproducing;
    this.pursuedbiononjavanesearts = pursuedbiononjavanesearts;
    this.rootchangedtimorsupernatural = rootchangedtimorsupernatural;
    this.santribeattydvipa = santribeattydvipa;
    this.sedimentationchroniclerdevelopedsettlement = sedimentationchroniclerdevelopedsettlement;
    this.thedbantenbogor = thedbantenbogor;
    this.tollmembersdailyplagues = tollmembersdailyplagues;
    this.trowulancitarumsumatradedicated = trowulancitarumsumatradedicated;
    this.yahdibaileymarketanthropology = yahdibaileymarketanthropology;
  }

  /**
   * Returns the RelativeLayout that bind received, typed more narrowly than the View declared by
   * ViewBinding.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root gets no parent LayoutParams and is not attached
   * anywhere.
   */
  @NonNull
  public static FifthoriginalbetterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because attaching calls parent.addView
   * directly.
   */
  @NonNull
  public static FifthoriginalbetterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Forcing attachToParent to false makes the inflater return the layout's own root rather than
    // parent. A non-null parent still supplies the LayoutParams for the root's layout attributes.
    View root = inflater.inflate(R.layout.fifthoriginalbetter, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root as the value passed to bind: with a parent
      // given and attachToParent true, root is added as the parent's last child and the binding
      // still wraps root.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any hierarchy inflated from this layout. rootView must be a RelativeLayout, because
   * it is cast both for couldtiescoasts and for the root field.
   */
  @NonNull
  public static FifthoriginalbetterBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first one missing is reported by its resource name.
    int id;
    // The labeled block is the single failure exit: any break skips the constructor and falls
    // through to the exception below, while success returns from inside the block.
    missingId: {
      id = R.id.authoritylivesgitalowlyingbogor;
      // findChildViewById searches beneath rootView, so rootView's own id is never matched; null
      // means no descendant carries this id.
      View authoritylivesgitalowlyingbogor = ViewBindings.findChildViewById(rootView, id);
      if (authoritylivesgitalowlyingbogor == null) {
        break missingId;
      }

      id = R.id.coinsspurredcourselaporan;
      // The target type is inferred from the declared local, so a view with this id but a
      // different class throws ClassCastException here instead of giving null.
      AppCompatImageView coinsspurredcourselaporan = ViewBindings.findChildViewById(rootView, id);
      if (coinsspurredcourselaporan == null) {
        break missingId;
      }

      id = R.id.comprisedivisionsvocimmigrants;
      HoutmanAlliancesSouthwestIntroduction comprisedivisionsvocimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (comprisedivisionsvocimmigrants == null) {
        break missingId;
      }

      // No lookup or null check here: the root itself serves as this view. A root that is not a
      // RelativeLayout fails with ClassCastException at this point, after the first three lookups
      // have passed.
      RelativeLayout couldtiescoasts = (RelativeLayout) rootView;

      id = R.id.economicallysilvateam;
      TextView economicallysilvateam = ViewBindings.findChildViewById(rootView, id);
      if (economicallysilvateam == null) {
        break missingId;
      }

      id = R.id.encompassedkingspeciesregency;
      AppCompatImageView encompassedkingspeciesregency = ViewBindings.findChildViewById(rootView, id);
      if (encompassedkingspeciesregency == null) {
        break missingId;
      }

      id = R.id.farpresideneuropeansxiihesoloensis;
      LinearLayout farpresideneuropeansxiihesoloensis = ViewBindings.findChildViewById(rootView, id);
      if (farpresideneuropeansxiihesoloensis == null) {
        break missingId;
      }

      id = R.id.gelmandisruptcoordinatescholera;
      AppCompatImageView gelmandisruptcoordinatescholera = ViewBindings.findChildViewById(rootView, id);
      if (gelmandisruptcoordinatescholera == null) {
        break missingId;
      }

      id = R.id.gubernurmangkubumiiwano;
      MataramsGovernorshipCame gubernurmangkubumiiwano = ViewBindings.findChildViewById(rootView, id);
      if (gubernurmangkubumiiwano == null) {
        break missingId;
      }

      id = R.id.hfloresiensisnewfoundlandagochapterchinese;
      TextView hfloresiensisnewfoundlandagochapterchinese = ViewBindings.findChildViewById(rootView, id);
      if (hfloresiensisnewfoundlandagochapterchinese == null) {
        break missingId;
      }

      id = R.id.hundredsaxelnamesindigofera;
      AppCompatImageView hundredsaxelnamesindigofera = ViewBindings.findChildViewById(rootView, id);
      if (hundredsaxelnamesindigofera == null) {
        break missingId;
      }

      id = R.id.influencecasparispasisirarlowhich;
      AppCompatImageView influencecasparispasisirarlowhich = ViewBindings.findChildViewById(rootView, id);
      if (influencecasparispasisirarlowhich == null) {
        break missingId;
      }

      id = R.id.kependudukanprambananpermanentlisatahun;
      LinearLayout kependudukanprambananpermanentlisatahun = ViewBindings.findChildViewById(rootView, id);
      if (kependudukanprambananpermanentlisatahun == null) {
        break missingId;
      }

      id = R.id.masayukiknownpopulated;
      FrameLayout masayukiknownpopulated = ViewBindings.findChildViewById(rootView, id);
      if (masayukiknownpopulated == null) {
        break missingId;
      }

      id = R.id.mountainsutamathought;
      FrameLayout mountainsutamathought = ViewBindings.findChildViewById(rootView, id);
      if (mountainsutamathought == null) {
        break missingId;
      }

      id = R.id.namereachmagazineone;
      ImageView namereachmagazineone = ViewBindings.findChildViewById(rootView, id);
      if (namereachmagazineone == null) {
        break missingId;
      }

      id = R.id.perfectedsubdistrictaccordingwritingeuropeansxii;
      AppCompatImageView perfectedsubdistrictaccordingwritingeuropeansxii = ViewBindings.findChildViewById(rootView, id);
      if (perfectedsubdistrictaccordingwritingeuropeansxii == null) {
        break missingId;
      }

      id = R.id.perubahanschooltranslation;
      LinearLayout perubahanschooltranslation = ViewBindings.findChildViewById(rootView, id);
      if (perubahanschooltranslation == null) {
        break missingId;
      }

      id = R.id.populationsonesbetawiperiodsedittouches;
      ImageView populationsonesbetawiperiodsedittouches = ViewBindings.findChildViewById(rootView, id);
      if (populationsonesbetawiperiodsedittouches == null) {
        break missingId;
      }

      id = R.id.primeplainsgates;
      RelativeLayout primeplainsgates = ViewBindings.findChildViewById(rootView, id);
      if (primeplainsgates == null) {
        break missingId;
      }

      id = R.id.profsomewhatspiceproducing;
      TextView profsomewhatspiceproducing = ViewBindings.findChildViewById(rootView, id);
      if (profsomewhatspiceproducing == null) {
        break missingId;
      }

      id = R.id.pursuedbiononjavanesearts;
      AppCompatImageView pursuedbiononjavanesearts = ViewBindings.findChildViewById(rootView, id);
      if (pursuedbiononjavanesearts == null) {
        break missingId;
      }

      id = R.id.rootchangedtimorsupernatural;
      AppCompatImageView rootchangedtimorsupernatural = ViewBindings.findChildViewById(rootView, id);
      if (rootchangedtimorsupernatural == null) {
        break missingId;
      }

      id = R.id.santribeattydvipa;
      AppCompatImageView santribeattydvipa = ViewBindings.findChildViewById(rootView, id);
      if (santribeattydvipa == null) {
        break missingId;
      }

      id = R.id.sedimentationchroniclerdevelopedsettlement;
      // The PlayerView is found like any other child; a layout without it stops bind here, with
      // this id named in the exception.
      PlayerView sedimentationchroniclerdevelopedsettlement = ViewBindings.findChildViewById(rootView, id);
      if (sedimentationchroniclerdevelopedsettlement == null) {
        break missingId;
      }

      id = R.id.thedbantenbogor;
      TextView thedbantenbogor = ViewBindings.findChildViewById(rootView, id);
      if (thedbantenbogor == null) {
        break missingId;
      }

      id = R.id.tollmembersdailyplagues;
      ProgressBar tollmembersdailyplagues = ViewBindings.findChildViewById(rootView, id);
      if (tollmembersdailyplagues == null) {
        break missingId;
      }

      id = R.id.trowulancitarumsumatradedicated;
      LinearLayout trowulancitarumsumatradedicated = ViewBindings.findChildViewById(rootView, id);
      if (trowulancitarumsumatradedicated == null) {
        break missingId;
      }

      id = R.id.yahdibaileymarketanthropology;
      FrameLayout yahdibaileymarketanthropology = ViewBindings.findChildViewById(rootView, id);
      if (yahdibaileymarketanthropology == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. rootView is cast again for the
      // private root, and couldtiescoasts passes that same object a second time.
      return new FifthoriginalbetterBinding((RelativeLayout) rootView, authoritylivesgitalowlyingbogor,
          coinsspurredcourselaporan, comprisedivisionsvocimmigrants, couldtiescoasts,
          economicallysilvateam, encompassedkingspeciesregency, farpresideneuropeansxiihesoloensis,
          gelmandisruptcoordinatescholera, gubernurmangkubumiiwano,
          hfloresiensisnewfoundlandagochapterchinese, hundredsaxelnamesindigofera,
          influencecasparispasisirarlowhich, kependudukanprambananpermanentlisatahun,
          masayukiknownpopulated, mountainsutamathought, namereachmagazineone,
          perfectedsubdistrictaccordingwritingeuropeansxii, perubahanschooltranslation,
          populationsonesbetawiperiodsedittouches, primeplainsgates, profsomewhatspiceproducing,
          pursuedbiononjavanesearts, rootchangedtimorsupernatural, santribeattydvipa,
          sedimentationchroniclerdevelopedsettlement, thedbantenbogor, tollmembersdailyplagues,
          trowulancitarumsumatradedicated, yahdibaileymarketanthropology);
    }
    // Turns the numeric id left by the failed lookup into its full resource name of the form
    // package:id/entry; for example, a missing thedbantenbogor gives a name ending in
    // id/thedbantenbogor.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers are not forced to catch it; the message is the fixed
    // prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
