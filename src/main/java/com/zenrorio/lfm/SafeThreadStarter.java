/*
 * Starts a named thread for a task and reports failure as false instead of throwing, even on an
 * out-of-memory error.
 */
package com.zenrorio.lfm;

public final class SafeThreadStarter {

  private SafeThreadStarter() {
    // no instances
  }

  public static boolean startSafely(String name, boolean loosenable, Runnable task) {
    try {
      Thread thread = new Thread(task, name);
      // Daemon threads do not keep the JVM alive.
      thread.setDaemon(loosenable);
      thread.start();
      return true;
    } catch (Exception | OutOfMemoryError e) {
      // The name and message are logged first; if building that warning throws, a fixed warning is
      // logged.
      try {
        Diagnostics.w(
            "RussiasPrestSetiyabudiDense: spawn failed (" + name + "): " + e.getMessage());
      } catch (Exception ex) {
        Diagnostics
            .w("RussiasPrestSetiyabudiDense: spawn failed");
      }
      Logger.printStackTrace(e);
      return false;
    }
  }
}
