package com.facebook.assistant.sdk.app.aidl;

import android.os.Bundle;

/** Called by the Assistant's service with what it has for a subscriber key. */
interface IAssistantSubscriber {
  void onMessage(String subscriberKey, in Bundle payload);

  void onError(String subscriberKey, in Bundle payload);

  void onActivated(String subscriberKey, String responseHandlerClsName);

  void onDeactivated(String subscriberKey, String responseHandlerClsName);
}
