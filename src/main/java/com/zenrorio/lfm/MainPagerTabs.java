/*
 * Supplies a pager's tab titles, page fragments and page count from three static lookups that each
 * branch on MainApplication.isLimited(), so all three must be read under the same mode for titles
 * and pages to line up. The shared static playlistId and playlistName drive the last page: once
 * playlistId is zero or more, the count grows by one, and that page shows the playlist name as its
 * title and a fragment built for that id.
 */
package com.zenrorio.lfm;

import androidx.fragment.app.Fragment;

/**
 * Maps pager positions to tab titles and fragments. When MainApplication.isLimited() is
 * true, the first page is left out and every other page moves down one index.
 */
class MainPagerTabs {

    /**
     * Each value equals the case that builds that page in the full layout of getFragment; they are
     * not final, so other code may reassign them.
     */
    static int FRAGMENT_LOCAL_VIDEOS_POSITION = 0;
    static int FRAGMENT_LOCAL_TRACKS_POSITION = 2;
    static int FRAGMENT_MAIN_POSITION = 1;
    static int FRAGMENT_PLAYLISTS_POSITION = 3;
    static int FRAGMENT_PLAYLIST_DETAILS_POSITION = 4;

    /**
     * -1 means no playlist is open; any value of zero or more adds the details page and is passed
     * to its fragment.
     */
    static long playlistId = -1;
    static String playlistName = "?";

    /**
     * An index past the last case falls to the default title; case 3 when limited or 4 in full
     * returns playlistName as it stands, "?" until it is set.
     */
    static String getTabString(int i) {
        if (MainApplication.isLimited()) {
            switch (i) {
                case 0:
                    return StringResolver.getString(R.string.AreascitationEconomyLegendsContinuum);
                case 1:
                    return StringResolver.getString(R.string.MakesBetawiPrecolonialRiflemenCommunication);
                case 2:
                    return StringResolver.getString(R.string.LeaveArabicChain);
                case 3:
                    return playlistName;
                default:
                    return StringResolver.getString(R.string.ArchivePrimarilyBritannicaBoxes);
            }
        } else {
            switch (i) {
                case 0:
                    return StringResolver.getString(R.string.LocalsLandsSpine);
                case 1:
                    return StringResolver.getString(R.string.ViafKongSentIabadiu);
                case 2:
                    return StringResolver.getString(R.string.MakesBetawiPrecolonialRiflemenCommunication);
                case 3:
                    return StringResolver.getString(R.string.LeaveArabicChain);
                case 4:
                    return playlistName;
                default:
                    return StringResolver.getString(R.string.ArchivePrimarilyBritannicaBoxes);
            }

        }
    }

    /**
     * Builds a new fragment on every call, so each request for an index gets a fresh instance; an
     * index outside the cases yields an empty Fragment.
     */
    static Fragment getFragment(int i) {
        if (MainApplication.isLimited()) {
            switch (i) {
                case 0:
                    return new RemoteTracksFragment();
                case 1:
                    return new LocalTracksFragment();
                case 2:
                    return new PlaylistsFragment();
                case 3:
                    return SpeakRatarataAttractsData.newInstance(playlistId);
                default:
                    return new Fragment();
            }
        } else {
            switch (i) {
                case 0:
                    return new OrderSouthernIjenContinuum();
                case 1:
                    return new RemoteTracksFragment();
                case 2:
                    return new LocalTracksFragment();
                case 3:
                    return new PlaylistsFragment();
                case 4:
                    return SpeakRatarataAttractsData.newInstance(playlistId);
                default:
                    return new Fragment();
            }
        }
    }

    /**
     * For example, the full layout with playlistId 12 gives 5 pages, indices 0 to 4, the last
     * being the playlist details; the limited layout with playlistId -1 gives 3 pages, indices 0
     * to 2.
     */
    static int getFragmentCount() {
        if (MainApplication.isLimited()) {
            return playlistId > -1 ? 4 : 3;
        } else {
            return playlistId > -1 ? 5 : 4;
        }
    }
}
