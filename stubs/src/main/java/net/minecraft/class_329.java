// Stand-in for Minecraft's InGameHud (class_329): the overlay line above the hotbar and the chat; each message is printed as it arrives.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_329 {
    private final class_338 chatHud = new class_338();
    @Nullable
    private class_2561 overlayMessage;

    public class_338 getChatHud() {
        return chatHud;
    }

    public void setOverlayMessage(class_2561 message) {
        overlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }

    @Nullable
    public class_2561 getOverlayMessage() {
        return overlayMessage;
    }

    /** A message to the player, as the client's message handler shows it: on the overlay line, or in the chat. */
    public void onGameMessage(class_2561 message, boolean overlay) {
        if (overlay) setOverlayMessage(message);
        else chatHud.addMessage(message);
    }
}
