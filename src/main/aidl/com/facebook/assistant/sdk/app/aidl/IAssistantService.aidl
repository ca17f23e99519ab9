package com.facebook.assistant.sdk.app.aidl;

import android.os.Bundle;
import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;

/** The Assistant's service, bound by AssistantSDKConnection. */
interface IAssistantService {
  boolean subscribe(
      String subscriberKey, IAssistantSubscriber subscriber, String responseHandlerClsName);

  boolean unsubscribe(String subscriberKey, IAssistantSubscriber subscriber);

  void post(String subscriberKey, String messageType, in Bundle payload);
}
