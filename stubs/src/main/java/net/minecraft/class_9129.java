// Stand-in for Minecraft's RegistryByteBuf (class_9129): a packet buffer that also carries the registries.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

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

    /**
     * Stand-in host: writes the payload with its codec into a fresh buffer carrying the player's registries and reads it
     * back, as the other side gets it; bytes left unread fail.
     */
    public static <T extends class_8710> T transfer(class_9139<? super class_9129, T> codec, T payload, class_3222 player) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            class_3218 world = player.method_51469();
            class_9129 buf = new class_9129(bytes, world == null ? null : world.method_30349());
            codec.encode(buf, payload);
            T copy = codec.decode(buf);
            if (bytes.isReadable()) {
                throw new IllegalStateException(bytes.readableBytes() + " bytes left unread after decoding " + payload.method_56479());
            }
            return copy;
        } finally {
            bytes.release();
        }
    }
}
