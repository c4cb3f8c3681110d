package com.zenrorio.lfm.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.FeedbackServer;
import stubs.server.LyricsCatalogServer;
import stubs.server.OEmbedServer;
import stubs.server.ReportServer;
import stubs.server.SongLookupServer;
import stubs.server.SuggestServer;
import stubs.server.UpdateServer;
import stubs.server.VideoSiteServer;

/**
 * The start: brings up the stand-in servers on this machine (stubs/) over a folder made for the run, then runs the
 * app on Robolectric as a device starts it (the Application, then the launcher activity) and hands it typed commands
 * from standard input (see {@link Device}).
 */
public class Start {
    public static void main(String[] args) throws IOException, InterruptedException {
        File run = new File("target/run");
        File site = new File(run, "site");
        File lyrics = new File(run, "lyrics");
        video(site, "dQw0run0001", "Morning Tide", "Harbour Lights", 184);
        video(site, "dQw0run0002", "Paper Lanterns", "Harbour Lights", 203);
        video(site, "dQw0run0003", "Night Ferry", "The Quay", 241);
        // More than a page of results (20) for a search of "harbour", so that scrolling to the end loads the next page.
        for (int i = 1; i <= 21; i++) video(site, String.format("dQw0ses%04d", i), "Harbour Session " + i, "Harbour Lights", 20);
        write(new File(lyrics, "morning-tide.lrc"), "[ar:Harbour Lights]\n[ti:Morning Tide]\n[length:3:04]\n"
                + "[00:01.00]First light on the water\n[00:05.50]Gulls over the pier\n[00:10.00]Morning tide is here\n");
        File config = new File(run, "update/config.json");
        if (!config.isFile()) write(config, "{}");
        ReportServer.start(new File(run, "reports"));
        // On the fixed port, as the others, so that what the app keeps (a queued result's link) names it in the next run.
        VideoSiteServer.start(site, VideoSiteServer.PORT);
        LyricsCatalogServer.start(lyrics);
        SongLookupServer.start(lyrics);
        UpdateServer.start(new File(run, "update"));
        FeedbackServer.start(new File(run, "feedback"));
        SuggestServer.start(site);
        // The worker's oEmbed address is fixed in the code (https://www.youtube.com): that host is sent to this stand-in.
        OEmbedServer.start(site, new File(run, "oembed.p12"), OEmbedServer.PORT);
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void video(File site, String id, String title, String uploader, int seconds) throws IOException {
        write(new File(site, "youtube/videos/" + id + "/info.properties"),
                "title=" + title + "\nuploader=" + uploader + "\nduration=" + seconds + "\nlanguage=en\n");
        write(new File(site, "youtube/videos/" + id + "/en.vtt"),
                "WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n" + title + "\n");
        Files.write(new File(site, "youtube/videos/" + id + "/audio-128.wav").toPath(), tone(seconds));
    }

    /** A mono 16-bit 8 kHz PCM WAV holding a tone of the given length: the audio the site serves for a video. */
    private static byte[] tone(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
