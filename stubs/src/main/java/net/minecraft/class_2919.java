// Stand-in for Minecraft's ChunkRandom (class_2919): a random that can be re-seeded per chunk.
package net.minecraft;

public class class_2919 implements class_5819 {
    private final class_5819 base;

    public class_2919(class_5819 base) {
        this.base = base;
    }

    public void method_12663(long worldSeed, int chunkX, int chunkZ) {
        base.method_43052(worldSeed);
        long a = base.method_43055(), b = base.method_43055();
        base.method_43052((long) chunkX * a ^ (long) chunkZ * b ^ worldSeed);
    }

    @Override
    public void method_43052(long seed) { base.method_43052(seed); }

    @Override
    public int method_43048(int bound) { return base.method_43048(bound); }

    @Override
    public long method_43055() { return base.method_43055(); }

    @Override
    public boolean method_43056() { return base.method_43056(); }

    @Override
    public float method_43057() { return base.method_43057(); }

    @Override
    public double method_43058() { return base.method_43058(); }

    @Override
    public double method_43059() { return base.method_43059(); }
}
