package com.facebook.assistant.sdk.app.client.voicecommands;

import android.content.Context;

import com.facebook.assistant.sdk.app.client.core.DeviceType;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * The main interface for the Assistant Voice Commands SDK, that enables apps to
 * register custom voice commands for Assistant. Multiple instances of the SDK
 * can be created, each maintaining its own connection to the Assistant.
 * All communication is asynchronous, so the app must register callbacks to
 * interpret results from the Assistant.
 */

public interface VoiceCommandInterface {
    /**
     * Should call at the start of an app, including a registered appId.
     */
    void activate(String appId, boolean inDevelopment, DeviceType deviceType);

    /**
     * Stores the app ID, device type and session callback before checking context. A call with a
     * null context still replaces them, then logs and returns without connecting. The shorter
     * overload needs a context given at construction. Registration is refused until this has
     * marked the SDK active.
     */
    void activate(
            Context context,
            String appId,
            boolean inDevelopment,
            DeviceType deviceType,
            @Nullable SessionStateCallback sessionStateCallback
    );

    /**
     * Should call when an app is hidden or closed.
     */
    void deactivate();

    /**
     * Registers a non-debug voice command with a unique action ID for the app.
     */
    void registerVoiceCommand(
            String actionId,
            byte[] commandInput,
            VoiceCommandCallback nonDebugCallback
    );

    /**
     * Registers a debug voice command with a unique action ID and debug phrases for the app.
     */
    void registerDebugVoiceCommand(String actionId,
                                   ArrayList<String> debugPhrases,
                                   byte[] commandInput,
                                   VoiceCommandCallback debugCallback
    );

    /**
     * Unregisters a voice command associated with an action ID and appID.
     */
    void unregisterVoiceCommand(String actionId);
}
