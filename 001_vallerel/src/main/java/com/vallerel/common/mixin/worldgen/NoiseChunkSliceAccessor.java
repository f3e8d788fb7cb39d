/*
 * Generated accessors into class_6568. They read its interpolator list and both interpolation
 * counters, and write the cell start, in-cell offsets, interpolating flag, array index and
 * counters, so outside code can set these fields on a noise chunk directly.
 */
package com.vallerel.common.mixin.worldgen;

import java.util.List;

import net.minecraft.class_6568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the noise chunk's interpolation and cell state.
 */
@Mixin(class_6568.class)
public interface NoiseChunkSliceAccessor {
	/**
	 * Typed List<?> because its elements belong to a nested class that
	 * NoiseInterpolatorSliceAccessor can only name by string.
	 */
	@Accessor("interpolators")
	List<?> bda$interpolators();

	@Accessor("cellStartBlockX") void bda$cellStartBlockX(int value);
	@Accessor("cellStartBlockY") void bda$cellStartBlockY(int value);
	@Accessor("cellStartBlockZ") void bda$cellStartBlockZ(int value);

	@Accessor("inCellX") void bda$inCellX(int value);
	@Accessor("inCellY") void bda$inCellY(int value);
	@Accessor("inCellZ") void bda$inCellZ(int value);

	@Accessor("interpolating") void bda$interpolating(boolean value);
	@Accessor("arrayIndex") void bda$arrayIndex(int value);

	/**
	 * Each counter has both a getter and a setter, so a caller can save a value, change it and
	 * restore it.
	 */
	@Accessor("interpolationCounter") long bda$interpolationCounter();
	@Accessor("interpolationCounter") void bda$interpolationCounter(long value);

	@Accessor("arrayInterpolationCounter") long bda$arrayInterpolationCounter();
	@Accessor("arrayInterpolationCounter") void bda$arrayInterpolationCounter(long value);
}
