/*
 * Holds two static callbacks, so that shared GUI code can trigger platform-specific actions: one
 * opens an external URI, the other opens a settings screen over a parent screen.
 */
package com.vallerel.common.client.gui;

import java.net.URI;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_437;

public final class BDAClientPauseActions {
    private static Consumer<URI> externalUriOpener;
    private static Consumer<class_437> settingsOpener;

    private BDAClientPauseActions() {
    }

    /**
     * Both callbacks must be non-null, and calling this again replaces the earlier ones.
     */
    public static void install(Consumer<URI> pExternalUriOpener, Consumer<class_437> pSettingsOpener) {
        externalUriOpener = Objects.requireNonNull(pExternalUriOpener, "external URI opener");
        settingsOpener = Objects.requireNonNull(pSettingsOpener, "settings opener");
    }

    public static void openExternalUri(URI pUri) {
        requireInstalled(externalUriOpener, "external URI opener").accept(pUri);
    }

    public static void openSettings(class_437 pParent) {
        requireInstalled(settingsOpener, "settings opener").accept(pParent);
    }

    /**
     * Until install has run, either open method throws IllegalStateException naming the missing
     * callback.
     */
    private static <T> Consumer<T> requireInstalled(Consumer<T> pAction, String pName) {
        if (pAction == null) {
            throw new IllegalStateException("BDA " + pName + " was not installed by the client loader");
        }
        return pAction;
    }
}
