/*
 * Receives status results as a ResultReceiver and dispatches on the result code. Every result is
 * read for a reference id first, and resultData must be non-null. Codes 8333, 8344, 8366 and 8377
 * cast the callback to DownloadsFragment and update rows of its TaskAdapter by reference id and
 * url hashcode, so for those codes the callback must be that fragment. The other listed codes read
 * bundle values and require a non-null callback. Unlisted codes do nothing.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import util.FileAttachment;
import util.ResourceStrings;
import util.SearchConstants;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

public class TotMagazineTranslationTantu extends ResultReceiver {
    public interface ResultCallback {
    }

    public TotMagazineTranslationTantu(Handler handler, ResultCallback callback, Context context) {
        super(handler);
        this.callback = callback;
        this.context = context;
    }

    public ResultCallback callback;
    public Context context;

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Read before the switch because the adapter-updating branches identify their row by this
        // id.
        int referenceId = resultData.getInt(ResourceStrings.getString(context, 2131952549));

        switch (resultCode) {
            case 8270:
                resultData.getString(ResourceStrings.getString(context, 2131952296));
                // Throws NullPointerException when the receiver was built without a callback.
                Objects.requireNonNull(callback);
                break;
            case 8271:
                resultData.getString(ResourceStrings.getString(context, 2131952296));
                resultData.getString(ResourceStrings.getString(context, 2131951790));
                resultData.getBoolean(ResourceStrings.getString(context, 2131952373));
                Objects.requireNonNull(callback);
                break;
            case 8273:
                resultData.getString(ResourceStrings.getString(context, 2131952296));
                resultData.getInt(ResourceStrings.getString(context, 2131951807));
                Objects.requireNonNull(callback);
                break;
            case 8274:
                resultData.getString(ResourceStrings.getString(context, 2131952296));
                resultData.getString(ResourceStrings.getString(context, 2131951790));
                Objects.requireNonNull(callback);
                break;
            case 8322: {
                ResultCallback current = callback;
                resultData.getInt(ResourceStrings.getString(context, 2131952122), 0);
                Objects.requireNonNull(current);
                break;
            }
            case 8333: {
                boolean shouldShowDialog = false;
                // The dialog flag defaults to false when the key is absent.
                if (resultData.containsKey(ResourceStrings.getString(context, 2131952112))) {
                    shouldShowDialog = resultData.getBoolean(ResourceStrings.getString(context, 2131952112));
                }
                FileAttachment fileMapping = (FileAttachment) resultData.getSerializable(ResourceStrings.getString(context, 2131952339));
                // When the keys are missing, errorCode defaults to -1 and urlHashcode defaults to
                // 0.
                int errorCode = resultData.getInt(ResourceStrings.getString(context, 2131952145), -1);
                ResultCallback current = callback;
                int urlHashcode = resultData.getInt(ResourceStrings.getString(context, 2131952122), 0);
                DownloadsFragment fragment = (DownloadsFragment) current;
                // The snackbar is shown only while the fragment is attached, resumed and has a
                // view. Otherwise this step is skipped and the result is still applied below.
                if (shouldShowDialog && fragment.isAdded() && fragment.isResumed() && fragment.getView() != null) {
                    try {
                        MainActivity activity = fragment.getMainActivity();
                        if (activity != null && MainActivity.isRunning()) {
                            CoordinatorLayout coordinatorLayout = activity.coordinatorLayout;
                            if (coordinatorLayout != null) {
                                // A duration of 0 is Snackbar.LENGTH_LONG.
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, ResourceStrings.getString(fragment.getAppContext(), 2131951823), 0);
                                snackbar.setAction(ResourceStrings.getString(fragment.getAppContext(), 2131952418),
                                        new com.applovin.impl.a.a.b_2(fragment, 7));
                                snackbar.show();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                fragment.applyResult(fileMapping, false, errorCode, "", urlHashcode, shouldShowDialog);
                // Stays 1 only while no hashcode is set and the code is not the last known one
                int pending = 1;
                // Examples: urlHashcode 7 gives pending 0. urlHashcode 0 with errorCode equal to
                // the last element of SearchConstants.codes gives 0. urlHashcode 0 with errorCode
                // -1 and a different last element keeps 1. SearchConstants.codes must be
                // non-empty.
                if (urlHashcode == 0) {
                    int[] codes = SearchConstants.codes;
                    if (errorCode == codes[codes.length - 1]) {
                        pending = 0;
                    }
                } else {
                    pending = 0;
                }
                TaskAdapter adapter = fragment.adapter;
                if (adapter != null) {
                    // Status -1 is written when nothing is pending or a dialog was requested.
                    // Progress is reset to 0 whenever the adapter exists.
                    if (pending == 0 || shouldShowDialog) {
                        adapter.setStatus(referenceId, -1, urlHashcode);
                    }
                    fragment.adapter.setProgress(referenceId, 0, urlHashcode);
                }
                break;
            }
            case 8344: {
                // Without a progress key the result is ignored entirely.
                if (resultData.containsKey(ResourceStrings.getString(context, 2131951807))) {
                    int progress = resultData.getInt(ResourceStrings.getString(context, 2131951807));

                    FileAttachment fileMapping = (FileAttachment) resultData.getSerializable(ResourceStrings.getString(context, 2131952339));

                    if (progress == 100 && resultData.containsKey(ResourceStrings.getString(context, 2131952455))) {
                        File file = (File) resultData.getSerializable(ResourceStrings.getString(context, 2131952455));
                    }

                    ResultCallback current = callback;
                    int urlHashcode = resultData.getInt(ResourceStrings.getString(context, 2131952122), 0);
                    DownloadsFragment fragment = (DownloadsFragment) current;
                    TaskAdapter adapter = fragment.adapter;
                    // findById guards the update so progress is applied only to rows the adapter
                    // knows.
                    if (adapter != null && adapter.findById(referenceId) != null) {
                        fragment.adapter.setProgress(referenceId, progress, urlHashcode);
                    }
                }
                break;
            }
            case 8366: {
                int urlHashcode = resultData.getInt(ResourceStrings.getString(context, 2131952122), 0);
                resultData.getInt(ResourceStrings.getString(context, 2131952145), -1);
                TaskAdapter adapter = ((DownloadsFragment) callback).adapter;
                if (adapter != null) {
                    // Marks the row with status 4. The adapter may be null when the fragment has
                    // none, and then nothing happens.
                    adapter.setStatus(referenceId, 4, urlHashcode);
                }
                break;
            }
            case 8377: {
                ResultCallback current = callback;
                int urlHashcode = resultData.getInt(ResourceStrings.getString(context, 2131952122), 0);
                DownloadsFragment fragment = (DownloadsFragment) current;
                TaskAdapter adapter = fragment.adapter;
                if (adapter != null) {
                    // Status and progress are both reset to 0 for this row.
                    adapter.setStatus(referenceId, 0, urlHashcode);
                    fragment.adapter.setProgress(referenceId, 0, urlHashcode);
                }
                break;
            }
            case 8200:
                Objects.requireNonNull(callback);
                break;
            case 8201:
                resultData.getString(ResourceStrings.getString(context, 2131951790));
                resultData.getBoolean(ResourceStrings.getString(context, 2131952373));
                Objects.requireNonNull(callback);
                break;
            case 8202:
                resultData.getInt(ResourceStrings.getString(context, 2131951807));
                Objects.requireNonNull(callback);
                break;
            case 8203:
                resultData.getInt(ResourceStrings.getString(context, 2131951807));
                Objects.requireNonNull(callback);
                break;
            case 8204:
                Objects.requireNonNull(callback);
                break;
            default:
                break;
        }
    }
}
