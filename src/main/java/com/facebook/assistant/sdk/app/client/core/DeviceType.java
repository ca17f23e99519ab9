package com.facebook.assistant.sdk.app.client.core;

/** The device the app runs on: each names the package of the Assistant app on that device. */
public enum DeviceType {
  /**
   * Used with setPackage when binding, so it must match the installed Assistant app's package.
   */
  OCULUS("com.oculus.assistant");

  private final String mAssistantPackage;

  DeviceType(String assistantPackage) {
    mAssistantPackage = assistantPackage;
  }

  public String getAssistantPackage() {
    return mAssistantPackage;
  }
}
