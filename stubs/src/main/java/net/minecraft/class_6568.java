// Stand-in for Minecraft's ChunkNoiseSampler (class_6568): the members this mod calls, with plain behaviour.
// No interpolation: the interpolate calls move the sampled block, which is sampled exactly.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_6568 implements class_6910.class_6912, class_6910.class_6911 {
    private final class_6910 density;
    private final class_6916.class_7050 field_37113;
    private final class_5309 field_35674;
    private final class_5284 settings;
    private final class_6350.class_6565 fluidLevels;
    private final int field_36594;
    private final int field_36573;
    private final Map<Long, Integer> field_36273 = new HashMap<>();
    private int cellStartX;
    private int cellStartY;
    private int cellStartZ;
    private int blockX;
    private int blockY;
    private int blockZ;

    public class_6568(int horizontalCellCount, class_7138 noiseConfig, int startBlockX, int startBlockZ, class_5309 shape,
            class_6916.class_7050 beardifying, class_5284 settings, class_6350.class_6565 fluidLevelSampler, class_6748 blender) {
        this.density = noiseConfig.finalDensity();
        this.field_37113 = beardifying;
        this.field_35674 = shape;
        this.settings = settings;
        this.fluidLevels = fluidLevelSampler;
        this.field_36594 = startBlockX;
        this.field_36573 = startBlockZ;
        this.blockX = cellStartX = startBlockX;
        this.blockZ = cellStartZ = startBlockZ;
        this.blockY = cellStartY = shape.comp_173();
    }

    @Override
    public int comp_371() {
        return blockX;
    }

    @Override
    public int comp_372() {
        return blockY;
    }

    @Override
    public int comp_373() {
        return blockZ;
    }

    public void method_38336() {
        cellStartX = field_36594;
    }

    public void method_38339(int cellX) {
        cellStartX = field_36594 + cellX * field_35674.method_39546();
    }

    public void method_38362(int cellY, int cellZ) {
        cellStartY = (Math.floorDiv(field_35674.comp_173(), field_35674.method_39545()) + cellY) * field_35674.method_39545();
        cellStartZ = field_36573 + cellZ * field_35674.method_39546();
    }

    public void method_38337(int y, double deltaY) {
        blockY = y;
    }

    public void method_38349(int x, double deltaX) {
        blockX = x;
    }

    public void method_38355(int z, double deltaZ) {
        blockZ = z;
    }

    public void method_40537() {
        field_36273.clear();
    }

    public class_2680 method_40536() {
        return stateAt(blockX, blockY, blockZ);
    }

    private double densityAt(int x, int y, int z) {
        blockX = x;
        blockY = y;
        blockZ = z;
        return (density == null ? 0.0 : density.method_40464(this)) + field_37113.method_40464(this);
    }

    private class_2680 stateAt(int x, int y, int z) {
        if (densityAt(x, y, z) > 0.0) {
            return settings.comp_475();
        }
        class_6350.class_6351 fluid = fluidLevels.computeFluid(x, y, z);
        return fluid == null ? class_2246.field_10124.method_9564() : fluid.method_38318(y);
    }

    /**
     * Scans every block down from the top with final density plus beardifier and caches per
     * column. Where nothing is solid, it gives the bottom Y. Minecraft's estimate steps one cell
     * height at a time through a separate initial density and gives Integer.MAX_VALUE when nothing
     * is found.
     */
    public int method_39900(int x, int z) {
        return field_36273.computeIfAbsent(class_1923.method_8331(x, z), ignored -> {
            int savedX = blockX, savedY = blockY, savedZ = blockZ;
            int bottom = field_35674.comp_173();
            int y = bottom + field_35674.comp_174() - 1;
            while (y >= bottom && densityAt(x, y, z) <= 0.0) {
                y--;
            }
            blockX = savedX;
            blockY = savedY;
            blockZ = savedZ;
            return y + 1;
        });
    }

    protected class_6910.class_6912 method_40534(int index) {
        int width = field_35674.method_39546();
        blockZ = cellStartZ + index % width;
        blockX = cellStartX + index / width % width;
        blockY = cellStartY + index / (width * width);
        return this;
    }

    @Override
    public class_6910.class_6912 method_40477(int index) {
        return method_40534(index);
    }

    @Override
    public void method_40478(double[] densities, class_6910 function) {
        for (int i = 0; i < densities.length; i++) {
            densities[i] = function.method_40464(method_40477(i));
        }
    }
}
