package com.zenrorio.lfm;

import androidx.lifecycle.ViewModel;

/**
 * What the onboarding pages found out or set up, shared by the pages of one OnboardingActivity
 * (OnboardingFragment reads it from the activity's ViewModelProvider); the final page lists it.
 */
public class OnboardingViewModel extends ViewModel {

    public enum RestoreOutcome { SUCCESS }

    public boolean notificationsGranted;
    public boolean audioGranted;
    public boolean videoGranted;
    public RestoreOutcome restoreOutcome;
    public int restoredTrackCount;
    public int restoredPlaylistCount;
    public boolean batteryWhitelisted;
    public boolean autoStartHandled;
}
