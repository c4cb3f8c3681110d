/*
 * Maps tab positions to fragments and titles for a layout that shifts with LimitedModeGate and
 * with whether a playlist is selected. getFragmentCount, getFragment, getTabString and the
 * position getters each branch on the same two conditions and must stay in step when a tab is
 * added or moved.
 */
package com.zenrorio.lfm;

import androidx.fragment.app.Fragment;

/**
 * Tab layout. Limited mode drops the LocalVideosFragment tab at 0, so every other tab moves
 * down one place. A playlist tab is added last only when playlistId is not -1.
 */
class OlderNaturalWideUsbillion {
    /**
     * Shared static state read on every call, so the count and the playlist tab change as soon as
     * it is reassigned.
     */
    static long playlistId = -1L;
    static String playlistName = "?";

    static int getFragmentCount() {
        boolean hasPlaylist = playlistId != -1L;
        // Limited without a playlist gives 3 tabs; unlimited with a playlist gives 5.
        return LimitedModeGate.isLimited() ? hasPlaylist ? 4 : 3 : hasPlaylist ? 5 : 4;
    }

    static Fragment getFragment(int position) {
        if (LimitedModeGate.isLimited()) {
            switch (position) {
                case 0:
                    return new RemoteTracksFragment();
                case 1:
                    return new LocalTracksFragment();
                case 2:
                    return new PlaylistsFragment();
                case 3:
                    // Reached in limited mode only when the count is 4, that is when a playlist is
                    // set.
                    return PlaylistDetailFragment.newInstance(playlistId);
                default:
                    // Positions past the count get an empty Fragment rather than an error.
                    return new Fragment();
            }
        }
        switch (position) {
            case 0:
                return new LocalVideosFragment();
            case 1:
                return new RemoteTracksFragment();
            case 2:
                return new LocalTracksFragment();
            case 3:
                return new PlaylistsFragment();
            case 4:
                return PlaylistDetailFragment.newInstance(playlistId);
            default:
                return new Fragment();
        }
    }

    static String getTabString(int position) {
        if (LimitedModeGate.isLimited()) {
            switch (position) {
                case 0:
                    return StringResolver.getString(R.string.OfficiallyPublicCensusDeveloped);
                case 1:
                    return StringResolver.getString(R.string.RoleFormingPatrick);
                case 2:
                    return StringResolver.getString(R.string.SnouckMinangLargerRichestPagelaran);
                case 3:
                    return playlistName;
                default:
                    return StringResolver.getString(R.string.SectsDevonSparrow);
            }
        }
        switch (position) {
            case 0:
                return StringResolver.getString(R.string.DiverseOwnRupiahExpeditionSpurred);
            case 1:
                return StringResolver.getString(R.string.RiverRhinoWithinProgressivelyUnless);
            case 2:
                return StringResolver.getString(R.string.RoleFormingPatrick);
            case 3:
                return StringResolver.getString(R.string.SnouckMinangLargerRichestPagelaran);
            case 4:
                return playlistName;
            default:
                return StringResolver.getString(R.string.SectsDevonSparrow);
        }
    }

    static int getMainPosition() {
        return !LimitedModeGate.isLimited() ? 1 : 0;
    }

    static int getPlaylistsPosition() {
        return LimitedModeGate.isLimited() ? 2 : 3;
    }

    static int getLocalTracksPosition() {
        return LimitedModeGate.isLimited() ? 1 : 2;
    }

    static int getPlaylistDetailsPosition() {
        return LimitedModeGate.isLimited() ? 3 : 4;
    }

    static int getLocalVideosPosition() {
        // Callers must check for -1, because limited mode has no local videos tab.
        return LimitedModeGate.isLimited() ? -1 : 0;
    }
}
