/*
 * Receives result bundles and dispatches on the request code. The task id is read from every
 * bundle before the switch. Codes 8333, 8344, 8366 and 8377 cast the stored callback to
 * ResultFragment and report to its tracker: 8333 also hands data to the fragment and can show a
 * Snackbar, 8344 finishes a task with an error code, 8366 updates progress and 8377 updates then
 * finishes. The other codes only read values into locals, and any code not listed falls to the
 * empty default.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import q4.ActionListener;
import q4.ResourceData;
import q4.ResourceStrings;
import q4.StepConfig;

public class UnitedPayJawawutPoverty extends ResultReceiver {
    /**
     * Must be a ResultFragment for the tracker cases; any other ResultCallback makes those casts
     * throw.
     */
    public ResultCallback callback;
    /**
     * Used to look up the resource strings that serve as bundle keys.
     */
    public Context context;
    public UnitedPayJawawutPoverty(Handler handler, ResultCallback callback, Context context) {
        super(handler);
        this.callback = callback;
        this.context = context;
    }

    /**
     * Declares no methods; it only types the callback, which the switch below casts to
     * ResultFragment.
     */
    public interface ResultCallback {
    }
    @Override
    public void onReceiveResult(int requestCode, Bundle resultData) {
        super.onReceiveResult(requestCode, resultData);
        // Bundle.getInt gives 0 when the key is absent, so a missing task id becomes 0.
        int TaskID = resultData.getInt(ResourceStrings.getString(context, 2131952255));
        switch (requestCode) {
            case 8270:{
                String error = resultData.getString(ResourceStrings.getString(context, 2131951652));
                break;
            }
            case 8271:{
                String error = resultData.getString(ResourceStrings.getString(context, 2131951652));
                String code = resultData.getString(ResourceStrings.getString(context, 2131951720));
                boolean isMember = resultData.getBoolean(ResourceStrings.getString(context, 2131952377));
                break;
            }
            case 8273:{
                String UID = resultData.getString(ResourceStrings.getString(context, 2131951652));
                int pageID = resultData.getInt(ResourceStrings.getString(context, 2131951893));
                break;
            }
            case 8274:{
                String error = resultData.getString(ResourceStrings.getString(context, 2131951652));
                String UID = resultData.getString(ResourceStrings.getString(context, 2131951720));
                break;
            }
            case 8322:{
                int progress = resultData.getInt(ResourceStrings.getString(context, 2131952293), 0);
                break;
            }
            case 8333:{
                // emitError stays false unless its key is present; a missing step index becomes -1
                // and missing progress 0.
                boolean emitError = false;
                if (resultData.containsKey(ResourceStrings.getString(context, 2131951949))) emitError = resultData.getBoolean(ResourceStrings.getString(context, 2131951949));
                ResourceData data = (ResourceData) resultData.getSerializable(ResourceStrings.getString(context, 2131951750));
                int stepIndex = resultData.getInt(ResourceStrings.getString(context, 2131952040), -1);
                int progress = resultData.getInt(ResourceStrings.getString(context, 2131952293), 0);
                ResultFragment fragment = (ResultFragment) callback;
                if (emitError) {
                    // The Snackbar is shown only when the fragment is added, resumed and has a
                    // view, and its activity exists and is in the foreground; any exception while
                    // building it is swallowed so result handling below still runs.
                    if (fragment.isAdded() && fragment.isResumed() && fragment.getView() != null) {
                        try {
                            MainActivity mainActivity = fragment.getMainActivity();
                            if (mainActivity != null && MainActivity.isForeground()) {
                                CoordinatorLayout snackbarView = mainActivity.rootLayout;
                                if (snackbarView != null) {
                                    Snackbar snackbar = Snackbar.make(snackbarView, ResourceStrings.getString(fragment.getAppContext(), 2131952388), Snackbar.LENGTH_LONG);
                                    snackbar.setAction(ResourceStrings.getString(fragment.getAppContext(), 2131951701), new ActionListener(fragment, 0));
                                    snackbar.l();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // handleResult runs whether or not an error was flagged, always with an empty
                // string and false.
                fragment.handleResult(data, false, stepIndex, "", progress, emitError);
                // Still running: no progress reported and not yet at the last step
                boolean isIntermediateStep = progress == 0 && stepIndex != StepConfig.steps[StepConfig.steps.length - 1];
                if (fragment.tracker != null) {
                    // Example: with steps {1, 2, 3}, stepIndex 2 and progress 0, the step is
                    // intermediate and the update is skipped unless emitError is set; with
                    // stepIndex 3 it calls update(TaskID, -1, 0). finish is called either way.
                    if (!isIntermediateStep || emitError) fragment.tracker.update(TaskID, -1, progress);
                    fragment.tracker.finish(TaskID, 0, progress);
                }
                break;
            }
            case 8344:{
                // Nothing happens for 8344 unless the bundle carries the error key; that integer
                // becomes the status passed to finish.
                if (resultData.containsKey(ResourceStrings.getString(context, 2131951893))) {
                    int error = resultData.getInt(ResourceStrings.getString(context, 2131951893));
                    ResourceData data = (ResourceData) resultData.getSerializable(ResourceStrings.getString(context, 2131951750));
                    if (error == 100 && resultData.containsKey(ResourceStrings.getString(context, 2131951699))) {
                        File file = (File) resultData.getSerializable(ResourceStrings.getString(context, 2131951699));
                    }
                    int progress = resultData.getInt(ResourceStrings.getString(context, 2131952293), 0);
                    ResultFragment fragment = (ResultFragment) callback;
                    TaskTracker tracker = fragment.tracker;
                    // finish is called only when the tracker exists and already knows this task
                    // id.
                    if (tracker != null && tracker.getTask(TaskID) != null) {
                        fragment.tracker.finish(TaskID, error, progress);
                    }
                }
                break;
            }
            case 8366:{
                int progress = resultData.getInt(ResourceStrings.getString(context, 2131952293), 0);
                int pageId = resultData.getInt(ResourceStrings.getString(context, 2131952040), -1);
                TaskTracker tracker = ((ResultFragment) callback).tracker;
                if (tracker != null) {
                    // 8366 reports status 4 with the current progress and never finishes the task;
                    // the page id read above is not passed on.
                    tracker.update(TaskID, 4, progress);
                }
                break;
            }
            case 8377:{
                int progress = resultData.getInt(ResourceStrings.getString(context, 2131952293), 0);
                ResultFragment fragment = (ResultFragment) callback;
                TaskTracker tracker = fragment.tracker;
                if (tracker != null) {
                    // 8377 records status 0 and then finishes the task with 0, in that order.
                    tracker.update(TaskID, 0, progress);
                    fragment.tracker.finish(TaskID, 0, progress);
                }
                break;
            }
            case 8200:{
                // Codes 8200 to 8204 change no state; at most they read values into locals.
                break;
            }
            case 8201:{
                String code = resultData.getString(ResourceStrings.getString(context, 2131951720));
                boolean isMember = resultData.getBoolean(ResourceStrings.getString(context, 2131952377));
                break;
            }
            case 8202:{
                int pageID = resultData.getInt(ResourceStrings.getString(context, 2131951893));
                break;
            }
            case 8203:{
                int pageID = resultData.getInt(ResourceStrings.getString(context, 2131951893));
                break;
            }
            case 8204:{
                break;
            }
            default:
                break;
        }
    }


}
