/*
 * Turns results posted to a Handler into updates on a results screen's download status tracker.
 * Each result carries a movie id plus code-specific extras, all looked up by keys from
 * ResourceStrings. Only codes 8333, 8344, 8366 and 8377 change state: they cast the listener to
 * ResultsFragment and update its statusTracker, and 8333 also shows a Snackbar and forwards the
 * finished task to the fragment. The other listed codes only read extras, and unknown codes are
 * ignored. Results are delivered on the Handler's thread.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import util.DownloadTask;
import util.ErrorCodes;
import util.ResourceStrings;

public class DownloadResultReceiver extends ResultReceiver {
    /**
     * For the codes that act, this must be a ResultsFragment, or the cast in the switch throws
     * ClassCastException.
     */
    public Listener listener;
    public Context context;

    public DownloadResultReceiver(Handler handler, Listener listener, Context context) {
        super(handler);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // resultData must be non-null. A missing id key yields 0 through Bundle.getInt, and this
        // id is used by every branch that touches the tracker.
        int movieDbId = resultData.getInt(ResourceStrings.get(context, 2131952278));
        switch (resultCode) {
            case 8200:
            case 8204:
                break;
            case 8201: {
                resultData.getString(ResourceStrings.get(context, 2131952080));
                resultData.getBoolean(ResourceStrings.get(context, 2131951995));
                break;
            }
            case 8202:
            case 8203: {
                resultData.getInt(ResourceStrings.get(context, 2131952379));
                break;
            }
            case 8270: {
                resultData.getString(ResourceStrings.get(context, 2131951993));
                break;
            }
            case 8271: {
                resultData.getString(ResourceStrings.get(context, 2131951993));
                resultData.getString(ResourceStrings.get(context, 2131952080));
                resultData.getBoolean(ResourceStrings.get(context, 2131951995));
                break;
            }
            case 8273: {
                resultData.getString(ResourceStrings.get(context, 2131951993));
                resultData.getInt(ResourceStrings.get(context, 2131952379));
                break;
            }
            case 8274: {
                resultData.getString(ResourceStrings.get(context, 2131951993));
                resultData.getString(ResourceStrings.get(context, 2131952080));
                break;
            }
            case 8322: {
                resultData.getInt(ResourceStrings.get(context, 2131951883), 0);
                break;
            }
            case 8333: {
                // The dialog flag stays false unless the key is present, so a missing key counts
                // as no dialog.
                boolean showTimeBasedLoadUsingDialog = false;
                if (resultData.containsKey(ResourceStrings.get(context, 2131951680)))
                    showTimeBasedLoadUsingDialog = resultData.getBoolean(ResourceStrings.get(context, 2131951680));
                DownloadTask downloadTask = (DownloadTask) resultData.getSerializable(ResourceStrings.get(context, 2131951819));
                // The exit code defaults to -1 and the search key defaults to 0 when their extras
                // are absent.
                int lfmExitCode = resultData.getInt(ResourceStrings.get(context, 2131951754), -1);
                int searchKey = resultData.getInt(ResourceStrings.get(context, 2131951883), 0);
                ResultsFragment fragment = (ResultsFragment) this.listener;
                // The Snackbar is only attempted while the fragment is attached, resumed and has a
                // view. Exceptions in this block are swallowed, so onDownloadResult below still
                // runs.
                if (showTimeBasedLoadUsingDialog && fragment.isAdded() && fragment.isResumed() && fragment.getView() != null) {
                    try {
                        MainActivity activity = fragment.getMainActivity();
                        if (activity != null && MainActivity.isActive()) {
                            CoordinatorLayout coordinatorLayout = activity.mCoordinator;
                            if (coordinatorLayout != null) {
                                // A duration of 0 is Snackbar.LENGTH_LONG. Its action routes back
                                // to the fragment's onSnackbarAction.
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, ResourceStrings.get(fragment.getSafeContext(), 2131951817), 0);
                                snackbar.setAction(ResourceStrings.get(fragment.getSafeContext(), 2131951922),
                                        view -> fragment.onSnackbarAction());
                                snackbar.show();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The task is forwarded whatever happened with the Snackbar, always with false and
                // an empty string in those two positions.
                fragment.onDownloadResult(downloadTask, false, lfmExitCode, "", searchKey, showTimeBasedLoadUsingDialog);
                // Only a zero search key with an exit code other than the last known one counts as pending
                boolean pending = searchKey == 0 && lfmExitCode != ErrorCodes.codes[ErrorCodes.codes.length - 1];
                DownloadStatusTracker statusTracker = fragment.statusTracker;
                if (statusTracker != null) {
                    // State becomes -1 unless the result is pending with no dialog. For example,
                    // search key 0 with an earlier exit code and no dialog leaves the state alone,
                    // while search key 5 always sets -1.
                    if (!pending || showTimeBasedLoadUsingDialog) {
                        statusTracker.updateState(movieDbId, -1, searchKey);
                    }
                    // Progress is reset to 0 whenever a tracker exists, whether or not the state
                    // changed.
                    fragment.statusTracker.updateProgress(movieDbId, 0, searchKey);
                }
                break;
            }
            case 8344: {
                // A progress result without its progress extra is dropped entirely.
                if (resultData.containsKey(ResourceStrings.get(context, 2131952379))) {
                    int progress = resultData.getInt(ResourceStrings.get(context, 2131952379));
                    DownloadTask downloadTask = (DownloadTask) resultData.getSerializable(ResourceStrings.get(context, 2131951819));
                    if (progress == 100 && resultData.containsKey(ResourceStrings.get(context, 2131951630))) {
                        File downloadedFile = (File) resultData.getSerializable(ResourceStrings.get(context, 2131951630));
                    }
                    int searchKey = resultData.getInt(ResourceStrings.get(context, 2131951883), 0);
                    ResultsFragment fragment = (ResultsFragment) this.listener;
                    DownloadStatusTracker statusTracker = fragment.statusTracker;
                    // Progress only reaches an entry the tracker already holds for movieDbId, so
                    // untracked downloads are dropped.
                    if (statusTracker != null && statusTracker.find(movieDbId) != null) {
                        fragment.statusTracker.updateProgress(movieDbId, progress, searchKey);
                    }
                }
                break;
            }
            case 8366: {
                int searchKey = resultData.getInt(ResourceStrings.get(context, 2131951883), 0);
                resultData.getInt(ResourceStrings.get(context, 2131951754), -1);
                DownloadStatusTracker statusTracker = ((ResultsFragment) this.listener).statusTracker;
                if (statusTracker != null) {
                    // No find() check is made here, unlike the progress case, so updateState
                    // receives the id as is.
                    statusTracker.updateState(movieDbId, 4, searchKey);
                }
                break;
            }
            case 8377: {
                int searchKey = resultData.getInt(ResourceStrings.get(context, 2131951883), 0);
                ResultsFragment fragment = (ResultsFragment) this.listener;
                DownloadStatusTracker statusTracker = fragment.statusTracker;
                if (statusTracker != null) {
                    // State and progress are both reset to 0 for this id and search key.
                    statusTracker.updateState(movieDbId, 0, searchKey);
                    fragment.statusTracker.updateProgress(movieDbId, 0, searchKey);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Declares no methods. Receivers reach the fragment by casting instead.
     */
    public interface Listener {
    }
}
