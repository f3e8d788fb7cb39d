/*
 * Spreads hooligan villages with the superclass's placement, configured by two extra codec fields.
 * attempt_denominator and minimum_separation are range-checked in the codec, clamped again in the
 * constructor, and turned into spacing by HooliganVillagePlacementGeometry, with
 * minimum_separation also passed on as the separation. Validation locks frequency to 1.0. A chunk
 * is a candidate when it equals the chunk method_40169 yields for its own coordinates, or when
 * HooliganMarinePlacement reports parent candidates for it.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2382;
import net.minecraft.class_6872;
import net.minecraft.class_6873;
import net.minecraft.class_6874;
import net.minecraft.class_6875;
import net.minecraft.class_7869;

public final class HooliganVillagePlacement extends class_6872 {
	private static final int MAX_ATTEMPT_DENOMINATOR = 1_000_000;
	private static final int MAX_MINIMUM_SEPARATION = 256;

	/**
	 * Adds the two authored fields to the base placement fields from method_41637; decoding fails
	 * when either field is outside its range or when validate rejects the frequency.
	 */
	public static final MapCodec<HooliganVillagePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> method_41637(instance)
		.and(instance.group(
			Codec.intRange(1, MAX_ATTEMPT_DENOMINATOR).fieldOf("attempt_denominator").forGetter(HooliganVillagePlacement::attemptDenominator),
			Codec.intRange(1, MAX_MINIMUM_SEPARATION).fieldOf("minimum_separation").forGetter(HooliganVillagePlacement::minimumSeparation)))
		.apply(instance, (locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
			attemptDenominator, minimumSeparation) -> new HooliganVillagePlacement(
				locateOffset,
				frequencyReductionMethod,
				frequency,
				salt,
				exclusionZone,
				attemptDenominator,
				minimumSeparation)))
		.validate(HooliganVillagePlacement::validate);

	private final int attemptDenominator;
	private final int minimumSeparation;

	/**
	 * Clamping happens in a delegating call because Java allows no statements before super; the
	 * record carries both clamped values into the private constructor.
	 */
	public HooliganVillagePlacement(class_2382 locateOffset,
		class_6874.class_7154 frequencyReductionMethod,
		float frequency,
		int salt,
		Optional<class_6874.class_7152> exclusionZone,
		int attemptDenominator,
		int minimumSeparation) {
		this(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
			effectiveValues(attemptDenominator, minimumSeparation));
	}

	private HooliganVillagePlacement(class_2382 locateOffset,
		class_6874.class_7154 frequencyReductionMethod,
		float frequency,
		int salt,
		Optional<class_6874.class_7152> exclusionZone,
		EffectiveValues effectiveValues) {
		// Spacing comes from the clamped values; attempt_denominator 200 with separation 8 gives 8
		// + ceil(sqrt(100)) = 18.
		super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
			HooliganVillagePlacementGeometry.spacing(effectiveValues.attemptDenominator(), effectiveValues.minimumSeparation()),
			effectiveValues.minimumSeparation(),
			class_6873.field_36421);
		this.attemptDenominator = effectiveValues.attemptDenominator();
		this.minimumSeparation = effectiveValues.minimumSeparation();
	}

	public int attemptDenominator() {
		return attemptDenominator;
	}

	public int minimumSeparation() {
		return minimumSeparation;
	}

	/**
	 * True only when the chunk equals what method_40169 returns for the seed and the chunk's own
	 * coordinates.
	 */
	public boolean isLandCandidate(long levelSeed, class_1923 chunk) {
		return chunk.equals(method_40169(levelSeed, chunk.field_9181, chunk.field_9180));
	}

	@Override
	protected boolean method_40168(class_7869 context, int chunkX, int chunkZ) {
		class_1923 chunk = new class_1923(chunkX, chunkZ);
		return isLandCandidate(context.method_46714(), chunk)
			|| !HooliganMarinePlacement.parentCandidates(this, context.method_46714(), chunk).isEmpty();
	}

	@Override
	public class_6875<?> method_40166() {
		return BDAWorldgenTypes.HOOLIGAN_VILLAGE_PLACEMENT.get();
	}

	private static DataResult<HooliganVillagePlacement> validate(HooliganVillagePlacement placement) {
		// Exact float comparison: any frequency other than 1.0F fails decoding with an error.
		if (placement.method_41644() != 1.0F) {
			return DataResult.error(() -> "Hooligan village placement frequency must remain 1.0; "
				+ "attempt_denominator is converted into vanilla random-spread cell spacing");
		}
		return DataResult.success(placement);
	}

	private static EffectiveValues effectiveValues(int authoredAttemptDenominator, int authoredMinimumSeparation) {
		return new EffectiveValues(
			Math.clamp(authoredAttemptDenominator, 1, MAX_ATTEMPT_DENOMINATOR),
			Math.clamp(authoredMinimumSeparation, 1, MAX_MINIMUM_SEPARATION));
	}

	private record EffectiveValues(int attemptDenominator, int minimumSeparation) {}
}
