// Stand-in for Minecraft's CheckedRandom (class_5820): a seeded random, with plain behaviour.
package net.minecraft;

public class class_5820 implements class_5819 {
    /**
     * Use from several threads at once is not detected here, whereas Minecraft's CheckedRandom
     * crashes when two threads advance it together.
     */
    private final java.util.Random random;

    public class_5820(long seed) {
        this.random = new java.util.Random(seed);
    }

    @Override
    public void method_43052(long seed) { random.setSeed(seed); }

    @Override
    public int method_43048(int bound) { return random.nextInt(bound); }

    @Override
    public long method_43055() { return random.nextLong(); }

    @Override
    public boolean method_43056() { return random.nextBoolean(); }

    @Override
    public float method_43057() { return random.nextFloat(); }

    @Override
    public double method_43058() { return random.nextDouble(); }

    @Override
    public double method_43059() { return random.nextGaussian(); }
}
