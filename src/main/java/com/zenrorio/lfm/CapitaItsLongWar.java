/*
 * Receives result codes and bundles that are sent back through ResultReceiver on the given
 * handler, and turns some of them into list updates on a ResultFragment held as the callback. A
 * switch on the result code picks the branch. Most codes only read bundle values and check that
 * the callback is non-null. Codes 8333, 8344, 8366 and 8377 push state and progress into the
 * fragment's ProgressAdapter, keyed by the request id. Every bundle key comes from StringResolver
 * using the stored context, so the context must be set before any result arrives.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import core.ActionClickListener;
import core.StatusCodes;
import core.TaskItem;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

public class CapitaItsLongWar extends ResultReceiver {
    public Context context;
    public ResultCallback callback;

    /**
     * Empty marker type; the branches that act on a result cast it to ResultFragment.
     */
    public interface ResultCallback {}

    public CapitaItsLongWar(Handler handler, ResultCallback callback, Context context) {
        super(handler);
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Read before the switch, so every result needs a bundle; a missing key gives 0 by
        // Bundle.getInt's default, and every adapter update below uses this id as its key.
        int requestId = resultData.getInt(StringResolver.get(context, 2131952061));

        switch (resultCode) {
            // From here through 8322 the bundle values are read and then dropped, and only
            // requireNonNull runs, so a null callback throws NullPointerException and nothing else
            // changes.
            case 8200: {
                Objects.requireNonNull(callback);
                break;
            }
            case 8201: {
                resultData.getString(StringResolver.get(context, 2131952325));
                resultData.getBoolean(StringResolver.get(context, 2131952463));
                Objects.requireNonNull(callback);
                break;
            }
            case 8202: {
                resultData.getInt(StringResolver.get(context, 2131952010));
                Objects.requireNonNull(callback);
                break;
            }
            case 8203: {
                resultData.getInt(StringResolver.get(context, 2131952010));
                Objects.requireNonNull(callback);
                break;
            }
            case 8204: {
                Objects.requireNonNull(callback);
                break;
            }
            case 8270: {
                resultData.getString(StringResolver.get(context, 2131952451));
                Objects.requireNonNull(callback);
                break;
            }
            case 8271: {
                resultData.getString(StringResolver.get(context, 2131952451));
                resultData.getString(StringResolver.get(context, 2131952325));
                resultData.getBoolean(StringResolver.get(context, 2131952463));
                Objects.requireNonNull(callback);
                break;
            }
            case 8273: {
                resultData.getString(StringResolver.get(context, 2131952451));
                resultData.getInt(StringResolver.get(context, 2131952010));
                Objects.requireNonNull(callback);
                break;
            }
            case 8274: {
                resultData.getString(StringResolver.get(context, 2131952451));
                resultData.getString(StringResolver.get(context, 2131952325));
                Objects.requireNonNull(callback);
                break;
            }
            case 8322: {
                resultData.getInt(StringResolver.get(context, 2131952204), 0);
                Objects.requireNonNull(callback);
                break;
            }
            case 8333: {
                // Stays false when the sender omits the key, so only results that set it can raise
                // the snackbar or force the state update below.
                boolean notifyUser = false;
                if (resultData.containsKey(StringResolver.get(context, 2131951645))) {
                    notifyUser = resultData.getBoolean(StringResolver.get(context, 2131951645));
                }
                TaskItem file = (TaskItem) resultData.getSerializable(StringResolver.get(context, 2131952129));
                // A missing option gives -1 and a missing status gives 0, and these defaults feed
                // the skip rule below.
                int option = resultData.getInt(StringResolver.get(context, 2131951901), -1);
                int status = resultData.getInt(StringResolver.get(context, 2131952204), 0);
                // The cast throws ClassCastException if the callback is not a ResultFragment.
                ResultFragment fragment = (ResultFragment) callback;

                // only show the snackbar while the fragment is visible
                if (notifyUser && fragment.isAdded() && fragment.isResumed() && fragment.getView() != null) {
                    // Any exception while building or showing the snackbar is swallowed, so
                    // onItemResult and the adapter updates below still run.
                    try {
                        MainActivity activity = fragment.getMainActivity();
                        // Besides the fragment's visibility, the activity-wide canShowSnackbar
                        // check must also pass.
                        if (activity != null && MainActivity.canShowSnackbar()) {
                            CoordinatorLayout cl = activity.coordinatorLayout;
                            if (cl != null) {
                                Snackbar.make(
                                        cl,
                                        StringResolver.get(fragment.getSafeContext(), 2131951659),
                                        Snackbar.LENGTH_LONG)
                                        .setAction(StringResolver.get(fragment.getSafeContext(), 2131951860),
                                                new ActionClickListener(fragment, 0)).show();
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Runs whether or not the fragment is visible, with false and an empty string
                // passed every time.
                fragment.onItemResult(file, false, option, "", status, notifyUser);

                // the state is skipped only for status 0 with an option other than the last one
                boolean skipState = true;
                // For example, status 0 with option equal to the last entry of StatusCodes.VALUES
                // clears skipState, while status 0 with the default option -1 keeps it set unless
                // -1 is that last entry; any non-zero status clears it.
                if (status == 0) {
                    int[] values = StatusCodes.VALUES;
                    if (option == values[values.length - 1]) {
                        skipState = false;
                    }
                } else {
                    skipState = false;
                }

                ProgressAdapter adapter = fragment.adapter;
                if (adapter != null) {
                    // The state is reset to -1 when it is not skipped or when the user was
                    // notified, but progress is reset to 0 whenever the adapter exists.
                    if (!skipState || notifyUser) {
                        adapter.updateState(requestId, -1, status);
                    }
                    fragment.adapter.updateProgress(requestId, 0, status);
                }
                break;
            }
            case 8344: {
                // Progress results without a progress value are ignored entirely.
                if (resultData.containsKey(StringResolver.get(context, 2131952010))) {
                    int progress = resultData.getInt(StringResolver.get(context, 2131952010));
                    TaskItem file = (TaskItem) resultData.getSerializable(StringResolver.get(context, 2131952129));
                    if (progress == 100 && resultData.containsKey(StringResolver.get(context, 2131952305))) {
                        File savedFile = (File) resultData.getSerializable(StringResolver.get(context, 2131952305));
                    }
                    int status = resultData.getInt(StringResolver.get(context, 2131952204), 0);
                    ResultFragment fragment = (ResultFragment) callback;
                    ProgressAdapter adapter = fragment.adapter;
                    // Progress is applied only to request ids the adapter already holds, so
                    // results for any other id are dropped.
                    if (adapter != null && adapter.getItem(requestId) != null) {
                        fragment.adapter.updateProgress(requestId, progress, status);
                    }
                }
                break;
            }
            case 8366: {
                int status = resultData.getInt(StringResolver.get(context, 2131952204), 0);
                resultData.getInt(StringResolver.get(context, 2131951901), -1);
                ProgressAdapter adapter = ((ResultFragment) callback).adapter;
                if (adapter != null) {
                    // Marks the item with state 4 and the received status, leaving progress
                    // unchanged.
                    adapter.updateState(requestId, 4, status);
                }
                break;
            }
            case 8377: {
                int status = resultData.getInt(StringResolver.get(context, 2131952204), 0);
                ResultFragment fragment = (ResultFragment) callback;
                ProgressAdapter adapter = fragment.adapter;
                if (adapter != null) {
                    // Both state and progress go back to 0, unlike 8366, which sets only the
                    // state.
                    adapter.updateState(requestId, 0, status);
                    fragment.adapter.updateProgress(requestId, 0, status);
                }
                break;
            }
            default:
                break;
        }
    }
}
