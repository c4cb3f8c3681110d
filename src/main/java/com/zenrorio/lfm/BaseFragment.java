/*
 * Shared base for the app's fragments that links each fragment to the host MainActivity, to the
 * player of the bound PlaybackService, to the default EventBus and to the default shared
 * preferences. It also offers helpers for snackbars, for adding a track to a playlist and for
 * starting playback. onAttach stores the context, registers on EventBus and loads prefs; onDetach
 * unregisters, and onDestroy shuts the executor down. Playback commands reach the player only
 * through MainActivity's mService field, so they do nothing until the activity has bound the
 * service. addToPlaylist either goes straight to the playlist picker in addToP or first offers to
 * create a playlist through the playlists fragment.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseFragment extends Fragment{

    /**
     * Default shared preferences, set in onAttach; null until the fragment is first attached.
     */
    SharedPreferences prefs;

    /** One background thread per fragment for list loads and library work; shut down with the fragment. */
    final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already queued tasks finish but refuses new ones, so a submit after
        // onDestroy throws RejectedExecutionException.
        refreshExecutor.shutdown();
    }

    MainActivity getMainActivity(){
        // Returns null while the fragment is detached, and the cast throws ClassCastException if
        // the host activity is not a MainActivity.
        return (MainActivity) getActivity();
    }

    /**
     * Gives the activity's bound service, or null when there is no activity or its service field
     * is still null.
     */
    private PlaybackService getServicePlay(){
        PlaybackService mService = null;
        if (getMainActivity() != null) {
            mService = getMainActivity().mService;
        }
        return mService;
    }

    /**
     * Context from the latest onAttach; while it is null, context() falls back to the application
     * context.
     */
    private Context mContext;

    boolean isLimited(){
        return MainApplication.isLimited();
    }

    public Context context() {
        if (mContext != null) return mContext;
        return MainApplication.getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The check avoids the EventBus exception for registering the same subscriber twice if
        // onAttach runs again before onDetach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object message){
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
    * Takes the appropriate actions to stop the media playback
    */
    void sendStopCommand() {
        // Each of the three playback commands does nothing when there is no activity, no bound
        // service or no player yet.
        PlaybackService mService = getServicePlay();
        if (mService != null && mService.getPlayer() != null) {
            mService.getPlayer().stop();
        }
    }

    void sendPauseCommand() {
        PlaybackService mService = getServicePlay();
        if (mService != null && mService.getPlayer() != null) {
            mService.getPlayer().pause();
        }
    }

    void sendResumeCommand() {
        PlaybackService mService = getServicePlay();
        if (mService != null && mService.getPlayer() != null) {
            mService.getPlayer().play();
        }
    }

    void showSnackbarIndefinite(String msg, String actionText, View.OnClickListener listener) {
        try {
            MainActivity a = getMainActivity();
            // Snackbars attach to the activity's coordinator and show only while MainActivity
            // reports it is running; any exception is logged, not thrown.
            if (a != null && MainActivity.isRunning()) {
                Snackbar.make(a.mCoordinator, msg, Snackbar.LENGTH_INDEFINITE)
                        .setAction(actionText, listener)
                        .show();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    void showSnackbar(String msg) {
        try {
            MainActivity a = getMainActivity();
            if (a != null && MainActivity.isRunning()) {
                Snackbar.make(a.mCoordinator, msg, Snackbar.LENGTH_LONG)
                        .show();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Long-duration counterpart of showSnackbarIndefinite, used by addToPlaylist for its
     * create-playlist action.
     */
    private void showSnackbar(String msg, String actionText, View.OnClickListener listener) {
        try {
            MainActivity a = getMainActivity();
            if (a != null && MainActivity.isRunning()) {
                Snackbar.make(a.mCoordinator, msg, Snackbar.LENGTH_LONG)
                        .setAction(actionText, listener)
                        .show();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    void addToPlaylist(LocalTrack s) {
        // sanity checks
        List<Playlist> playlists = MediaLibrary.getInstance().getPlaylists(context());
        // With no playlists, the snackbar action asks the playlists fragment to create one, and
        // that callback then runs addToP for the same track and returns true to addNewPlaylist.
        if (playlists.size() == 0) {
            showSnackbar("Hiç çalma listeniz yok, önce liste oluşturun.", "Oluştur", view -> {
                if (getMainActivity() != null && getMainActivity().getPlaylistsFragment() != null) {
                    getMainActivity().getPlaylistsFragment().addNewPlaylist(data -> {
                        addToP(s);
                        return true;
                    });
                }
            });
        } else {
            addToP(s);
        }
    }

    /**
     * Offers a single-choice dialog holding only the playlists that do not yet contain the track.
     * For example, with three playlists of which one already holds the track, two rows are
     * offered; if all three hold it, a toast is shown and no dialog opens. A null track only shows
     * the failure toast.
     */
    private void addToP(LocalTrack s) {
        if (s != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context());
            builder.setTitle(s.title);
            final ArrayAdapter<Playlist> arrayAdapter = new ArrayAdapter<>(context(), android.R.layout.select_dialog_singlechoice);
            List<Playlist> playlistList = MediaLibrary.getInstance().getPlaylists(context());
            for (Playlist playlist : playlistList) {
                if (!MediaLibrary.getInstance().isTrackInPlaylist(context(), s, playlist.getId())) {
                    arrayAdapter.add(playlist);
                }
            }
            if (arrayAdapter.getCount() == 0) {
                Toast.makeText(context(), "Bu şarkı bütün listelerde zaten mevcut.", Toast.LENGTH_LONG).show();
                return;
            }
            builder.setNegativeButton(StringResolver.get(context(), R.string.cancel), (d, w) -> d.dismiss());
            // p is the row index in the filtered arrayAdapter, so getItem(p) maps the tap back to
            // the chosen playlist; the track is added with the final argument 0.
            builder.setAdapter(arrayAdapter, (d, p) -> {
                try {
                    MediaLibrary.getInstance().addTrackToPlaylist(context(), s, arrayAdapter.getItem(p).getId(), 0);
                    Toast.makeText(context(), StringResolver.get(context(), R.string.added_to_list), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // If the add throws, a second dialog offers a copy. takeOwnershipOfPlaylist
                    // returns a new playlist id, the track is added there and the playlists
                    // fragment is refreshed. Any failure on that path shows an error toast.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context())
                            .setMessage(StringResolver.get(context(), R.string.no_permission_write_external_storage))
                            .setNegativeButton(StringResolver.get(context(), R.string.cancel), null)
                            .setPositiveButton(StringResolver.get(context(), R.string.copy), (a, b) -> {
                                try {
                                    long oldPlaylistId = arrayAdapter.getItem(p).getId();
                                    long newPlaylistId = MediaLibrary.getInstance().takeOwnershipOfPlaylist(context(), oldPlaylistId);
                                    MediaLibrary.getInstance().addTrackToPlaylist(context(), s, newPlaylistId, 0);
                                    getMainActivity().getPlaylistsFragment().refresh();
                                    Toast.makeText(context(), "Liste kopyalandı. Eski liste gizlendi. Şarkı listeye eklendi :)", Toast.LENGTH_LONG).show();
                                } catch (Exception ee) {
                                    Toast.makeText(context(), "Kopyalanırken hata oluştu.", Toast.LENGTH_LONG).show();
                                }
                            });
                    builder2.show();
                }
            });
            builder.show();
        }
        else Toast.makeText(context(), StringResolver.get(context(), R.string.failed_to_add_track), Toast.LENGTH_LONG).show();
    }

    void initPlayerAndPlay(Bundle data) {
        Diagnostics.add("Base Fragment", "initPlayerAndPlay.");
        // The bundle reaches the service as the "play" extra. startService runs before
        // bindServicePlay, so the service is started as well as bound.
        Intent playMusic = new Intent(getContext(), PlaybackService.class).putExtra("play", data);
        context().startService(playMusic);
        getMainActivity().bindServicePlay();
    }

    void showSnackbar(int resId) {
        showSnackbar(StringResolver.get(context(), resId));
    }

    /**
     * Only sets the activity's saveOnExit flag; nothing is saved here.
     */
    void saveSettingsOnExit() {
        if (getMainActivity() != null) getMainActivity().saveOnExit = true;
    }

}
