/*
 * Robolectric tests of VoiceCommandSDK against an in-memory Assistant service, mAssistant, which
 * setUp installs so that binds to each device type's Assistant package reach it. Each test drives
 * the SDK, then idles the main looper so the queued connection callback and the work waiting on it
 * run. It then checks what the service holds, the session events and the recorded command
 * callbacks. Speech is simulated: mAssistant.say matches debug phrases, and deliver hands over a
 * command by its actionId.
 */
package com.facebook.assistant.sdk.app.client.voicecommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.oculus.assistant.StandInAssistantService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandSDKTest {
  /**
   * Opaque command input; the tests only check that it comes back unchanged as commandInput.
   */
  private static final byte[] COMMAND = {1, 2, 3};
  private final Application mContext = RuntimeEnvironment.getApplication();
  private final StandInAssistantService mAssistant = new StandInAssistantService();
  /**
   * Session callback events in order, with errors recorded as "error " plus the message.
   */
  private final List<String> mSessionEvents = new ArrayList<>();
  private final SessionStateCallback mSessionStateCallback =
      new SessionStateCallback() {
        @Override
        public void onError(String error) {
          mSessionEvents.add("error " + error);
        }

        @Override
        public void onActivated() {
          mSessionEvents.add("activated");
        }

        @Override
        public void onDeactivated() {
          mSessionEvents.add("deactivated");
        }
      };

  /** Keeps the arguments of each onCallback. */
  private static class RecordingCallback extends VoiceCommandCallback {
    /**
     * One entry per call, holding the six arguments in order, e.g. index 0 is actionId, 3 is
     * matchedPhrase and 5 is phraseWithTypeMatched.
     */
    private final List<Object[]> mCalls = new ArrayList<>();

    @Override
    public void onCallback(
        String actionId,
        @Nullable byte[] commandInput,
        Bundle slotBundle,
        @Nullable String matchedPhrase,
        @Nullable String interactionId,
        @Nullable String phraseWithTypeMatched) {
      mCalls.add(
          new Object[] {
            actionId, commandInput, slotBundle, matchedPhrase, interactionId, phraseWithTypeMatched
          });
    }
  }

  @Before
  public void setUp() {
    // Registers mAssistant with Robolectric so binds with its action and package are handed this
    // object.
    mAssistant.install(mContext);
  }

  private static void idle() {
    // Runs everything posted to the main looper, including onServiceConnected, which Robolectric
    // delivers there rather than inside bindService.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns an SDK for appId whose bind has completed and whose activation has reached the
   * service.
   */
  private VoiceCommandSDK activated(String appId) {
    VoiceCommandSDK sdk = new VoiceCommandSDK(mContext);
    sdk.activate(mContext, appId, true, DeviceType.OCULUS, mSessionStateCallback);
    idle();
    return sdk;
  }

  @Test
  public void activateBindsThenActivatesTheAppOnceConnected() {
    VoiceCommandSDK sdk = new VoiceCommandSDK(mContext);
    sdk.activate(mContext, "app", true, DeviceType.OCULUS, mSessionStateCallback);
    // Nothing reaches the service until the looper delivers the connection.
    assertNull(mAssistant.getApp("app"));
    idle();

    Bundle app = mAssistant.getApp("app");
    assertEquals(mContext.getPackageName(), app.getString("appName"));
    assertTrue(app.getBoolean("inDevelopment"));
    assertTrue(app.getBoolean("active"));
    assertEquals(Arrays.asList("activated"), mSessionEvents);

    // An SDK built and activated without a context leaves no app in the service.
    new VoiceCommandSDK().activate("noContext", false, DeviceType.OCULUS);
    idle();
    assertNull(mAssistant.getApp("noContext"));

    // A bind that fails is tried again on the next call.
    boolean[] bindFails = {true};
    Context context =
        new ContextWrapper(mContext) {
          @Override
          public boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // Reports a failed bind, without binding, while bindFails[0] is true.
            return !bindFails[0] && super.bindService(service, conn, flags);
          }
        };
    VoiceCommandSDK retried = new VoiceCommandSDK(context);
    retried.activate(context, "retried", false, DeviceType.OCULUS, mSessionStateCallback);
    idle();
    // The failed bind leaves the app unregistered; the next activate binds again and activates it.
    assertNull(mAssistant.getApp("retried"));
    bindFails[0] = false;
    retried.activate(context, "retried", false, DeviceType.OCULUS, mSessionStateCallback);
    idle();
    assertTrue(mAssistant.getApp("retried").getBoolean("active"));
  }

  @Test
  public void registeredCommandIsCalledBackWhenDelivered() throws Exception {
    RecordingCallback callback = new RecordingCallback();
    VoiceCommandSDK sdk = new VoiceCommandSDK(mContext);
    // The test expects a registration made before activate to have no effect once the SDK is
    // activated.
    sdk.registerVoiceCommand("early", COMMAND, callback);
    sdk.activate(mContext, "app", false, DeviceType.OCULUS, mSessionStateCallback);
    idle();
    mAssistant.deliver("early", "too early");
    assertTrue(callback.mCalls.isEmpty());

    sdk.registerVoiceCommand("open", COMMAND, callback);
    mAssistant.deliver("open", "open the menu");

    // deliver passes the phrase as both matchedPhrase and the matched pattern, so call[3] and
    // call[5] are equal. The slots and interactionId only need to be present.
    assertEquals(1, callback.mCalls.size());
    Object[] call = callback.mCalls.get(0);
    assertEquals("open", call[0]);
    assertArrayEquals(COMMAND, (byte[]) call[1]);
    assertNotNull(call[2]);
    assertEquals("open the menu", call[3]);
    assertNotNull(call[4]);
    assertEquals("open the menu", call[5]);
  }

  @Test
  public void debugCommandIsCalledBackForEachOfItsPhrases() throws Exception {
    RecordingCallback callback = new RecordingCallback();
    VoiceCommandSDK sdk = activated("app");
    sdk.registerDebugVoiceCommand(
        "jump", new ArrayList<>(Arrays.asList("jump", "Hop Up")), COMMAND, callback);

    // No debug phrase equals this one, so nothing is called back.
    mAssistant.say("fly away");
    assertTrue(callback.mCalls.isEmpty());
    // Matching ignores case: the callback gets the spoken "hop up" as matchedPhrase and the
    // registered "Hop Up" as the matched pattern.
    mAssistant.say("hop up");

    assertEquals(1, callback.mCalls.size());
    Object[] call = callback.mCalls.get(0);
    assertEquals("jump", call[0]);
    assertEquals("hop up", call[3]);
    assertEquals("Hop Up", call[5]);
  }

  @Test
  public void unregisteredCommandIsNoLongerCalledAndUnknownOneIsAnError() throws Exception {
    RecordingCallback callback = new RecordingCallback();
    VoiceCommandSDK sdk = activated("app");
    sdk.registerDebugVoiceCommand(
        "jump", new ArrayList<>(Arrays.asList("jump")), COMMAND, callback);

    sdk.unregisterVoiceCommand("jump");
    mAssistant.say("jump");
    assertTrue(callback.mCalls.isEmpty());

    // The service rejects an actionId that was never registered. The error reaches onError with a
    // VoiceSdkAssistantCommandCallback prefix and the id.
    sdk.unregisterVoiceCommand("unknown");
    String error = mSessionEvents.get(mSessionEvents.size() - 1);
    assertTrue(error, error.startsWith("error VoiceSdkAssistantCommandCallback"));
    assertTrue(error, error.contains("unknown"));
  }

  @Test
  public void deactivateMakesTheAppInactive() {
    VoiceCommandSDK sdk = activated("app");
    // There is no idle here: the connection is already up, so deactivation takes effect at once.
    sdk.deactivate();

    assertEquals(Arrays.asList("activated", "deactivated"), mSessionEvents);
    assertFalse(mAssistant.getApp("app").getBoolean("active"));
  }

  @Test
  public void shutdownUnbindsAndALaterActivateBindsAgain() {
    ShadowApplication application = shadowOf(mContext);
    VoiceCommandSDK sdk = activated("app");
    // shutdown unbinds, and Robolectric records the connection as unbound.
    sdk.shutdown();
    idle();
    assertEquals(1, application.getUnboundServiceConnections().size());
    assertTrue(application.getBoundServiceConnections().isEmpty());

    // A later activate binds again, so a second "activated" event follows the "deactivated" one.
    sdk.activate(mContext, "app", false, DeviceType.OCULUS, mSessionStateCallback);
    idle();
    assertEquals(1, application.getBoundServiceConnections().size());
    assertEquals(Arrays.asList("activated", "deactivated", "activated"), mSessionEvents);
    assertTrue(mAssistant.getApp("app").getBoolean("active"));
  }

  @Test
  public void commandReachesOnlyTheInstanceOfItsApp() throws Exception {
    RecordingCallback firstCallback = new RecordingCallback();
    RecordingCallback secondCallback = new RecordingCallback();
    // Both instances register "open", and the service keys commands by actionId alone, so the
    // second registration replaces the first. Only the second callback fires, with its own bytes.
    activated("first").registerVoiceCommand("open", COMMAND, firstCallback);
    activated("second").registerVoiceCommand("open", new byte[] {9}, secondCallback);

    mAssistant.deliver("open", "open");

    assertTrue(firstCallback.mCalls.isEmpty());
    assertEquals(1, secondCallback.mCalls.size());
    assertArrayEquals(new byte[] {9}, (byte[]) secondCallback.mCalls.get(0)[1]);
  }
}
