/*
 * Receives result bundles through a ResultReceiver and branches on the integer status code. Each
 * value is read from the Bundle under a key name that is looked up from string resources through
 * util.StringResolver with the stored context. The branches that touch the UI treat the listener
 * as a SearchFragment. They may show a snackbar, pass a Payload to showResult, and update
 * per-request status and progress through the fragment's SearchCallbacks, keyed by the requestId
 * read from every bundle. Callbacks run on the Handler given to the constructor, or on the sending
 * thread when that Handler is null.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import util.ActionClickListener;
import util.FrameSizes;
import util.Payload;

public class AdministrationDiengBantenesePaleoanthropology extends ResultReceiver {
    public ResultListener listener;
    /**
     * Used to resolve every bundle key name, so it must be non-null before any result arrives.
     */
    public Context context;

    public AdministrationDiengBantenesePaleoanthropology(Handler handler, ResultListener listener, Context context) {
        super(handler);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceiveResult(int status, Bundle resultData)  {
        super.onReceiveResult(status, resultData);
        
        // Read before the status is checked, so every branch shares it. Bundle.getInt yields 0
        // when the key is absent, and a null resultData throws here.
        int requestId = resultData.getInt(util.StringResolver.resolve(context, R.string.FeaturingMendutPlaces));
        
        // Status codes are compared exactly. A code matching no branch does nothing beyond the
        // requestId read above.
        if (status == 8270) {
            String API = resultData.getString(util.StringResolver.resolve(context, R.string.PossibilityPlantsGede));

        } else if (status == 8271) {
            String API = resultData.getString(util.StringResolver.resolve(context, R.string.PossibilityPlantsGede));
            String lyricsText = resultData.getString(util.StringResolver.resolve(context, R.string.ExportFertileCore));
            boolean repeatedTrackCycle = resultData.getBoolean(util.StringResolver.resolve(context, R.string.ContentsGibbonTierra));

        } else if (status == 8273) {
            String API = resultData.getString(util.StringResolver.resolve(context, R.string.PossibilityPlantsGede));
            int duration = resultData.getInt(util.StringResolver.resolve(context, R.string.RecordsPerfectedRunning));

        } else if (status == 8274) {
            String API = resultData.getString(util.StringResolver.resolve(context, R.string.PossibilityPlantsGede));
            String lyricsText = resultData.getString(util.StringResolver.resolve(context, R.string.ExportFertileCore));

        } else if (status == 8322) {
            int interactionSource = resultData.getInt(util.StringResolver.resolve(context, R.string.HighestelevationSoeriaatmadjaDependentHaveIntermediaries), 0);

        } else if (status == 8333) {
            int interactionSource = resultData.getInt(util.StringResolver.resolve(context, R.string.HighestelevationSoeriaatmadjaDependentHaveIntermediaries), 0);
            int animationType = resultData.getInt(util.StringResolver.resolve(context, R.string.NearBroughtThoughtComparativelyJambi), -1);
            // False when the key is absent, since getBoolean is reached only after containsKey
            // succeeds.
            boolean navigateToPlayer = resultData.containsKey(util.StringResolver.resolve(context, R.string.LampungHeavilyTopengPeriplus)) &&
                    resultData.getBoolean(util.StringResolver.resolve(context, R.string.LampungHeavilyTopengPeriplus));

            // getSerializable returns null when the key is absent, and the cast throws if another
            // type was stored. The Payload is handed to showResult without a null check.
            Payload payload = (Payload) resultData.getSerializable(util.StringResolver.resolve(context, R.string.AnantaCivilLandscapes));

            // The cast throws ClassCastException unless the listener passed to the constructor is
            // a SearchFragment. The same holds in the later branches that cast it.
            SearchFragment sf = (SearchFragment) listener;

            // Offer a snackbar action only while the fragment is visible
            if (navigateToPlayer && sf.isAdded() && sf.isResumed() && sf.getView() != null) {
                // Any exception from building or showing the snackbar is dropped, so showResult
                // below still runs.
                try {
                    MainActivity activity = sf.getMainActivity();
                    if (activity != null && MainActivity.isActive()) {
                        CoordinatorLayout coordinatorLayout = activity.coordinatorLayout;
                        if (coordinatorLayout != null) {
                            // Duration 0 is Snackbar.LENGTH_LONG. The snackbar is anchored to the
                            // activity's CoordinatorLayout, and its texts are resolved with the
                            // fragment's host context rather than this receiver's context.
                            Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                    util.StringResolver.resolve(sf.getHostContext(), R.string.MangroveTimesEvolutionarilyUsbillionSardinia), 0);
                            snackbar.setAction(util.StringResolver.resolve(sf.getHostContext(), R.string.SkyLikelyHasShrine),
                                    new ActionClickListener(sf, 1));
                            snackbar.show();
                        }
                    }
                } catch (Exception e) {
                }
            }
            
            // Runs whether or not the snackbar was shown, passing animationType (-1 when its key
            // is absent) and interactionSource (0 when absent).
            sf.showResult(payload, false, animationType, "", interactionSource, navigateToPlayer);
            
            boolean isFirst = false;
            // isFirst needs interactionSource 0 and an animationType other than the last element
            // of FrameSizes.sizes. For example, if that array ended in 3, a missing animationType
            // key gives -1, so isFirst becomes true. An empty array would throw here.
            if(interactionSource == 0 && animationType != FrameSizes.sizes[(FrameSizes.sizes.length - 1)]) isFirst = true;

            SearchCallbacks callbacks = sf.callbacks;
            if(callbacks != null) {
                // When isFirst is true and no navigation was requested, the status is left as it
                // was. In every other case it is set to -1.
                if(isFirst && !navigateToPlayer) {
                } else {
                    callbacks.setStatus(requestId, -1, interactionSource);
                }
                
                // Progress is reset to 0 in both cases, after any status update.
                callbacks.setProgress(requestId, 0, interactionSource);
            }
            
        } else if (status == 8344) {
            // Without this key the whole branch is skipped, so no progress update happens.
            if (resultData.containsKey(util.StringResolver.resolve(context, R.string.RecordsPerfectedRunning))) {
                int playlogId = resultData.getInt(util.StringResolver.resolve(context, R.string.RecordsPerfectedRunning));
                Payload payload = (Payload) resultData.getSerializable(util.StringResolver.resolve(context, R.string.AnantaCivilLandscapes));

                if (playlogId == 100) {
                    if (resultData.containsKey(util.StringResolver.resolve(context, R.string.ControlKingBarungEruptionsWider))) {
                        File analyticsFile = (File) resultData.getSerializable(util.StringResolver.resolve(context, R.string.ControlKingBarungEruptionsWider));
                    }
                }

                int interactionSource = resultData.getInt(util.StringResolver.resolve(context, R.string.HighestelevationSoeriaatmadjaDependentHaveIntermediaries), 0);

                SearchFragment sf = (SearchFragment) listener;
                SearchCallbacks callbacks = sf.callbacks;

                // Progress is written only when getItem returns an item for this requestId. The
                // value read from the RecordsPerfectedRunning key is passed as the progress.
                if(callbacks != null && callbacks.getItem(requestId) != null) {
                    callbacks.setProgress(requestId, playlogId, interactionSource);
                }
            }

        } else if (status == 8366) {
            int interactionSource = resultData.getInt(util.StringResolver.resolve(context, R.string.HighestelevationSoeriaatmadjaDependentHaveIntermediaries), 0);
            int animationType = resultData.getInt(util.StringResolver.resolve(context, R.string.NearBroughtThoughtComparativelyJambi), -1);
            
            SearchFragment sf = (SearchFragment) listener;
            SearchCallbacks callbacks = sf.callbacks;
            
            if(callbacks != null) {
                // Only the status changes here, to 4. Progress keeps its previous value.
                callbacks.setStatus(requestId, 4, interactionSource);
            }
            
        } else if (status == 8377) {
            int interactionSource = resultData.getInt(util.StringResolver.resolve(context, R.string.HighestelevationSoeriaatmadjaDependentHaveIntermediaries), 0);
            
            SearchFragment sf = (SearchFragment) listener;
            SearchCallbacks callbacks = sf.callbacks;
            
            if(callbacks != null) {
                // Both status and progress are set to 0 for this request.
                callbacks.setStatus(requestId, 0, interactionSource);
                sf.callbacks.setProgress(requestId, 0, interactionSource);
            }
            
        } else if (status == 8201) {
            String lyricsText = resultData.getString(util.StringResolver.resolve(context, R.string.ExportFertileCore));
            boolean repeatedTrackCycle = resultData.getBoolean(util.StringResolver.resolve(context, R.string.ContentsGibbonTierra));

        } else if (status == 8202) {
            int type = resultData.getInt(util.StringResolver.resolve(context, R.string.RecordsPerfectedRunning));

        } else if (status == 8203) {
            int playlogId = resultData.getInt(util.StringResolver.resolve(context, R.string.RecordsPerfectedRunning));

        }
    }

    /**
     * Declares no methods. The branches above still require the implementation passed in to be a
     * SearchFragment.
     */
    public interface ResultListener {}
}
