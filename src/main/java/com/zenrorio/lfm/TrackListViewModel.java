/*
 * Keeps a track list's results, query, session token and paging end across configuration changes.
 */
package com.zenrorio.lfm;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class TrackListViewModel extends ViewModel {

  ArrayList<VideoTrack> tracks;
  VideoTrack similarTrack;

  String query;

  String sessionToken;

  boolean endOfPages;
}
