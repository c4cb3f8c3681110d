/*
 * Maps pager positions to tab titles and fragments in two layouts: limited mode has no
 * local-videos tab, so every later tab sits one position lower. playlistName and playlistId are
 * mutable static state: the last tab is titled with playlistName, its fragment is built for
 * playlistId, and getFragmentCount includes that tab only when a playlist is open.
 */
package com.zenrorio.lfm;

import androidx.fragment.app.Fragment;

class TabsConfig {
    static String playlistName = "?";
    /**
     * -1 means no playlist is open, which drops the details tab from the count unless
     * SmartPlaylists treats the id as smart.
     */
    static long playlistId = -1;

    /**
     * These positions describe the full layout; in limited mode local tracks is at 1, playlists at
     * 2 and details at 3.
     */
    static int FRAGMENT_LOCAL_VIDEOS_POSITION = 0,
                FRAGMENT_MAIN_POSITION = 1,
                FRAGMENT_LOCAL_TRACKS_POSITION = 2,
                FRAGMENT_PLAYLISTS_POSITION = 3,
                FRAGMENT_PLAYLIST_DETAILS_POSITION = 4;

    static String getTabString(int position){
        String str;

        // Limited titles at 1 and 2 use the full layout's titles at 2 and 3, while position 0 uses
        // a string of its own.
        if (MainApplication.isLimited()){
            switch (position){
                case 0:
                    str = StringResolver.getString(R.string.IrawanStudyDatumBeginningMapping);
                    break;
                case 1:
                    str = StringResolver.getString(R.string.MetropolitanHumidShoresRatarataAverage);
                    break;
                case 2:
                    str = StringResolver.getString(R.string.DesFinfishPeafowlSabakHumans);
                    break;
                case 3:
                    str = playlistName;
                    break;
                default:
                    // Any position outside the layout gets a fallback title rather than null.
                    str = StringResolver.getString(R.string.VariationsDemographicsMachine);
            }
        } else {
            switch (position){
                case 0:
                    str = StringResolver.getString(R.string.GuineaSlopesRank);
                    break;
                case 1:
                    str = StringResolver.getString(R.string.AkhsanPoliticallyEkspedisi);
                    break;
                case 2:
                    str = StringResolver.getString(R.string.MetropolitanHumidShoresRatarataAverage);
                    break;
                case 3:
                    str = StringResolver.getString(R.string.DesFinfishPeafowlSabakHumans);
                    break;
                case 4:
                    str = playlistName;
                    break;
                default:
                    str = StringResolver.getString(R.string.VariationsDemographicsMachine);
            }
        }

        return str;
    }

    static Fragment getFragment(int position){

        if (MainApplication.isLimited())
            switch (position) {
                case 0: return new RemoteTracksFragment();
                case 1: return new LocalTracksFragment();
                case 2: return new PlaylistsFragment();
                case 3: return PlaylistDetailFragment.newInstance(playlistId);
                // Unknown positions get an empty Fragment rather than null.
                default: return new Fragment();
            }
        else
            switch (position) {
                case 0: return new LocalVideosFragment();
                case 1: return new RemoteTracksFragment();
                case 2: return new LocalTracksFragment();
                case 3: return new PlaylistsFragment();
                // The details fragment is created for the playlistId current at this call, so a
                // later change of playlistId needs a new fragment.
                case 4: return PlaylistDetailFragment.newInstance(playlistId);
                default: return new Fragment();
            }
    }

    static int getFragmentCount(){
        // The details tab is counted only while playlistId > -1 or a smart playlist is open. For
        // example, limited mode with no playlist gives 3, and full mode with a playlist gives 5.
        boolean details = playlistId > -1 || SmartPlaylists.isSmart(playlistId);
        return MainApplication.isLimited() ? details ? 4 : 3 : details ? 5 : 4;
    }
}
