package com.facebook.assistant.sdk.app.client.core;

import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;

import javax.annotation.Nullable;

/**
 * A subscriber to the Assistant's service under a key. The service echoes the response handler's
 * class name in onActivated and onDeactivated.
 */
public class AssistantSubscription {
  private final String mSubscriberKey;
  private final IAssistantSubscriber mSubscriber;
  /**
   * Null when no handler is named; passed to subscribe as it is.
   */
  @Nullable private final String mResponseHandlerClsName;

  public AssistantSubscription(
      String subscriberKey,
      IAssistantSubscriber subscriber,
      @Nullable String responseHandlerClsName) {
    mSubscriberKey = subscriberKey;
    mSubscriber = subscriber;
    mResponseHandlerClsName = responseHandlerClsName;
  }

  public String getSubscriberKey() {
    return mSubscriberKey;
  }

  /**
   * Package-private, so only code in this package hands the binder and class name to the service.
   */
  IAssistantSubscriber getSubscriber() {
    return mSubscriber;
  }

  @Nullable
  String getResponseHandlerClsName() {
    return mResponseHandlerClsName;
  }
}
