package com.zenrorio.lfm;

/**
 * This is the logger class for the app
 */
class Logger {
    static final boolean isInDevelopmentMode = false;

    static void printStackTrace(String name, String type, Throwable t) {
    }

    /**
     * Both overloads have empty bodies, so passed throwables are dropped.
     */
    static void printStackTrace(Throwable t) {
    }
}
