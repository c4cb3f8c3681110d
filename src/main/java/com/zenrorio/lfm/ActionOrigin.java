package com.zenrorio.lfm;

/**
 * Tag asal action untuk media button event.
 *
 * <p>Tag hanya diterima kalau token cocok dengan nonce; selain itu
 * hasilnya {@link #NONE}.
 */
enum ActionOrigin {
    NONE(""),
    PLATFORM_BUTTON("platform_button"),
    /**
     * Tap play dari media notification.
     */
    NOTIFICATION_PLAY("notification_play");

    final String value;

    ActionOrigin(String value) {
        this.value = value;
    }

    static ActionOrigin forNotification(boolean hasPlayedOnce, boolean isSessionReleased) {
        // NOTIFICATION_PLAY hanya kalau hasPlayedOnce true DAN isSessionReleased false.
        return hasPlayedOnce && !isSessionReleased ? NOTIFICATION_PLAY : NONE;
    }
    /**
     * Autentikasi action-tag sebagai {@link ActionOrigin}.
     *
     * @return tag yang cocok dengan {@code rawTag}, atau
     *         {@link #NONE} kalau token salah/absen atau tag tidak dikenal.
     */
    static ActionOrigin authenticate(String authToken, String nonce, String rawTag) {
        // A null or empty token is always rejected, so an empty nonce can never authenticate. A
        // null nonce never matches either.
        if (authToken == null || authToken.isEmpty() || !authToken.equals(nonce)) {
            return NONE;
        }
        // A null or unknown tag gives NONE, and NONE itself is never returned as a match for "".
        if (PLATFORM_BUTTON.value.equals(rawTag)) return PLATFORM_BUTTON;
        if (NOTIFICATION_PLAY.value.equals(rawTag)) return NOTIFICATION_PLAY;
        return NONE;
    }
}
