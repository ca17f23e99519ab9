package com.facebook.assistant.sdk.app.client.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a runnable at once when the service is ready. Otherwise holds it, and runs all it holds,
 * in the order given, once the service is ready.
 */
public class SafeServiceExecutor {
  private final List<Runnable> mPending = new ArrayList<>();
  private boolean mIsReady;

  public synchronized boolean isReady() {
    return mIsReady;
  }

  public void setReady(boolean ready) {
    List<Runnable> pending;
    synchronized (this) {
      mIsReady = ready;
      // Held runnables stay held and run at the next setReady(true).
      if (!ready) {
        return;
      }
      // Copied and cleared under the lock, then run outside it, so a runnable that calls back into
      // this executor never changes the list being iterated.
      pending = new ArrayList<>(mPending);
      mPending.clear();
    }
    for (Runnable runnable : pending) {
      runnable.run();
    }
  }

  public void safeExecute(Runnable runnable) {
    synchronized (this) {
      if (!mIsReady) {
        mPending.add(runnable);
        return;
      }
    }
    // Runs on the caller's thread, outside the lock.
    runnable.run();
  }
}
