/*
 * Static helpers that start and stop a binding between a context and an AssistantSDKConnection.
 * The bind uses an explicit intent for the given action, aimed at the device type's Assistant
 * package.
 */
package com.facebook.assistant.sdk.app.client.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Binds and unbinds the Assistant's service on the device. */
public final class AssistantSDKConnectionHelper {
  private static final String TAG = AssistantSDKConnectionHelper.class.getSimpleName();

  private AssistantSDKConnectionHelper() {}

  public static boolean bindService(
      Context context, AssistantSDKConnection connection, DeviceType deviceType, String action) {
    // setPackage limits the intent to that one package.
    Intent intent = new Intent(action).setPackage(deviceType.getAssistantPackage());
    // BIND_AUTO_CREATE starts the service if needed. When this returns false, no connection
    // callbacks follow.
    boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    Log.d(TAG, "Bind " + intent + ": " + bound);
    return bound;
  }

  public static void unbindService(Context context, AssistantSDKConnection connection) {
    context.unbindService(connection);
  }
}
