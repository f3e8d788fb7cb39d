// Stand-in for Minecraft's ChatHud (class_338): the chat lines the player has received; each is printed as it arrives.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();

    public void addMessage(class_2561 message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public List<class_2561> getMessages() {
        return List.copyOf(messages);
    }
}
