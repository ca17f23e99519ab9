/*
 * Stand-in for the Assistant app's service, for tests only. On a headset the Assistant app is the
 * host that holds this service; it is not rebuilt here. This keeps subscribers, apps and commands
 * in memory and answers as the service does. Speech, which it can't hear, comes from the caller
 * through say() and deliver().
 */
package com.oculus.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.facebook.assistant.sdk.app.aidl.IAssistantService;
import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;
import com.facebook.assistant.sdk.app.client.core.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class StandInAssistantService extends IAssistantService.Stub {
  private static final String ACTION = "com.facebook.assistant.sdk.app.REGISTER_VOICE_ACTIONS";
  private static final String SUBSCRIBER_KEY = "subscriberKey";
  private final Map<String, RemoteCallbackList<IAssistantSubscriber>> mSubscribers =
      new HashMap<>();
  // Activation payloads by appId, with "active" added.
  private final Map<String, Bundle> mApps = new HashMap<>();
  // Register payloads by actionId, with the subscriber key that posted them.
  private final Map<String, Bundle> mCommands = new LinkedHashMap<>();

  private interface SubscriberCall {
    void call(IAssistantSubscriber subscriber, @Nullable String responseHandlerClsName)
        throws RemoteException;
  }

  /** Makes bindService for ACTION and each Assistant's package reach this service. */
  public void install(Context context) {
    for (DeviceType deviceType : DeviceType.values()) {
      shadowOf((Application) context.getApplicationContext())
          .setComponentNameAndServiceForBindServiceForIntent(
              new Intent(ACTION).setPackage(deviceType.getAssistantPackage()),
              new ComponentName(deviceType.getAssistantPackage(), getClass().getName()),
              this);
    }
  }

  @Nullable
  public Bundle getApp(String appId) {
    return mApps.get(appId);
  }

  @Override
  public boolean subscribe(
      String subscriberKey, IAssistantSubscriber subscriber, String responseHandlerClsName) {
    return mSubscribers
        .computeIfAbsent(subscriberKey, key -> new RemoteCallbackList<>())
        .register(subscriber, responseHandlerClsName);
  }

  @Override
  public boolean unsubscribe(String subscriberKey, IAssistantSubscriber subscriber) {
    RemoteCallbackList<IAssistantSubscriber> subscribers = mSubscribers.get(subscriberKey);
    return subscribers != null && subscribers.unregister(subscriber);
  }

  @Override
  public void post(String subscriberKey, String messageType, Bundle payload)
      throws RemoteException {
    Bundle entry = new Bundle(payload);
    switch (messageType) {
      case "VoiceSdkActivateAssistantApplication":
        entry.putBoolean("active", true);
        mApps.put(payload.getString("appId"), entry);
        toSubscribers(
            subscriberKey, (subscriber, cls) -> subscriber.onActivated(subscriberKey, cls));
        break;
      case "VoiceSdkDeActivateAssistantApplication":
        mApps.computeIfAbsent(payload.getString("appId"), appId -> entry)
            .putBoolean("active", false);
        toSubscribers(
            subscriberKey, (subscriber, cls) -> subscriber.onDeactivated(subscriberKey, cls));
        break;
      case "VoiceSdkRegisterVoiceCommand":
        entry.putString(SUBSCRIBER_KEY, subscriberKey);
        mCommands.put(payload.getString("actionId"), entry);
        break;
      case "VoiceSdkUnregisterVoiceCommand":
        String actionId = payload.getString("actionId");
        if (mCommands.remove(actionId) == null) {
          error(subscriberKey, "No voice command registered with actionId " + actionId);
        }
        break;
      default:
        error(subscriberKey, "Unknown message type " + messageType);
    }
  }

  /** Speech: calls back each registered command with a debug phrase equal to it, case ignored. */
  public void say(String phrase) throws RemoteException {
    for (Bundle command : new ArrayList<>(mCommands.values())) {
      ArrayList<String> debugPhrases = command.getStringArrayList("debugPhrase");
      if (debugPhrases == null) {
        continue;
      }
      for (String debugPhrase : debugPhrases) {
        if (debugPhrase.equalsIgnoreCase(phrase)) {
          recognized(command, phrase, debugPhrase);
          break;
        }
      }
    }
  }

  /** A command that the Assistant recognized in the phrase, as for a non-debug command. */
  public void deliver(String actionId, String phrase) throws RemoteException {
    Bundle command = mCommands.get(actionId);
    if (command != null) {
      recognized(command, phrase, phrase);
    }
  }

  private void recognized(Bundle command, String phrase, String patternMatched)
      throws RemoteException {
    Bundle payload = new Bundle();
    payload.putString("appId", command.getString("appId"));
    payload.putString("actionId", command.getString("actionId"));
    payload.putByteArray("commandOutput", command.getByteArray("commandInput"));
    payload.putBundle("slots", new Bundle());
    payload.putString("matchedPhrase", phrase);
    payload.putString("interactionId", UUID.randomUUID().toString());
    payload.putString("prototypePatternMatched", patternMatched);
    String subscriberKey = command.getString(SUBSCRIBER_KEY);
    toSubscribers(subscriberKey, (subscriber, cls) -> subscriber.onMessage(subscriberKey, payload));
  }

  private void error(String subscriberKey, String details) throws RemoteException {
    Bundle payload = new Bundle();
    payload.putString("errorDetails", details);
    toSubscribers(subscriberKey, (subscriber, cls) -> subscriber.onError(subscriberKey, payload));
  }

  private void toSubscribers(String subscriberKey, SubscriberCall subscriberCall)
      throws RemoteException {
    RemoteCallbackList<IAssistantSubscriber> subscribers = mSubscribers.get(subscriberKey);
    if (subscribers == null) {
      return;
    }
    int count = subscribers.beginBroadcast();
    try {
      for (int i = 0; i < count; i++) {
        subscriberCall.call(
            subscribers.getBroadcastItem(i), (String) subscribers.getBroadcastCookie(i));
      }
    } finally {
      subscribers.finishBroadcast();
    }
  }
}
