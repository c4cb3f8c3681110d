package com.zenrorio.lfm.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs the app on Robolectric as a device starts it (the Application, then the launcher activity) and
 * hands it typed commands from standard input (see {@link Device}).
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
