// Stand-in for Minecraft's StringEncoding (class_8702): length-prefixed UTF-8 strings on a netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class class_8702 {
    private class_8702() {
    }

    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        // Errors in this stub are IllegalArgumentException; Minecraft throws netty's
        // EncoderException on write and DecoderException on read.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        int v = bytes.length;
        while ((v & ~0x7F) != 0) {
            buf.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        buf.writeBytes(bytes);
    }

    public static String read(ByteBuf buf, int maxLength) {
        int len = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            if (shift >= 28) throw new IllegalArgumentException("VarInt too big");
        }
        if (len > maxLength * 3 || len < 0) throw new IllegalArgumentException("String too long: " + len + " bytes");
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
