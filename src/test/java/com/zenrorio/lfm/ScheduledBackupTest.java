/*
 * Robolectric tests of ScheduledBackup. They check that the settings sheet and the schedule agree
 * on the cadence key, how Cadence.parse maps text, and each cadence's interval in hours. They also
 * check that applySchedule in limited mode leaves no unfinished work under WORK_NAME.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {

    /** The settings sheet stores the cadence under the key the schedule repair reads back. */
    @Test
    public void settingsSheetKeyIsTheKeyReconcileReads() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both lookups must resolve to the same string, otherwise the schedule would read a key
        // the sheet never writes.
        assertEquals(StringResolver.get(ctx, R.string.FicusGainedIso),
                StringResolver.getString(R.string.pref_backup_cadence));
    }

    @Test
    public void cadenceParseAndIntervals() {
        assertEquals(ScheduledBackup.Cadence.OFF, ScheduledBackup.Cadence.parse("off"));
        assertEquals(ScheduledBackup.Cadence.WEEKLY, ScheduledBackup.Cadence.parse("weekly"));
        // Unknown and missing values keep backups on.
        assertEquals(ScheduledBackup.Cadence.DAILY, ScheduledBackup.Cadence.parse(null));
        // An unknown value such as "hourly" falls back to DAILY, the same as null.
        assertEquals(ScheduledBackup.Cadence.DAILY, ScheduledBackup.Cadence.parse("hourly"));
        assertEquals(24, ScheduledBackup.Cadence.DAILY.hours);
        assertEquals(24 * 7, ScheduledBackup.Cadence.WEEKLY.hours);
        // Monthly is 720 hours, that is 30 days of 24 hours.
        assertEquals(720, ScheduledBackup.Cadence.MONTHLY.hours);
    }

    /** Runs start behind the licence check: in limited mode a chosen cadence leaves no live work. */
    @Test
    public void limitedModeLeavesNoScheduledWork() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // When not in limited mode the test is skipped rather than failed.
        assumeTrue(LimitedModeGate.isLimited());
        ScheduledBackup.applySchedule(ctx, ScheduledBackup.Cadence.DAILY);
        // get() blocks until WorkManager returns the work entries for the unique name.
        List<WorkInfo> infos = WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork(ScheduledBackup.WORK_NAME).get();
        // An empty list also passes; any entry that is present must be in a finished state.
        for (WorkInfo wi : infos) assertTrue(wi.getState().isFinished());
    }
}
