package com.lanviza.crash;

/**
 * Captures uncaught exceptions
 */
public class CrashHandler {

  private static CrashListener listener;

  //
  // After handling an uncaught exception we pass it on to the handler that was the default
  // before ours, so the app still crashes as it would otherwise. If our handling itself
  // crashes, the exception goes to the handler saved by an earlier install instead.
  //
  private static Thread.UncaughtExceptionHandler previousHandler;
  private static Thread.UncaughtExceptionHandler olderHandler;

  private final static Thread.UncaughtExceptionHandler forwarder = new Thread.UncaughtExceptionHandler() {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      handleUncaught(thread, ex);
    }
  };

  /**
   * Installs uncaught exception handler
   */
  public static void install(CrashListener crashListener) {

    listener = crashListener;

    // If ours is already the default, reinstalling only replaces the listener, so the saved
    // handlers never get overwritten with our own forwarder.
    if (Thread.getDefaultUncaughtExceptionHandler() != forwarder) {
      olderHandler = previousHandler;
      previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(forwarder);
    }
  }

  private static boolean handlingCrash = false;

  public static boolean isHandlingCrash() {
    return handlingCrash;
  }

  private static void handleUncaught(Thread thread, Throwable ex) {
    Thread.UncaughtExceptionHandler muxHandler;
    if (handlingCrash) {
      // We're already handling a crash, so our crash handling must have crashed
      // Now pass this exception on to the older handler, or to the previous one when install
      // ran only once and there is no older handler
      muxHandler = olderHandler != null ? olderHandler : previousHandler;
    } else {
      // This is set before the listener runs, so an uncaught exception its work causes goes to
      // olderHandler instead of re-entering the listener. One thrown by the listener itself is
      // caught, and the original crash is still passed on. The flag is never reset, so every
      // later uncaught exception also goes to olderHandler.
      handlingCrash = true;
      if (listener != null) {
        try {
          listener.onCrash(thread, ex);
        } catch (Throwable listenerFailure) {
          // our handling crashed; the crash itself still goes to previousHandler below
        }
      }
      muxHandler = previousHandler;
    }

    muxHandler.uncaughtException(thread, ex);
  }

}
