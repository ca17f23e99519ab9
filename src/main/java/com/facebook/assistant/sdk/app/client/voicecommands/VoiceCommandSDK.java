package com.facebook.assistant.sdk.app.client.voicecommands;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;
import com.facebook.assistant.sdk.app.client.core.AssistantSDKConnection;
import com.facebook.assistant.sdk.app.client.core.AssistantSDKConnectionHelper;
import com.facebook.assistant.sdk.app.client.core.AssistantSubscription;
import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.facebook.assistant.sdk.app.client.core.SafeServiceExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Implementation of the Voice Commands SDK. Maintains a connection to the Assistant services and
 * handles binding and un-binding to the service. Events sent to the service are wrapped in
 * SafeServiceExecutor so they run once the connection is ready. Multiple instances can be
 * instantiated, but they each maintain their own connection to the Assistant services.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VoiceCommandSDK implements VoiceCommandInterface {
  private static final String TAG = VoiceCommandSDK.class.getSimpleName();
  private final SafeServiceExecutor mSafeServiceExecutor = new SafeServiceExecutor();
  /**
   * Set while a bind is pending. It is cleared on connect, on disconnect and on a failed bind, so
   * the next call can bind again.
   */
  private final AtomicBoolean mIsConnecting = new AtomicBoolean();
  /**
   * Set by activate before any connection exists, so registrations made right after activate pass
   * their check. It is cleared by deactivate and by disconnect.
   */
  private final AtomicBoolean mIsActive = new AtomicBoolean();
  /**
   * Holds the result of the last bindService. shutdown skips unbinding when it is false.
   */
  private final AtomicBoolean mIsBound = new AtomicBoolean();
  /**
   * Every post to the service is skipped unless this is true.
   */
  private final AtomicBoolean mIsSubscribed = new AtomicBoolean();
  // Object lock used to manage thread safety
  private final Object mSubscriptionLock = new Object();
  // Callbacks by action ID to handle responses from the Assistant
  private final Map<String, VoiceCommandCallback> mSubscriptions =
      Collections.synchronizedMap(new HashMap<String, VoiceCommandCallback>());
  private String mAppId;
  private Context mContext;
  private boolean mInDevelopment;
  private DeviceType mDeviceType;
  @Nullable private SessionStateCallback mSessionStateCallback;

  private final AssistantSDKConnection mAssistantConnection =
      new AssistantSDKConnection() {
        @Override
        protected void onAssistantConnected() {
          mIsConnecting.set(false);
          Log.d(
              TAG, "OnAssistantConnected IsConnecting to service: " + mIsConnecting.get());
          mSafeServiceExecutor.setReady(true);
          Log.d(
              TAG,
              "OnAssistantConnected SafeServiceExecutor ready: " + mSafeServiceExecutor.isReady());
        }

        @Override
        protected void onAssistantDisconnected() {
          // A disconnect resets every flag except mIsBound and keeps the callback map. Activate
          // must be called again before registering, and the next call rebinds.
          mSafeServiceExecutor.setReady(false);
          Log.d(
              TAG,
              "onAssistantDisconnected SafeServiceExecutor ready: " + mSafeServiceExecutor.isReady());
          mIsConnecting.set(false);
          mIsActive.set(false);
          mIsSubscribed.set(false);
          Log.d(
              TAG, "onAssistantDisconnected IsConnecting to service: " + mIsConnecting.get());
        }
      };

  // Callback to handle activation confirmation and command responses from the service.
  private final AssistantSubscription mCallbackSubscription =
      new AssistantSubscription(
          "VoiceSdkAssistantCommandCallback",
          new IAssistantSubscriber.Stub() {
            @Override
            public void onMessage(String subscriberKey, Bundle payload) throws RemoteException {
              // Null payloads are dropped silently.
              if (payload != null) {
                Log.d(TAG, "Callback: " + mAppId);
                String appId = payload.getString("appId");
                // A payload without an appId is dropped too, since equals(null) is false.
                if (!mAppId.equals(appId)) {
                  Log.d(TAG, "Ignoring, different appId: " + appId);
                  return;
                }
                synchronized (mSubscriptionLock) {
                  String actionId = payload.getString("actionId");
                  // actionId cannot be empty
                  if (actionId != null && actionId.isEmpty()) {
                    Log.e(TAG, "Empty actionId");
                    return;
                  }
                  if (mSubscriptions.containsKey(actionId)) {
                    byte[] commandOutput =
                        payload.getByteArray("commandOutput");
                    Bundle slotBundle = payload.getBundle("slots");
                    String matchedPhrase = payload.getString("matchedPhrase");
                    String interactionId =
                            payload.getString("interactionId");
                    String phraseWithTypeMatched =
                            payload.getString("prototypePatternMatched");
                    // The app callback runs while mSubscriptionLock is held, so registration and
                    // shutdown on other threads wait until it returns.
                    Objects.requireNonNull(mSubscriptions
                        .get(actionId))
                        .onCallback(
                            actionId,
                            commandOutput,
                            slotBundle,
                            matchedPhrase,
                            interactionId,
                            phraseWithTypeMatched
                        );
                  } else {
                    Log.e(TAG, "Not listening for: " + actionId);
                  }
                }
              }
            }

            @Override
            public void onError(String subscriberKey, Bundle payload) throws RemoteException {
              // The subscriber key comes first, so the error text is never empty even without
              // errorDetails.
              String errorMessage = subscriberKey;
              if (payload != null && payload.containsKey("errorDetails")) {
                errorMessage += payload.getString("errorDetails");
              }
              Log.e(TAG, "Error from server: " + errorMessage);
              if (mSessionStateCallback != null) {
                mSessionStateCallback.onError(errorMessage);
              }
            }

            @Override
            public void onActivated(String subscriberKey, String responseHandlerClsName)
                throws RemoteException {
              Log.d(TAG, "Activated " + subscriberKey);
              if (mSessionStateCallback != null) {
                mSessionStateCallback.onActivated();
              }
            }

            @Override
            public void onDeactivated(String subscriberKey, String responseHandlerClsName)
                throws RemoteException {
              Log.d(TAG, "Deactivated " + subscriberKey);
              if (mSessionStateCallback != null) {
                mSessionStateCallback.onDeactivated();
              }
            }
          },
          null);

  public VoiceCommandSDK() {}

  public VoiceCommandSDK(Context context) {
    mContext = context;
  }

  /**
   * Sets up the connection to the Assistant if one hasn't been setup and runs the runnable.
   *
   * @param runnable A runnable to execute upon a successful connection.
   */
  private void executeOrConnect(Runnable runnable) {
    // When connected, the runnable runs at once on the caller's thread. Otherwise it is handed to
    // the executor.
    if (mSafeServiceExecutor.isReady()) {
      runnable.run();
    } else {
      // Binds the service if it isn't already bound.
      if (!mIsConnecting.getAndSet(true)) {
        Log.d(TAG, "Connecting: " + mAppId);
        boolean result =
            AssistantSDKConnectionHelper.bindService(
                mContext, mAssistantConnection,
                mDeviceType,
                "com.facebook.assistant.sdk.app.REGISTER_VOICE_ACTIONS"
            );
        mIsBound.set(result);
        // After a failed bind the flag is cleared so the next call retries. The runnable below is
        // still queued.
        if (!result) {
          mIsConnecting.set(false);
        }
      }
      mSafeServiceExecutor.safeExecute(runnable);
    }
  }

  /**
   * Should call at the start of an app, including a registered appId. See the activate below for
   * more information.
   */
  @Override
  public void activate(
      String appId, boolean inDevelopment, DeviceType deviceType) {
    if (mContext == null) {
      Log.e(TAG, "Activate: Context is null");
      return;
    }

    activate(mContext, appId, inDevelopment, deviceType, null);
  }

  /**
   * Should call at the start of an app, including a registered appId. Calls executeOrConnect to set
   * up the app in the background
   */
  @Override
  public void activate(
      Context context,
      String appId,
      boolean inDevelopment,
      DeviceType deviceType,
      @Nullable final SessionStateCallback sessionStateCallback) {
    // These fields are assigned before the null check, so a failed activate still overwrites the
    // previous app ID and callback.
    mAppId = appId;
    mContext = context;
    mInDevelopment = inDevelopment;
    mDeviceType = deviceType;
    mSessionStateCallback = sessionStateCallback;
    if (mContext == null) {
      Log.e(TAG, "Activate: Context is null");
      return;
    }
    Log.d(TAG, "Activate Application: " + mAppId);
    // This is set before connecting, so register calls made right after activate are accepted and
    // queued.
    mIsActive.set(true);
    executeOrConnect(
        () -> {
          // Subscribing comes first because every later post, including this activation, is
          // skipped unless it succeeded.
          subscribeToAssistantService();
          if (!mIsSubscribed.get()) {
            Log.e(TAG, "Not subscribed to service, ignoring activate.");
            return;
          }
          Bundle payload = new Bundle();
          payload.putString("appName", mContext.getPackageName());
          payload.putString("appId", mAppId);
          payload.putBoolean("inDevelopment", mInDevelopment);
          mAssistantConnection.post(
              mCallbackSubscription.getSubscriberKey(),
              "VoiceSdkActivateAssistantApplication",
              payload
          );
        }
    );
  }

  /** Should call when an app is hidden or closed. */
  @Override
  public void deactivate() {
    Log.d(TAG, "Deactivate Application: " + mAppId);
    // There is nothing to undo when neither connecting nor active. A pending connection is still
    // deactivated once it is ready.
    if (!mIsConnecting.get() && !mIsActive.get()) {
      Log.e(TAG, "Assistant not connected, ignoring deactivate.");
      return;
    }
    executeOrConnect(
        () -> {
          if (!mIsSubscribed.get()) {
            Log.e(TAG, "Not subscribed to service, ignoring deactivate.");
            return;
          }
          mIsActive.set(false);
          Bundle payload = new Bundle();
          payload.putString("appName", mContext.getPackageName());
          payload.putString("appId", mAppId);
          mAssistantConnection.post(
              mCallbackSubscription.getSubscriberKey(),
              "VoiceSdkDeActivateAssistantApplication",
              payload
          );
          // This comes after the deactivate post, because posts are skipped once the SDK is no
          // longer subscribed.
          unsubscribeFromAssistantService();
        }
    );
  }

  /**
   * Registers a non-debug voice command with a unique action ID.
   *
   * @param actionId      Single action ID used to execute commands corresponding to the voice command.
   * @param commandInput  The unique serialized command protobuf of the voice command.
   * @param nonDebugCallback Callback to execute upon Assistant's response from the server
   *                         after triggering this voice command.
   */
  @Override
  public void registerVoiceCommand(
          final String actionId,
          final byte[] commandInput,
          final VoiceCommandCallback nonDebugCallback) {
    Log.d(TAG, "Register Voice Command with appID: " + mAppId + " and actionId: " + actionId);
    registerVoiceCommandInternal(actionId, null, commandInput, nonDebugCallback);
  }

  /**
   * Registers a debug voice command with a unique action ID and debug phrases.
   *
   * @param actionId      Single action ID used to execute commands corresponding to the voice command.
   * @param debugPhrases  Debug phrase to trigger this debug command.
   * @param commandInput  The unique serialized command protobuf of the voice command.
   * @param debugCallback Callback to execute upon Assistant's response from the server
   *                      after triggering this voice command.
   */
  @Override
  public void registerDebugVoiceCommand(
          final String actionId,
          final ArrayList<String> debugPhrases,
          final byte[] commandInput,
          final VoiceCommandCallback debugCallback) {
    Log.d(TAG,
            "Register Debug Voice Command: " + mAppId + "::" + actionId
                    + " [" + debugPhrases.toString() + "]");
    registerVoiceCommandInternal(actionId, debugPhrases, commandInput, debugCallback);
  }

  /**
   * Unregisters a voice command associated with an action ID and appID.
   *
   * @param actionId Action ID used to execute commands corresponding to the voice command.
   */
  @Override
  public void unregisterVoiceCommand(final String actionId) {
    Log.d(TAG, "Unregister Voice Command: " + mAppId);
    // Unlike register, unregister never starts a connection. It is dropped unless the SDK is
    // already connected and subscribed.
    if (!mAssistantConnection.isConnectedToAssistant()) {
      Log.e(TAG, "Assistant not connected, ignoring unregister.");
      return;
    }
    if (!mIsSubscribed.get()) {
      Log.e(TAG, "Not subscribed to service, ignoring unregister.");
      return;
    }
    Bundle payload = new Bundle();
    payload.putString("appName", mContext.getPackageName());
    payload.putString("actionId", actionId);
    mAssistantConnection.post(
        mCallbackSubscription.getSubscriberKey(),
            "VoiceSdkUnregisterVoiceCommand",
        payload
    );
  }

  // Internal call to register a voice command or debug voice command.
  // Stores callback to map for response from the Assistant
  private void registerVoiceCommandInternal(
          final String actionId,
          @Nullable final ArrayList<String> debugPhrases,
          final byte[] commandInput,
          final VoiceCommandCallback externalCallback) {
    Log.d(TAG, "Register Voice Command Internal: " + mAppId);
    // Without activate there is no app ID or context to send, so the command is refused rather
    // than queued.
    if (!mIsActive.get()) {
      Log.e(TAG, "Call activate before registering voice commands");
      return;
    }
    executeOrConnect(
        () -> {
          if (!mIsSubscribed.get()) {
            Log.e(TAG, "Not subscribed to service, ignoring register");
            return;
          }
          synchronized (mSubscriptionLock) {
            // Registering the same actionId again replaces the earlier callback.
            mSubscriptions.put(actionId, externalCallback);
          }
          Bundle payload = new Bundle();
          payload.putString("appName", mContext.getPackageName());
          payload.putString("appId", mAppId);
          payload.putString("actionId", actionId);
          // The debugPhrase key is present only for debug commands.
          if (debugPhrases != null) {
            payload.putStringArrayList("debugPhrase", debugPhrases);
          }
          payload.putByteArray("commandInput", commandInput);
          mAssistantConnection.post(
              mCallbackSubscription.getSubscriberKey(),
              "VoiceSdkRegisterVoiceCommand",
              payload
          );
        }
    );
  }

  /** Subscribes to the Assistant services */
  private void subscribeToAssistantService() {
    boolean result = mAssistantConnection.subscribe(mCallbackSubscription);
    Log.d(TAG, "Subscribe to service result: " + result);
    mIsSubscribed.set(result);
  }

  /** Unsubscribes from the Assistant services */
  private void unsubscribeFromAssistantService() {
    boolean result = mAssistantConnection.unsubscribe(mCallbackSubscription);
    Log.d(TAG, "Unsubscribe from service result: " + result);
    mIsSubscribed.set(result);
  }

  /** Handles closing of the connection to the Assistant */
  public void shutdown() {
    // This runs only when a connection exists, is pending or was activated. Otherwise there is
    // nothing to tear down.
    if (mSafeServiceExecutor.isReady() || mIsConnecting.get() || mIsActive.get()) {
      Log.d(TAG, "Shutting down");
      if (mIsActive.get()) {
        // Called before the unbind so the deactivate post is issued through the same path first.
        deactivate();
      }
      // Without a successful bind there is nothing to unbind, and the other flags are left as they
      // are.
      if (!mIsBound.get()) {
        Log.d(TAG, "Service isn't bound, returning");
        return;
      }
      // If the SDK is not yet connected, the unbind is queued like any other call instead of
      // running at once.
      executeOrConnect(() -> {
        AssistantSDKConnectionHelper.unbindService(mContext, mAssistantConnection);
        mIsBound.set(false);
        mIsConnecting.set(false);
        // The flags are reset here as well, so any later call binds afresh and must subscribe
        // again.
        mSafeServiceExecutor.setReady(false);
        mIsSubscribed.set(false);
        synchronized (mSubscriptionLock) {
          // Cleared under the lock so no incoming message can run a callback for a command from
          // the old session.
          mSubscriptions.clear();
        }
      });
    }
  }
}
