/*
 * Checks that SafeServiceExecutor holds runnables until setReady(true) and then runs them in
 * submission order. Once ready, a later runnable runs at once, inside safeExecute.
 */
package com.facebook.assistant.sdk.app.client.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SafeServiceExecutorTest {
  @Test
  public void holdsRunnablesUntilReadyThenRunsThemInOrder() {
    SafeServiceExecutor executor = new SafeServiceExecutor();
    List<String> ran = new ArrayList<>();
    executor.safeExecute(() -> ran.add("first"));
    executor.safeExecute(() -> ran.add("second"));
    // Nothing runs while the executor is not ready.
    assertEquals(new ArrayList<String>(), ran);

    executor.setReady(true);
    assertEquals(Arrays.asList("first", "second"), ran);

    executor.safeExecute(() -> ran.add("third"));
    assertEquals(Arrays.asList("first", "second", "third"), ran);
  }
}
