/*
 * Tests how Diagnostics writes log lines to diag.log in the cache directory and how it sends
 * pending crash reports to a local ReportServer. That server stores each report it receives as one
 * file in a temporary directory. The server and directory are shared by every test in the class,
 * so tests compare the file count before and after rather than expecting absolute numbers. Sending
 * happens asynchronously after Diagnostics.init, so tests poll with waitUntil before asserting,
 * and they sleep a little longer where the expected outcome is that nothing is sent.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsReportTest {

    /**
     * Created once in startServer and shared by all tests; each received report adds one file
     * here.
     */
    private static File reports;
    private static ReportServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        reports = Files.createTempDirectory("reports").toFile();
        server = ReportServer.start(reports);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static int reportCount() {
        String[] names = reports.list();
        // list() returns null when the directory can't be read; that counts as no reports.
        return names == null ? 0 : names.length;
    }

    private static String diagLog(Context ctx) throws Exception {
        // Waits up to 5000 ms for buffered log lines to be flushed to the file, so the read below
        // sees them.
        Diagnostics.flushAndWait(5000L);
        return new String(Files.readAllBytes(new File(ctx.getCacheDir(), "diag.log").toPath()), StandardCharsets.UTF_8);
    }

    /** The crash report a crashing session left behind, as reportCritical(t, true) writes it. */
    private static File leavePendingReport(Context ctx, String text, String hash) throws Exception {
        JSONObject json = new JSONObject();
        json.put("text", text);
        json.put("package", ctx.getPackageName());
        json.put("version", "684");
        json.put("hash", hash);
        json.put("pending_diag", true);
        // The same file name and cache location that Diagnostics.init reads a pending report from.
        File f = new File(ctx.getCacheDir(), "pending_crash_report.json");
        Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, and returns quietly on timeout, so a
        // timeout shows up as a failing assertion afterwards rather than in the wait itself.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    /** Log lines are kept in diag.log, and the next start sends the pending crash report with them to report_url. */
    @Test
    public void logKeptAndPendingCrashReportSentOnNextStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Diagnostics.e("diag-marker-kept");
        assertTrue(diagLog(ctx).contains("|E|diag-marker-kept"));

        int before = reportCount();
        File pending = leavePendingReport(ctx, "[AUTO] IllegalStateException: boom", "h-sent");
        Diagnostics.init(ctx);
        // Waits for both signs of a send: a new report file and the deletion of the pending file.
        waitUntil(() -> reportCount() > before && !pending.exists());

        assertEquals(before + 1, reportCount());
        assertFalse(pending.exists());
        String[] names = reports.list();
        // Sorting the names makes the last one the report taken as the newest.
        java.util.Arrays.sort(names);
        Properties report = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(reports, names[names.length - 1])), StandardCharsets.UTF_8)) {
            // The stored report is in properties form: request parameters appear under "param_"
            // keys, and the log text under "diag".
            report.load(r);
        }
        assertEquals("[AUTO] IllegalStateException: boom", report.getProperty("param_text"));
        assertEquals(ctx.getPackageName(), report.getProperty("param_package"));
        // The error logged at the start of this test travels with the crash report.
        assertTrue(report.getProperty("diag").contains("|E|diag-marker-kept"));
    }

    /** Limited mode: an error is logged but no report is sent, and a crash leaves no pending report. */
    @Test
    public void limitedModeSendsNoCrashReport() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(LimitedModeGate.isLimited());
        int before = reportCount();
        Diagnostics.reportCritical("critical-in-limited-mode");
        Diagnostics.reportCritical(new IllegalStateException("crash-in-limited-mode"), true);
        assertTrue(diagLog(ctx).contains("|E|critical-in-limited-mode"));
        // There is no event to wait for here, so a fixed pause gives any asynchronous send time to
        // land before the count is checked.
        Thread.sleep(300);
        assertEquals(before, reportCount());
        // With the crash flag set, limited mode leaves no pending file for the next start.
        assertFalse(new File(ctx.getCacheDir(), "pending_crash_report.json").exists());
    }

    /** One report a day: a pending report found within the cooldown of the last one sent is dropped. */
    @Test
    public void pendingReportWithinCooldownIsDropped() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int before = reportCount();
        File first = leavePendingReport(ctx, "[AUTO] first", "h-first");
        Diagnostics.init(ctx);
        // This send starts the cooldown that the second pending report falls within.
        waitUntil(() -> reportCount() > before && !first.exists());
        assertEquals(before + 1, reportCount());

        File second = leavePendingReport(ctx, "[AUTO] second", "h-second");
        Diagnostics.init(ctx);
        // Only the deletion is awaited, because no new report is expected for the second file.
        waitUntil(() -> !second.exists());
        assertFalse(second.exists());
        // The extra pause lets a late send show up in the count before it is checked.
        Thread.sleep(200);
        assertEquals(before + 1, reportCount());
        assertTrue(diagLog(ctx).contains("Pending crash report suppressed (cooldown)"));
    }

    /** Taps are logged at most 10 a second; the rest of the second's taps are dropped. */
    @Test
    public void tapsRateLimitedToTenPerSecond() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Waiting a full second lets the 15 taps start in a fresh window, unaffected by taps
        // logged earlier.
        Thread.sleep(1000);
        for (int i = 0; i < 15; i++) Diagnostics.tap("ratecheck", "tap" + i);
        String log = diagLog(ctx);
        int kept = 0;
        for (String line : log.split("\n")) if (line.contains("TAP/ratecheck/")) kept++;
        // Taps tap0 to tap9 are kept, and the last five of the 15 (tap10 to tap14) are dropped.
        assertEquals(10, kept);
        assertFalse(log.contains("TAP/ratecheck/tap10"));
    }
}
