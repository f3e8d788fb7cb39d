// Stand-in for Minecraft's PacketByteBuf (class_2540): a netty heap buffer with the members this mod calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import java.util.UUID;

public class class_2540 extends UnpooledHeapByteBuf {
    public class_2540() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /**
     * Copies the source's readable bytes without moving its reader index, whereas Minecraft's
     * PacketByteBuf wraps the given buffer and passes every call on to it, so there reads and
     * writes act on that buffer itself.
     */
    public class_2540(ByteBuf source) {
        this();
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public class_2540 method_52964(boolean v) { writeBoolean(v); return this; }

    public class_2540 method_52997(int v) { writeByte(v); return this; }

    public class_2540 method_53002(int v) { writeInt(v); return this; }

    public class_2540 method_52974(long v) { writeLong(v); return this; }

    public class_2540 method_52941(float v) { writeFloat(v); return this; }

    public class_2540 method_52940(double v) { writeDouble(v); return this; }

    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        writeByte(v);
        return this;
    }

    public int method_10816() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public class_2540 method_10791(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeByte((int) v);
        return this;
    }

    public long method_10792() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public class_2540 method_10797(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() { return new UUID(readLong(), readLong()); }

    public class_2540 method_10788(String s, int maxLength) {
        class_8702.write(this, s, maxLength);
        return this;
    }

    public class_2540 method_10814(String s) { return method_10788(s, 32767); }

    public String method_10800(int maxLength) { return class_8702.read(this, maxLength); }

    public String method_19772() { return method_10800(32767); }

    public class_2540 method_10812(class_2960 id) { return method_10814(id.toString()); }

    public class_2960 method_10810() { return class_2960.method_60654(method_19772()); }
}
