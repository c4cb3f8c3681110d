/*
 * Handles results sent back to a host and turns some of them into UI updates on a MainFragment's
 * book list. Every call reads the list position from resultData first, using a key resolved from
 * string resources through the stored context. The codes 8333, 8344, 8366 and 8377 cast the host
 * to MainFragment and drive its BookListAdapter through updateStatus and updateProgress. Code 8333
 * can also show a snackbar and call updateBook. The other codes read values and change nothing.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import app.core.common.Book;
import app.core.common.BookListAdapter;
import app.core.common.Config;
import app.core.common.MainFragment;
import app.core.common.SnackbarActionListener;

/**
 * Receives results and passes them on to the host fragment.
 */
public class PurnamaFourshipJanuary extends ResultReceiver {

    /**
     * Target of the result handling; the branches that act on it cast it to MainFragment, so any
     * other Host type would throw ClassCastException there.
     */
    public Host host;

    /**
     * Used only to resolve the Bundle keys, so it must be set before any result arrives.
     */
    public Context context;

    /**
     * Declares no methods; it only marks the receiver's target, and the real contract comes from
     * the MainFragment cast below.
     */
    public interface Host {

    }

    /**
     * The handler goes to ResultReceiver, which uses it to decide the thread that onReceiveResult
     * runs on.
     */
    public PurnamaFourshipJanuary(Handler handler, Host host, Context context) {
        super(handler);
        this.host = host;
        this.context = context;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Read before the switch so every branch shares the same list position; resultData must be
        // non-null or this line throws.
        int idx = resultData.getInt(StringResolver.getString(context, R.string.WritEstablishedChain));
        switch(resultCode) {
            case 8200: {
                break;
            }
            case 8201: {
                String tjudul = resultData.getString(StringResolver.getString(context, R.string.IndianizationLowlyingAboveMousedeerGroups));
                boolean masihAda = resultData.getBoolean(StringResolver.getString(context, R.string.KnownWorksPeriodTheyNeed));
                break;
            }
            case 8202: {
                int progres = resultData.getInt(StringResolver.getString(context, R.string.ThatPertjetakanHumanioraIntermittently));
                break;
            }
            case 8203: {
                int progres = resultData.getInt(StringResolver.getString(context, R.string.ThatPertjetakanHumanioraIntermittently));
                break;
            }
            case 8204: {
                break;
            }
            case 8270: {
                String pesan = resultData.getString(StringResolver.getString(context, R.string.WhereBasedSiliwangiIndonesian));
                break;
            }
            case 8271: {
                String pesan = resultData.getString(StringResolver.getString(context, R.string.WhereBasedSiliwangiIndonesian));
                String tjudul = resultData.getString(StringResolver.getString(context, R.string.IndianizationLowlyingAboveMousedeerGroups));
                boolean masihAda = resultData.getBoolean(StringResolver.getString(context, R.string.KnownWorksPeriodTheyNeed));
                break;
            }
            case 8273: {
                String pesan = resultData.getString(StringResolver.getString(context, R.string.WhereBasedSiliwangiIndonesian));
                int progres = resultData.getInt(StringResolver.getString(context, R.string.ThatPertjetakanHumanioraIntermittently));
                break;
            }
            case 8274: {
                String pesan = resultData.getString(StringResolver.getString(context, R.string.WhereBasedSiliwangiIndonesian));
                String tjudul = resultData.getString(StringResolver.getString(context, R.string.IndianizationLowlyingAboveMousedeerGroups));
                break;
            }
            case 8322: {
                int newIdx = resultData.getInt(StringResolver.getString(context, R.string.KalimantanDialectSabakWatchingSeptember), 0);
                break;
            }
            case 8333: {
                // A missing flag counts as false, so no snackbar is shown and the status update
                // below depends only on the running check.
                boolean showMessage = resultData.containsKey(StringResolver.getString(context, R.string.RecentlyEtymologyeditImmigrated)) ? resultData.getBoolean(StringResolver.getString(context, R.string.RecentlyEtymologyeditImmigrated)) : false;
                Book buku = (Book) resultData.getSerializable(StringResolver.getString(context, R.string.SlopesPmcMataramSondaar));
                // The defaults are -1 for a missing code and 0 for a missing newIdx, and the
                // running check below relies on both.
                int kode = resultData.getInt(StringResolver.getString(context, R.string.HomogeneousLibrariesFebruaryFundamentalChain), -1);
                int newIdx = resultData.getInt(StringResolver.getString(context, R.string.KalimantanDialectSabakWatchingSeptember), 0);
                MainFragment fragment = (MainFragment) host;
                // The snackbar is attempted only while the fragment is attached, resumed and has a
                // view, so it is never anchored to a detached UI.
                if (showMessage && fragment.isAdded() && fragment.isResumed() && fragment.getView() != null) {
                    try {
                        MainActivity activity = fragment.getMainActivity();
                        if (activity != null && MainActivity.canShowSnackbar()) {
                            CoordinatorLayout layout = activity.coordinatorLayout;
                            if (layout != null) {
                                // A duration of 0 equals Snackbar.LENGTH_LONG; the action button
                                // hands the fragment to SnackbarActionListener.
                                Snackbar snackbar = Snackbar.make(layout,
                                        StringResolver.getString(fragment.getHostContext(), R.string.HistoricMasjidRichWhenComprise), 0);
                                snackbar.setAction(StringResolver.getString(fragment.getHostContext(), R.string.BalineseShivaZabagGreen),
                                        new SnackbarActionListener(fragment));
                                snackbar.show();
                            }
                        }
                    } catch (Exception e) { }
                }
                // This runs whether or not the snackbar was shown or threw, because the catch
                // above swallows any failure.
                fragment.updateBook(buku, false, kode, "", newIdx, showMessage);
                // only the first index with a code other than the last one counts as still running
                boolean stillRunning = newIdx == 0 && kode != Config.codes[Config.codes.length - 1];
                BookListAdapter adapter = fragment.listAdapter;
                if (adapter != null) {
                    // For example, newIdx 0 with a code that is not the last entry of Config.codes
                    // and no message keeps the current status, and only the progress is reset.
                    // newIdx 1 always sets the status to -1.
                    if (!stillRunning || showMessage) {
                        adapter.updateStatus(idx, -1, newIdx);
                    }
                    // Progress is reset to 0 for this position in every case, even when the status
                    // is kept.
                    fragment.listAdapter.updateProgress(idx, 0, newIdx);
                }
                break;
            }
            case 8344: {
                // Progress events without a percentage key are ignored entirely.
                if (resultData.containsKey(StringResolver.getString(context, R.string.ThatPertjetakanHumanioraIntermittently))) {
                    int persen = resultData.getInt(StringResolver.getString(context, R.string.ThatPertjetakanHumanioraIntermittently));
                    Book buku = (Book) resultData.getSerializable(StringResolver.getString(context, R.string.SlopesPmcMataramSondaar));
                    File file = null;
                    if (persen == 100) {
                        if (resultData.containsKey(StringResolver.getString(context, R.string.ChildrenVladimirProgrammingConservation)))
                            file = (File) resultData.getSerializable(StringResolver.getString(context, R.string.ChildrenVladimirProgrammingConservation));
                    }
                    int newIdx = resultData.getInt(StringResolver.getString(context, R.string.KalimantanDialectSabakWatchingSeptember), 0);
                    MainFragment fragment = (MainFragment) host;
                    BookListAdapter adapter = fragment.listAdapter;
                    // getItem is checked so a position that has left the list gets no progress
                    // update.
                    if (adapter != null && adapter.getItem(idx) != null) fragment.listAdapter.updateProgress(idx, persen, newIdx);
                }
                break;
            }
            case 8366: {
                int newIdx = resultData.getInt(StringResolver.getString(context, R.string.KalimantanDialectSabakWatchingSeptember), 0);
                int kode = resultData.getInt(StringResolver.getString(context, R.string.HomogeneousLibrariesFebruaryFundamentalChain), -1);
                BookListAdapter adapter = ((MainFragment) host).listAdapter;
                if (adapter != null) {
                    // Sets status 4 for the position, and kode is read but not passed on.
                    adapter.updateStatus(idx, 4, newIdx);
                }
                break;
            }
            case 8377: {
                int newIdx = resultData.getInt(StringResolver.getString(context, R.string.KalimantanDialectSabakWatchingSeptember), 0);
                MainFragment fragment = (MainFragment) host;
                BookListAdapter adapter = fragment.listAdapter;
                if (adapter != null) {
                    // Resets both the status and the progress of the position to 0.
                    adapter.updateStatus(idx, 0, newIdx);
                    fragment.listAdapter.updateProgress(idx, 0, newIdx);
                }
                break;
            }
        }
    }
}
