// Stand-in for Minecraft's RegistryByteBuf (class_9129): a packet buffer that also carries the registries.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    private final class_5455 registries;

    public class_9129(class_5455 registries) {
        this.registries = registries;
    }

    public class_9129(ByteBuf source, class_5455 registries) {
        super(source);
        this.registries = registries;
    }

    public class_5455 method_56349() { return registries; }
}
