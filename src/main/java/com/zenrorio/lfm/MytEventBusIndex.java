/*
 * Maps each subscriber class to a fixed list of its event handlers, so EventBus can find them
 * without scanning each class for @Subscribe annotations. The static block fills one HashMap once,
 * during class initialization, through putIndex, and getSubscriberInfo afterwards only reads it.
 * Each entry names a handler method, the event type it takes and the thread it runs on. EventBus
 * resolves these against the class when an instance of it registers.
 */
package com.zenrorio.lfm;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus asks each index it was given for the class of an object being registered, and uses the
 * returned handler list for that instance.
 */
public class MytEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by exact class, with one SubscriberInfo per class, so a second putIndex for the same
     * class would replace the first. All writes happen inside the static block, and class
     * initialization finishes them before any lookup can run.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Default HashMap capacity is 16 with a load-factor threshold of 12, so the 16 entries
        // below cause one resize to 32 on the thirteenth put.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // A SubscriberMethodInfo built with three arguments keeps the EventBus defaults of
        // priority 0 and not sticky. ThreadMode.MAIN calls the handler directly when the post
        // comes from the main thread, and otherwise queues it to the main thread. DownloadedEvent
        // has seven subscriber classes in this index, and this fragment handles nothing else.
        putIndex(new SimpleSubscriberInfo(LocalVideosFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
        }));

        // A single PlayEvent post reaches each registered instance of five classes here: this one,
        // PlaylistDetailFragment, RemoteTracksFragment, PlaylistsFragment and MainActivity.
        putIndex(new SimpleSubscriberInfo(LocalTracksFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPlayEvent", Events.PlayEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
        }));

        // RemoteAdapter, TrackListAdapter and the preference fragment each get
        // their own ThemeChanged call, all on the main thread.
        putIndex(new SimpleSubscriberInfo(RemoteAdapter.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onThemeChangedEvent", Events.ThemeChanged.class, ThreadMode.MAIN),
        }));

        // The method name here is onVideoStateChanged, while TrackListAdapter handles the same
        // event as onVideoStateChangedEvent. Each string must match a method in its own class that
        // takes that event type.
        putIndex(new SimpleSubscriberInfo(TrimDialog.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoStateChanged", Events.VideoStateChangedEvent.class, ThreadMode.MAIN),
        }));

        // Ten handlers with ten distinct event types, so no single post reaches an instance of
        // this class twice. Its FavoriteToggled handler is named onFavoriteToggledEvent, where
        // other classes use onFavoriteToggled. EventBus looks up the name given in the entry.
        putIndex(new SimpleSubscriberInfo(PlaylistDetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPlaylistContentChangedEvent", Events.PlaylistContentChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayCountChangedEvent", Events.PlayCountChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlaylistShareItemResolvedEvent", Events.PlaylistShareItemResolvedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayEvent", Events.PlayEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddToPlaylistEvent", Events.AddToPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemoveFromPlaylistEvent", Events.RemoveFromPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackDeletedEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoriteToggledEvent", Events.FavoriteToggled.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlaylistSortModeChangedEvent", Events.PlaylistSortModeChangedEvent.class, ThreadMode.MAIN),
        }));

        // EventBus looks up each method by this name, with the event type as its one parameter,
        // and throws during registration if none matches. A handler renamed in the class must
        // therefore be renamed here too. RemoteTracksFragment subscribes to the same download
        // progress, completed, failed and cancelled events under onEvent-prefixed names.
        putIndex(new SimpleSubscriberInfo(TrackListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onControllerConnected", Events.ControllerConnected.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemoveEvent", Events.RemoveEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackDeletedEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTagsEditedEvent", Events.TagsEditedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadProgressEvent", Events.DownloadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCompletedEvent", Events.DownloadCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadFailedEvent", Events.DownloadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCancelledEvent", Events.DownloadCancelledEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onHighlightClearRequest", Events.HighlightClearRequestEvent.class, ThreadMode.MAIN),
        }));

        // PlaybackService and MainActivity both handle NotificationCloseRequestedEvent and
        // FavoriteToggled. Each registered instance receives its own call.
        putIndex(new SimpleSubscriberInfo(PlaybackService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNotificationCloseRequested", Events.NotificationCloseRequestedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onIgnoreAudioFocusChanged", Events.IgnoreAudioFocusChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackFadeChanged", Events.TrackFadeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSeekToPrevModeChanged", Events.SeekToPrevModeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSkipSilenceChanged", Events.SkipSilenceChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoritesVisibilityChanged", Events.FavoritesVisibilityChanged.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoriteToggled", Events.FavoriteToggled.class, ThreadMode.MAIN),
        }));

        // TrackDeletedEvent has seven subscriber classes here under four method names:
        // onTrackDeletedEvent, onDeleteEvent, onTrackDeleted and onDeletedEvent.
        putIndex(new SimpleSubscriberInfo(LocalMediaFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRemoveEvent", Events.RemoveEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackDeletedEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
        }));

        // TrackListAdapter and QueueController both handle CacheCompleted.
        // TrackListAdapter and TrimDialog both handle VideoStateChangedEvent.
        putIndex(new SimpleSubscriberInfo(TrackListAdapter.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onThemeChangedEvent", Events.ThemeChanged.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onVideoStateChangedEvent", Events.VideoStateChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCacheCompletedEvent", Events.CacheCompleted.class, ThreadMode.MAIN),
        }));

        // Object as the event type means that, with EventBus event inheritance on, this fragment is
        // handed every event posted on the bus. Every one of those deliveries runs on the main
        // thread.
        putIndex(new SimpleSubscriberInfo(BaseFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", Object.class, ThreadMode.MAIN),
        }));

        // Twelve handlers. DownloadStartedEvent, DownloadWillRetryEvent, OnlineEvent and
        // NewLookChangedEvent have no other subscriber in this index, so posting one of them
        // reaches only instances of this class.
        putIndex(new SimpleSubscriberInfo(RemoteTracksFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onControllerConnected", Events.ControllerConnected.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadProgress", Events.DownloadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadCompleted", Events.DownloadCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadStarted", Events.DownloadStartedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadFailed", Events.DownloadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadCancelled", Events.DownloadCancelledEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventDownloadWillRetry", Events.DownloadWillRetryEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayEvent", Events.PlayEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onOnlineEvent", Events.OnlineEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNewLookChanged", Events.NewLookChangedEvent.class, ThreadMode.MAIN),
        }));

        // DeletePlaylistEvent reaches this fragment and MainActivity, where it is handled as
        // onDeletePlaylistCloseTab. PlaylistsMigratedEvent is subscribed only here.
        putIndex(new SimpleSubscriberInfo(PlaylistsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAddToPlaylistEvent", Events.AddToPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemoveFromPlaylistEvent", Events.RemoveFromPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlaylistContentChangedEvent", Events.PlaylistContentChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeletePlaylistEvent", Events.DeletePlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackDeletedEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayCountChangedEvent", Events.PlayCountChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlaylistsMigratedEvent", Events.PlaylistsMigratedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoriteToggled", Events.FavoriteToggled.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayEvent", Events.PlayEvent.class, ThreadMode.MAIN),
        }));

        // The key is the nested PreferenceFragment class, not SettingsDialogFragment itself.
        // Registering the outer dialog does not match this entry. ThemeChanged has three
        // subscriber classes in this index.
        putIndex(new SimpleSubscriberInfo(SettingsDialogFragment.PreferenceFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onThemeChangedEvent", Events.ThemeChanged.class, ThreadMode.MAIN),
        }));

        // Sixteen handlers. Three of them take PlaylistSortModeChangedEvent, so each post of that
        // event calls all three on the same instance. They all share the default priority 0, and
        // nothing here fixes the order among them, so none should rely on another having run
        // first.
        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPlayEvent", Events.PlayEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNotificationCloseRequested", Events.NotificationCloseRequestedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onOfflineTimeoutEvent", Events.OfflineTimeoutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTagsEditedEvent", Events.TagsEditedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSleepTimerEvent", Events.SleepTimerEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayerErrorExhausted", Events.PlayerErrorExhaustedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayerTrackFailedEvent", Events.PlayerTrackFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeletePlaylistCloseTab", Events.DeletePlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoritesVisibilityChanged", Events.FavoritesVisibilityChanged.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoriteToggled", Events.FavoriteToggled.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTrackDeleted", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayerDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSortModeChangedRefreshMenu", Events.PlaylistSortModeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSmartPlaylistWindowQueueRebuild", Events.PlaylistSortModeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSmartPlaylistWindowTabSync", Events.PlaylistSortModeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLyricsEvent", Events.LyricsEvent.class, ThreadMode.MAIN),
        }));

        // Two entries share the name onMessageEvent and differ only in event type, so the class
        // needs both overloads. The SeekToTrackEvent entry passes priority 0 and sticky true, the
        // only sticky entry here. A SeekToTrackEvent posted as sticky before registration is
        // therefore delivered as soon as QueueController registers.
        putIndex(new SimpleSubscriberInfo(QueueController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMissingQueueModeChanged", Events.MissingQueueModeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCacheCompleted", Events.CacheCompleted.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAudioPermissionGranted", Events.AudioPermissionGrantedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", Events.FilterChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", Events.ReorderEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onQueueIdentityRebuild", Events.QueueIdentityRebuildEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSeekToTrackEvent", Events.SeekToTrackEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddToPlaylistEvent", Events.AddToPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSortedQueueRebuildRequest", Events.SortedQueueRebuildRequestEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFavoritesQueueMutate", Events.FavoritesQueueMutateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onInsertToQueueEvent", Events.InsertToQueueEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onQueueRebuildEvent", Events.QueueRebuildEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPlayNextEvent", Events.PlayNextEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddToQueueEvent", Events.AddToQueueEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAppendTracksToQueueEvent", Events.AppendTracksToQueueEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemoveFromPlaylistEvent", Events.RemoveFromPlaylistEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTagsEditedEvent", Events.TagsEditedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeletedEvent", Events.TrackDeletedEvent.class, ThreadMode.MAIN),
        }));

        // The one entry not on the main thread. When DownloadedEvent is posted from the main
        // thread, EventBus hands this call to its single background thread, which delivers queued
        // events in order. When it is posted from any other thread, the call runs on the posting
        // thread. It therefore runs apart from the six MAIN handlers of the same event and may
        // finish before or after them.
        putIndex(new SimpleSubscriberInfo(MediaCache.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDownloadedEvent", Events.DownloadedEvent.class, ThreadMode.BACKGROUND),
        }));

    }

    /**
     * Keys each entry by getSubscriberClass, the class passed as the first SimpleSubscriberInfo
     * argument.
     */
    private static void putIndex(SubscriberInfo info) {
        // With at most one entry per class, the order of putIndex calls in the static block has no
        // effect on lookups.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Called by EventBus at registration with the object's runtime class.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // The lookup matches only the exact class, so a subclass of a listed class gets no entry
        // from this map.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            // Null tells EventBus this index has nothing for the class. It then tries any other
            // index and, failing that, finds @Subscribe methods by reflection.
            return null;
        }
    }
}
