package com.facebook.assistant.sdk.app.client.voicecommands;

import android.os.Bundle;

import javax.annotation.Nullable;

/**
 * Callback interface to receive onCallback for a matched voice command.
 */
public abstract class VoiceCommandCallback {
    /**
     * commandInput carries the service's commandOutput bytes, and phraseWithTypeMatched its
     * prototypePatternMatched value. This runs on the binder thread while the SDK holds its
     * subscription lock.
     */
    public abstract void onCallback(
            String actionId,
            @Nullable byte[] commandInput,
            Bundle slotBundle,
            @Nullable String matchedPhrase,
            @Nullable String interactionId,
            @Nullable String phraseWithTypeMatched
    );
}
