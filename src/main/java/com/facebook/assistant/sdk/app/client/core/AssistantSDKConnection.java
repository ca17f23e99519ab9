/*
 * Keeps the Assistant service proxy handed over by Android's ServiceConnection callbacks and
 * routes subscribe, unsubscribe and post calls through it. onServiceConnected stores the proxy and
 * then calls the subclass hook. onServiceDisconnected clears it before its hook runs, so
 * isConnectedToAssistant is already false there. Every outgoing call goes through callService,
 * which turns a missing connection or a RemoteException into a logged false instead of an
 * exception. Callers must therefore bind and wait for onAssistantConnected before their calls have
 * any effect.
 */
package com.facebook.assistant.sdk.app.client.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.aidl.IAssistantService;

import javax.annotation.Nullable;

/**
 * Connection to the Assistant's service. Subscriptions and messages reach the service only while
 * it is connected.
 */
public abstract class AssistantSDKConnection implements ServiceConnection {
  private static final String TAG = AssistantSDKConnection.class.getSimpleName();
  /**
   * Written by the connection callbacks and read by callService and isConnectedToAssistant;
   * volatile makes a new value visible to threads other than the one that set it.
   */
  @Nullable private volatile IAssistantService mService;

  protected abstract void onAssistantConnected();

  protected abstract void onAssistantDisconnected();

  @Override
  public void onServiceConnected(ComponentName name, @Nullable IBinder binder) {
    // A null binder neither changes mService nor calls onAssistantConnected.
    if (binder == null) {
      Log.e(TAG, "No Assistant service: " + name);
      return;
    }
    mService = IAssistantService.Stub.asInterface(binder);
    Log.d(TAG, "Connected to Assistant: " + name);
    onAssistantConnected();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Cleared before the hook runs, so any call made from onAssistantDisconnected is dropped.
    mService = null;
    Log.d(TAG, "Disconnected from Assistant: " + name);
    onAssistantDisconnected();
  }

  public boolean isConnectedToAssistant() {
    return mService != null;
  }

  public boolean subscribe(AssistantSubscription subscription) {
    return callService(
        "subscribe " + subscription.getSubscriberKey(),
        service -> service.subscribe(
            subscription.getSubscriberKey(),
            subscription.getSubscriber(),
            subscription.getResponseHandlerClsName()));
  }

  public boolean unsubscribe(AssistantSubscription subscription) {
    return callService(
        "unsubscribe " + subscription.getSubscriberKey(),
        service -> service.unsubscribe(
            subscription.getSubscriberKey(), subscription.getSubscriber()));
  }

  /**
   * The result of callService is ignored here, so a dropped or failed message only shows up in the
   * log.
   */
  public void post(String subscriberKey, String messageType, Bundle payload) {
    callService(
        messageType,
        service -> {
          service.post(subscriberKey, messageType, payload);
          // post itself returns nothing, so reaching the service counts as success.
          return true;
        });
  }

  private interface ServiceCall {
    boolean call(IAssistantService service) throws RemoteException;
  }

  // False when not connected or when the call fails.
  private boolean callService(String description, ServiceCall serviceCall) {
    // Read once into a local, so a disconnect between the null check and the call cannot cause a
    // NullPointerException.
    IAssistantService service = mService;
    if (service == null) {
      Log.e(TAG, "Not connected to Assistant, dropping " + description);
      return false;
    }
    try {
      return serviceCall.call(service);
    } catch (RemoteException e) {
      Log.e(TAG, "Assistant call failed: " + description, e);
      return false;
    }
  }
}
