/*
 * A Media3 player notification that uses the app's own drawables for the small icon and each
 * transport button, and limits the compact view to play or pause plus stop. The caller's name,
 * notification id, description adapter, notification listener and custom-action receiver are
 * passed unchanged to PlayerNotificationManager.
 */
package com.zenrorio.lfm;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerNotificationManager;

import java.util.List;

public class MediaNotificationManager extends PlayerNotificationManager {
    MediaNotificationManager(Context context, String name, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter, NotificationListener notificationListener, CustomActionReceiver customActionReceiver) {
        super(context, name, notificationId, mediaDescriptionAdapter, notificationListener, customActionReceiver,
                R.drawable.exo_notification_small_icon,
                R.drawable.exo_notification_play,
                R.drawable.exo_notification_pause,
                R.drawable.exo_notification_stop,
                R.drawable.exo_notification_rewind,
                R.drawable.exo_notification_fastforward,
                R.drawable.exo_notification_previous,
                R.drawable.exo_notification_next, null);
    }

    @Override
    protected int[] getActionIndicesForCompactView(List<String> actionNames, Player player) {
        // The compact view holds at most two actions: pause or play first, then stop. The stop
        // action is matched by its library constant.
        int pauseIndex = actionNames.indexOf(ACTION_PAUSE);
        int playIndex = actionNames.indexOf(ACTION_PLAY);
        int stopIndex = actionNames.indexOf(ACTION_STOP);
        if (stopIndex != -1) {
            // Pause wins over play when both are listed.
            if (pauseIndex != -1) {
                return new int[]{pauseIndex, stopIndex};
            } else {
                // Example: actions [previous, play, next, stop] give play index 1 and stop index
                // 3, so the result is {1, 3}.
                return playIndex != -1 ? new int[]{playIndex, stopIndex} : new int[]{stopIndex};
            }
        } else {
            if (pauseIndex != -1) {
                return new int[]{pauseIndex};
            } else {
                // With none of pause, play or stop listed, the compact view shows no buttons.
                return playIndex != -1 ? new int[]{playIndex} : new int[]{};
            }
        }
    }
}
