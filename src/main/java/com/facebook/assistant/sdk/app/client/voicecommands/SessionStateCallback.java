package com.facebook.assistant.sdk.app.client.voicecommands;

/**
 * Callback interface for the current state of communication between the VoiceCommandSDK and
 * Assistant. onError is an error message from the assistant. Can be used to detect connection
 * errors from the background service.
 */
public abstract class SessionStateCallback {
    /**
     * Receives the subscriber key with any errorDetails text appended straight after it, with no
     * separator.
     */
    public abstract void onError(String error);

    public abstract void onActivated();

    public abstract void onDeactivated();
}
