// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's connection, with its advancements and server links.
package net.minecraft;

import java.util.List;

public class class_634 {
    private final class_632 advancementHandler = new class_632();
    private final class_9782 serverLinks;

    public class_634() {
        this(new class_9782(List.of()));
    }

    public class_634(class_9782 serverLinks) {
        this.serverLinks = serverLinks;
    }

    public class_632 method_2869() {
        return advancementHandler;
    }

    public class_9782 method_60885() {
        return serverLinks;
    }
}
