/*
 * Persists content filters in one private SharedPreferences file: a set of hidden video ids with a
 * JSON map from id to title, and a set of blocked channel names, normalized to trimmed lower case,
 * with a JSON map from normalized name to the first display name seen. Writers hold FILTER_LOCK
 * across each read-modify-write and post Events.FilterChangedEvent when an id is newly hidden or a
 * channel newly blocked. shouldShow reads both sets to decide whether a VideoTrack stays visible.
 * Readers take no lock and fall back to empty results on errors.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class ContentFilterStore {

  static final String PREFS_FILE = "filter_prefs";

  static final String KEY_BLOCKED_CHANNEL_DISPLAY_NAMES = "blocked_channel_display_names";

  static final String KEY_BLOCKED_CHANNEL_NAMES = "blocked_channel_names";

  static final String KEY_HIDDEN_VIDEO_IDS = "hidden_video_ids";

  static final String KEY_HIDDEN_VIDEO_TITLES = "hidden_video_titles";

  /**
   * Serializes every read-modify-write below, so two concurrent writers cannot both read the old
   * set and drop each other's entry. As a Java monitor, it only covers this process.
   */
  private static final Object FILTER_LOCK = new Object();

  private static SharedPreferences prefs(Context context) {
    return context
        .getApplicationContext()
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
  }

  static void hideVideoId(Context context, String videoId) {
    hideVideoId(context, videoId, null);
  }

  static void hideVideoId(Context context, String videoId, String title) {
    if (context == null || videoId == null || videoId.isEmpty()) {
      return;
    }
    synchronized (FILTER_LOCK) {
      try {
        SharedPreferences prefs = prefs(context);
        // Copies the stored set because the instance returned by getStringSet must not be
        // modified.
        Set<String> set =
            new HashSet<>(
                prefs.getStringSet(KEY_HIDDEN_VIDEO_IDS, Collections.<String>emptySet()));
        boolean changed = set.add(videoId);
        SharedPreferences.Editor editor = prefs.edit();
        if (changed) {
          editor.putStringSet(KEY_HIDDEN_VIDEO_IDS, set);
        }
        // A title is written whenever one is given. Hiding an already hidden id with a new title
        // therefore replaces the title and applies it, but posts no event because the set did not
        // change.
        if (title != null && !title.isEmpty()) {
          try {
            JSONObject titles = readTitlesJson(prefs);
            titles.put(videoId, title);
            editor.putString(KEY_HIDDEN_VIDEO_TITLES, titles.toString());
          } catch (Exception ignored) {
          }
        }
        editor.apply();
        if (changed) {
          // The log line and event follow only a newly added id, and come after apply(), so
          // listeners that read the preferences see the new id.
          try {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: hide id=" + videoId);
          } catch (Exception ex) {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: hide");
          }
          try {
            EventBus.getDefault().post(new Events.FilterChangedEvent());
          } catch (Exception ignored) {
          }
        }
      } catch (Exception e) {
        Diagnostics.e(e);
        Logger.printStackTrace(e);
      }
    }
  }

  static void unhideVideoId(Context context, String videoId) {
    if (context == null || videoId == null || videoId.isEmpty()) {
      return;
    }
    synchronized (FILTER_LOCK) {
      try {
        SharedPreferences prefs = prefs(context);
        Set<String> set =
            new HashSet<>(
                prefs.getStringSet(KEY_HIDDEN_VIDEO_IDS, Collections.<String>emptySet()));
        boolean changed = set.remove(videoId);
        SharedPreferences.Editor editor = prefs.edit();
        if (changed) {
          editor.putStringSet(KEY_HIDDEN_VIDEO_IDS, set);
        }
        // The title entry is dropped even when the id was not in the set, so stale titles are
        // cleared as well.
        try {
          JSONObject titles = readTitlesJson(prefs);
          if (titles.has(videoId)) {
            titles.remove(videoId);
            editor.putString(KEY_HIDDEN_VIDEO_TITLES, titles.toString());
          }
        } catch (Exception ignored) {
        }
        editor.apply();
      } catch (Exception e) {
        Diagnostics.e(e);
        Logger.printStackTrace(e);
      }
    }
  }

  static boolean isVideoIdHidden(Context context, String videoId) {
    if (context == null || videoId == null || videoId.isEmpty()) {
      return false;
    }
    try {
      Set<String> set =
          prefs(context).getStringSet(KEY_HIDDEN_VIDEO_IDS, Collections.<String>emptySet());
      return set.contains(videoId);
    } catch (Exception e) {
      Diagnostics.e(e);
      return false;
    }
  }

  static Set<String> getAllHiddenVideoIds(Context context) {
    // Returns a copy the caller may change. A null context makes prefs(context) throw, and the
    // catch turns that into an empty set.
    try {
      return new HashSet<>(
          prefs(context).getStringSet(KEY_HIDDEN_VIDEO_IDS, Collections.<String>emptySet()));
    } catch (Exception e) {
      Diagnostics.e(e);
      return new HashSet<>();
    }
  }

  static JSONObject getAllHiddenVideoTitles(Context context) {
    try {
      return readTitlesJson(prefs(context));
    } catch (Exception e) {
      Diagnostics.e(e);
      return new JSONObject();
    }
  }

  /**
   * Missing, empty or unparsable JSON all yield an empty object, so the first hide after corrupt
   * data stores only the new title.
   */
  private static JSONObject readTitlesJson(SharedPreferences prefs) {
    try {
      String raw = prefs.getString(KEY_HIDDEN_VIDEO_TITLES, "");
      if (raw == null || raw.isEmpty()) {
        return new JSONObject();
      }
      return new JSONObject(raw);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Null becomes the empty string, which callers treat as no channel. For example, "  My Channel "
   * becomes "my channel"; Locale.ROOT keeps the result independent of the device language.
   */
  private static String normalizeChannelName(String channelName) {
    if (channelName == null) {
      return "";
    }
    return channelName.trim().toLowerCase(Locale.ROOT);
  }

  static void blockChannelName(Context context, String channelName) {
    blockChannelName(context, channelName, channelName);
  }

  /**
   * Blocks by normalized name, so " Foo " and "foo" are one entry. The editor is applied only when
   * the set or the display-name map actually changed.
   */
  static void blockChannelName(Context context, String channelName, String uploaderDisplayName) {
    if (context == null) {
      return;
    }
    String normalized = normalizeChannelName(channelName);
    if (normalized.isEmpty()) {
      return;
    }
    synchronized (FILTER_LOCK) {
      try {
        SharedPreferences prefs = prefs(context);
        Set<String> set =
            new HashSet<>(
                prefs.getStringSet(KEY_BLOCKED_CHANNEL_NAMES, Collections.<String>emptySet()));
        boolean changed = set.add(normalized);
        SharedPreferences.Editor editor = prefs.edit();
        boolean needsApply = changed;
        if (changed) {
          editor.putStringSet(KEY_BLOCKED_CHANNEL_NAMES, set);
        }
        // Falls back to the raw, untrimmed channelName when no display name is given. For example,
        // blockChannelName(ctx, " Foo ") stores "foo" mapped to " Foo ".
        String displayName =
            (uploaderDisplayName != null && !uploaderDisplayName.isEmpty())
                ? uploaderDisplayName
                : channelName;
        if (displayName != null && !displayName.isEmpty()) {
          try {
            JSONObject displayNames = readDisplayNamesJson(prefs);
            // First display name wins: blocking the same channel again under another spelling
            // keeps the stored name.
            if (!displayNames.has(normalized)) {
              displayNames.put(normalized, displayName);
              editor.putString(KEY_BLOCKED_CHANNEL_DISPLAY_NAMES, displayNames.toString());
              needsApply = true;
            }
          } catch (Exception ignored) {
          }
        }
        if (needsApply) {
          editor.apply();
        }
        // The log line and event follow only a newly blocked name, not an update to the display
        // name alone.
        if (changed) {
          try {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: block channel=" + normalized);
          } catch (Exception ex) {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: block");
          }
          try {
            EventBus.getDefault().post(new Events.FilterChangedEvent());
          } catch (Exception ignored) {
          }
        }
      } catch (Exception e) {
        Diagnostics.e(e);
        Logger.printStackTrace(e);
      }
    }
  }

  static void unblockChannelName(Context context, String channelName) {
    if (context == null) {
      return;
    }
    String normalized = normalizeChannelName(channelName);
    if (normalized.isEmpty()) {
      return;
    }
    synchronized (FILTER_LOCK) {
      try {
        SharedPreferences prefs = prefs(context);
        Set<String> set =
            new HashSet<>(
                prefs.getStringSet(KEY_BLOCKED_CHANNEL_NAMES, Collections.<String>emptySet()));
        boolean changed = set.remove(normalized);
        SharedPreferences.Editor editor = prefs.edit();
        boolean needsApply = changed;
        if (changed) {
          editor.putStringSet(KEY_BLOCKED_CHANNEL_NAMES, set);
        }
        // Removes the display name even when the set had no entry, and applies if either store
        // changed.
        try {
          JSONObject displayNames = readDisplayNamesJson(prefs);
          if (displayNames.has(normalized)) {
            displayNames.remove(normalized);
            editor.putString(KEY_BLOCKED_CHANNEL_DISPLAY_NAMES, displayNames.toString());
            needsApply = true;
          }
        } catch (Exception ignored) {
        }
        if (needsApply) {
          editor.apply();
        }
        if (changed) {
          try {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: unblock channel=" + normalized);
          } catch (Exception ex) {
            Diagnostics.d(
                "RoutledgeKyushuPoemRan: unblock");
          }
        }
      } catch (Exception e) {
        Diagnostics.e(e);
        Logger.printStackTrace(e);
      }
    }
  }

  /**
   * Matches only the exact normalized name; no partial or prefix match is tried.
   */
  static boolean isChannelNameBlocked(Context context, String channelName) {
    if (context == null) {
      return false;
    }
    String normalized = normalizeChannelName(channelName);
    if (normalized.isEmpty()) {
      return false;
    }
    try {
      Set<String> set =
          prefs(context)
              .getStringSet(KEY_BLOCKED_CHANNEL_NAMES, Collections.<String>emptySet());
      if (set.contains(normalized)) {
        return true;
      }
    } catch (Exception e) {
      Diagnostics.e(e);
      return false;
    }
    return false;
  }

  static Set<String> getAllBlockedChannelNames(Context context) {
    try {
      return new HashSet<>(
          prefs(context)
              .getStringSet(KEY_BLOCKED_CHANNEL_NAMES, Collections.<String>emptySet()));
    } catch (Exception e) {
      Diagnostics.e(e);
      return new HashSet<>();
    }
  }

  static Map<String, String> getBlockedChannelDisplayNames(Context context) {
    Map<String, String> result = new HashMap<>();
    // A null context returns an empty, modifiable map instead of failing.
    if (context == null) {
      return result;
    }
    try {
      JSONObject displayNames = readDisplayNamesJson(prefs(context));
      Iterator<String> keys = displayNames.keys();
      while (keys.hasNext()) {
        String normalized = keys.next();
        // optString turns non-string values into text, and empty names are skipped, so the result
        // holds only entries with something to show.
        String name = displayNames.optString(normalized, "");
        if (!name.isEmpty()) {
          result.put(normalized, name);
        }
      }
    } catch (Exception e) {
      Diagnostics.e(e);
    }
    return result;
  }

  private static JSONObject readDisplayNamesJson(SharedPreferences prefs) {
    try {
      String raw =
          prefs.getString(KEY_BLOCKED_CHANNEL_DISPLAY_NAMES, "");
      if (raw == null || raw.isEmpty()) {
        return new JSONObject();
      }
      return new JSONObject(raw);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Fails open: null inputs or limited mode show the item. Otherwise the hidden video id is
   * checked before the channel, which is matched against item.channelTitle.
   */
  static boolean shouldShow(Context context, VideoTrack item) {
    if (context == null || item == null) {
      return true;
    }
    if (LimitedModeGate.isLimited()) {
      return true;
    }
    if (isVideoIdHidden(context, item.videoId)) {
      try {
        Diagnostics.d(
            "RoutledgeKyushuPoemRan: filtered hidden id=" + item.videoId);
      } catch (Exception ex) {
        Diagnostics.d(
            "RoutledgeKyushuPoemRan: filtered hidden");
      }
      return false;
    }
    if (isChannelNameBlocked(context, item.channelTitle)) {
      try {
        Diagnostics.d(
            "RoutledgeKyushuPoemRan: filtered blocked channel=" + item.channelTitle);
      } catch (Exception ex) {
        Diagnostics.d(
            "RoutledgeKyushuPoemRan: filtered blocked");
      }
      return false;
    }
    return true;
  }

  /**
   * Compares after normalization, so null matches "" and "Foo " matches "foo".
   */
  static boolean sameChannelName(String channelA, String channelB) {
    return normalizeChannelName(channelA).equals(normalizeChannelName(channelB));
  }
}
