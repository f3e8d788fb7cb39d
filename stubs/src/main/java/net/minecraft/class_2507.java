// Stand-in for Minecraft's NbtIo (class_2507): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            writeRoot(nbt, out);
        }
    }

    /**
     * The tracker argument is never read, so this stub sets no size or depth limit while reading,
     * whereas Minecraft's reader counts each read against the tracker and fails once its limits
     * are passed.
     */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return readRoot(in);
        }
    }

    static void writeRoot(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        write(nbt, out);
    }

    static class_2487 readRoot(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (class_2487) read(10, in);
    }

    private static void write(class_2520 e, DataOutput out) throws IOException {
        switch (e) {
            case class_2514 n -> {
                switch (n.method_10711()) {
                    case class_2514.BYTE -> out.writeByte(n.value().byteValue());
                    case class_2514.SHORT -> out.writeShort(n.value().shortValue());
                    case class_2514.INT -> out.writeInt(n.value().intValue());
                    case class_2514.LONG -> out.writeLong(n.value().longValue());
                    case class_2514.FLOAT -> out.writeFloat(n.value().floatValue());
                    default -> out.writeDouble(n.value().doubleValue());
                }
            }
            case class_2519 s -> out.writeUTF(s.value());
            case class_2495 a -> {
                if (a.array() instanceof byte[] b) { out.writeInt(b.length); out.write(b); }
                else if (a.array() instanceof int[] v) { out.writeInt(v.length); for (int x : v) out.writeInt(x); }
                else { long[] v = (long[]) a.array(); out.writeInt(v.length); for (long x : v) out.writeLong(x); }
            }
            case class_2499 l -> {
                out.writeByte(l.method_10601());
                out.writeInt(l.size());
                for (class_2520 x : l) write(x, out);
            }
            case class_2487 c -> {
                for (String k : c.method_10541()) {
                    class_2520 v = c.method_10580(k);
                    out.writeByte(v.method_10711());
                    out.writeUTF(k);
                    write(v, out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unknown tag " + e);
        }
    }

    private static class_2520 read(int type, DataInput in) throws IOException {
        switch (type) {
            case 1: return new class_2514(class_2514.BYTE, in.readByte());
            case 2: return new class_2514(class_2514.SHORT, in.readShort());
            case 3: return new class_2514(class_2514.INT, in.readInt());
            case 4: return new class_2514(class_2514.LONG, in.readLong());
            case 5: return new class_2514(class_2514.FLOAT, in.readFloat());
            case 6: return new class_2514(class_2514.DOUBLE, in.readDouble());
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new class_2495(class_2495.BYTES, b); }
            case 8: return new class_2519(in.readUTF());
            case 9: {
                int t = in.readByte(), n = in.readInt();
                class_2499 l = new class_2499();
                for (int i = 0; i < n; i++) l.add(read(t, in));
                return l;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (int t; (t = in.readByte()) != 0; ) {
                    String k = in.readUTF();
                    c.method_10566(k, read(t, in));
                }
                return c;
            }
            case 11: { int[] v = new int[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readInt(); return new class_2495(class_2495.INTS, v); }
            case 12: { long[] v = new long[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readLong(); return new class_2495(class_2495.LONGS, v); }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
