package com.vallerel.common.worldgen.village;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3195;
import net.minecraft.class_3754;
import net.minecraft.class_5742;
import net.minecraft.class_6557;
import net.minecraft.class_6880;

/**
 * Caches the preliminary surface heights and biomes needed during a village
 * site search, so repeated placement queries do not evaluate the same column
 * again.
 */
final class VillageSurfaceHeightCache {
	private final int minimumY;
	private final int maximumY;
	private final ColumnSource columns;
	private final SurfaceSource surfaces;
	private final Map<Long, SurfaceHeights> heights = new HashMap<>();
	// Biomes are cached per four-block quart cell.
	private final java.util.Map<Long, net.minecraft.class_6880<net.minecraft.class_1959>> biomes = new java.util.HashMap<>();
	private final boolean profile =
		Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly");
	private long requests;
	private long generatorNanos;
	private int initialCachedColumns;
	private long initialEvaluatedColumns;
	private long initialSharedRestoredColumns;
	private int sparseQueryDepth;
	private long surveyNanos;
	private long surveyGeneratorNanos;
	private int surveyColumns;
	private long coarseSurveyNanos;
	private long coarseGeneratorNanos;
	private int coarseColumns;
	private Path traceOutput;
	private long traceSeed;
	private List<TraceQuery> traceQueries;

	/**
	 * Both branches take their vertical range from the same level height accessor, so the noise
	 * sampler and the column loader search the same span.
	 */
	static VillageSurfaceHeightCache forContext(class_3195.class_7149 context) {
		// A noise generator is sampled through a batched surface sampler; any other
		// generator loads one block column at a time.
		if (context.comp_562() instanceof class_3754 noise) {
			return new VillageSurfaceHeightCache(
				context.comp_569().method_31607(),
				context.comp_569().method_31600(),
				new VillageNoiseSurfaceSampler(noise, context.comp_569(), context.comp_564(),
					context.comp_567())
			).withTrace(context);
		}

		return new VillageSurfaceHeightCache(
			context.comp_569().method_31607(),
			context.comp_569().method_31600(),
			(x, z) -> context.comp_562()
				.method_26261(x, z, context.comp_569(), context.comp_564())
		).withTrace(context);
	}

	// Optional trace of the height queries, enabled through system properties for
	// selected chunks only.
	private VillageSurfaceHeightCache withTrace(class_3195.class_7149 context) {
		String output = System.getProperty("bda.hooliganVillageCensus.traceDirectory", "");
		if (output.isEmpty()) {
			return this;
		}
		String chunk = context.comp_568().field_9181 + "," + context.comp_568().field_9180;
		// Chunks traced unless the property lists others.
		String selected = System.getProperty("bda.hooliganVillageCensus.traceChunks",
			"30,0;31,16;1,90");
		// The chunk must match one listed "x,z" entry exactly, with the entries separated by
		// semicolons.
		if (!java.util.Arrays.asList(selected.split(";")).contains(chunk)) {
			return this;
		}
		// The file name holds the seed and chunk, so each traced chunk of a seed writes to its own
		// file.
		traceOutput = java.nio.file.Path.of(output).resolve("seed-" + context.comp_567()
			+ "-chunk-" + context.comp_568().field_9181 + "-"
			+ context.comp_568().field_9180 + ".csv");
		traceSeed = context.comp_567();
		traceQueries = new ArrayList<>();
		return this;
	}

	VillageSurfaceHeightCache(int minimumY, int maximumY, ColumnSource columns) {
		// An empty or inverted range is rejected, because the downward scan in firstFree would
		// otherwise never run.
		if (maximumY <= minimumY) {
			throw new IllegalArgumentException("Maximum height must exceed minimum height");
		}
		this.minimumY = minimumY;
		this.maximumY = maximumY;
		this.columns = columns;
		this.surfaces = null;
	}

	private VillageSurfaceHeightCache(int minimumY, int maximumY, SurfaceSource surfaces) {
		this.minimumY = minimumY;
		this.maximumY = maximumY;
		this.columns = null;
		this.surfaces = surfaces;
	}

	int firstFreeWorldSurface(int x, int z) { return surfaceHeights(x, z).worldSurface(); }

	/**
	 * Runs a survey whose height queries use sparse sampling. Nested calls share the
	 * outermost one.
	 */
	<T> T withSparseSampling(Supplier<T> survey) {
		// Only the outermost call is measured, so the profile covers the whole survey
		// rather than each nested pass.
		boolean measure = profile && sparseQueryDepth == 0;
		// The generator time and column counts are read whether or not the call is measured, but
		// only a measuring call uses them.
		long started = measure ? System.nanoTime() : 0L;
		long initialGeneratorNanos = generatorNanos;
		int initialColumns = heights.size();
		sparseQueryDepth++;
		try {
			return survey.get();
		} finally {
			// The depth is restored in finally, so a survey that throws does not leave later
			// queries in sparse mode.
			sparseQueryDepth--;
			if (measure) {
				surveyNanos += System.nanoTime() - started;
				surveyGeneratorNanos += generatorNanos - initialGeneratorNanos;
				// Only columns new to the cache are counted, so a column the survey reads but that
				// is already cached adds nothing.
				surveyColumns += heights.size() - initialColumns;
			}
		}
	}

	/**
	 * Runs a sparse survey that is profiled separately as a coarse survey.
	 */
	<T> T withCoarseSurvey(Supplier<T> survey) {
		if (!profile) {
			// With profiling off the coarse wrapper adds nothing and just runs a sparse survey.
			return withSparseSampling(survey);
		}
		long started = System.nanoTime();
		long initialGeneratorNanos = generatorNanos;
		int initialColumns = heights.size();
		try {
			return withSparseSampling(survey);
		} finally {
			coarseSurveyNanos += System.nanoTime() - started;
			coarseGeneratorNanos += generatorNanos - initialGeneratorNanos;
			coarseColumns += heights.size() - initialColumns;
		}
	}
	int firstFreeOceanFloor(int x, int z) { return surfaceHeights(x, z).oceanFloor(); }
	/**
	 * The occupied block lies one below the first free one; a column with nothing found yields
	 * minimumY - 1.
	 */
	int firstOccupiedWorldSurface(int x, int z) { return firstFreeWorldSurface(x, z) - 1; }
	int firstOccupiedOceanFloor(int x, int z) { return firstFreeOceanFloor(x, z) - 1; }

	class_6880<class_1959> biomeAt(
		class_3195.class_7149 context, int blockX, int blockY, int blockZ) {
		// Biomes resolve at four-block resolution, so lookups are cached per quart cell.
		int quartX = class_5742.method_33100(blockX);
		int quartY = class_5742.method_33100(blockY);
		int quartZ = class_5742.method_33100(blockZ);
		// Each cached biome covers a 4x4x4 block cell, so neighbouring blocks in one cell share
		// one lookup.
		return biomes.computeIfAbsent(
			class_2338.method_10064(quartX, quartY, quartZ),
			ignored -> context.comp_563().method_38109(
				quartX, quartY, quartZ, context.comp_564().method_42371()));
	}

	private SurfaceHeights surfaceHeights(int x, int z) {
		SurfaceHeights result = loadSurfaceHeights(x, z);
		// Queries are recorded on every call, including cache hits, so the trace shows the full
		// request sequence.
		if (traceQueries != null) {
			traceQueries.add(new TraceQuery(x, z, sparseQueryDepth > 0,
				result.worldSurface(), result.oceanFloor()));
		}
		return result;
	}

	private SurfaceHeights loadSurfaceHeights(int x, int z) {
		if (profile) {
			requests++;
		}
		if (surfaces != null) {
			long key = class_1923.method_8331(x, z);
			SurfaceHeights result = heights.get(key);
			if (result == null) {
				long started = profile ? System.nanoTime() : 0L;
				// Whether sampling is sparse is fixed by the first request for a column; a later
				// dense request for that column gets the cached sparse value.
				if (sparseQueryDepth > 0) {
					// A single call may write many columns into the map besides the requested one.
					surfaces.sampleSparse(x, z, heights);
				} else {
					surfaces.sample(x, z, heights);
				}
				if (profile) {
					generatorNanos += System.nanoTime() - started;
				}
				// The sampler fills the map; read the requested column back from it.
				result = heights.get(key);
			}
			return result;
		}

		// Only the column-loading path runs here, because surfaces is null exactly when columns is
		// set.
		return heights.computeIfAbsent(class_1923.method_8331(x, z), ignored -> {
			long started = profile ? System.nanoTime() : 0L;
			class_6557 column = columns.load(x, z);
			if (profile) {
				generatorNanos += System.nanoTime() - started;
			}
			return readColumn(column);
		});
	}

	/**
	 * Returns a copy of every cached column as {x, z, worldSurface, oceanFloor}.
	 */
	List<int[]> diagnosticSurfaceSnapshot() {
		List<int[]> result = new ArrayList<>(heights.size());
		heights.forEach((column, surface) -> result.add(new int[] {
			class_1923.method_8325(column),
			class_1923.method_8332(column),
			surface.worldSurface(),
			surface.oceanFloor()
		}));
		return result;
	}

	/** Starts the optional measurement of one assembler layout's local column requests. */
	void beginAssemblyProfile() {
		requests = 0L;
		generatorNanos = 0L;
		// Baselines are taken from the sampler's running totals, so the report shows just the work
		// since this call.
		initialCachedColumns = heights.size();
		initialEvaluatedColumns = evaluatedColumns();
		initialSharedRestoredColumns = sharedRestoredColumns();
		surveyNanos = 0L;
		surveyGeneratorNanos = 0L;
		surveyColumns = 0;
		coarseSurveyNanos = 0L;
		coarseGeneratorNanos = 0L;
		coarseColumns = 0;
	}

	/** Summarizes the profile counters gathered since {@link #beginAssemblyProfile()}. */
	String profile() {
		// Both reported column counts use this same difference.
		long locallyPopulatedColumns = heights.size() - initialCachedColumns;
		return "surfaceRequests=" + requests
			+ " uniqueNoiseColumns=" + locallyPopulatedColumns
			+ " locallyPopulatedColumns=" + locallyPopulatedColumns
			+ " newlyEvaluatedColumns="
			+ (evaluatedColumns() - initialEvaluatedColumns)
			+ " sharedRestoredColumns="
			+ (sharedRestoredColumns() - initialSharedRestoredColumns)
			+ " initialCachedColumns=" + initialCachedColumns
			+ " generatorMillis=" + generatorNanos / 1_000_000L
			+ " surveyMillis=" + surveyNanos / 1_000_000L
			+ " surveyGeneratorMillis=" + surveyGeneratorNanos / 1_000_000L
			+ " surveyColumns=" + surveyColumns
			+ " coarseMillis=" + coarseSurveyNanos / 1_000_000L
			+ " coarseGeneratorMillis=" + coarseGeneratorNanos / 1_000_000L
			+ " coarseColumns=" + coarseColumns
			+ " "
			+ (surfaces instanceof VillageNoiseSurfaceSampler sampler
			? sampler.preliminaryProfile()
			: "preliminaryCache=not_noise");
	}

	private long evaluatedColumns() {
		return surfaces instanceof VillageNoiseSurfaceSampler sampler
			? sampler.evaluatedColumns() : 0L;
	}

	private long sharedRestoredColumns() {
		return surfaces instanceof VillageNoiseSurfaceSampler sampler
			? sampler.sharedRestoredColumns() : 0L;
	}

	/**
	 * Reads both surface heights from a block column using the heightmap predicates.
	 */
	private SurfaceHeights readColumn(class_6557 column) {
		return new SurfaceHeights(
			firstFree(column, class_2902.class_2903.field_13194.method_16402()),
			firstFree(column, class_2902.class_2903.field_13195.method_16402()));
	}

	private int firstFree(
		class_6557 column, java.util.function.Predicate<class_2680> opaque) {
		// Scan downward for the first block the predicate accepts.
		for (int y = maximumY - 1; y >= minimumY; y--) {
			if (opaque.test(column.method_32892(y))) {
				// The first free height sits one above the accepted block.
				return y + 1;
			}
		}
		// A column with no accepted block reports the minimum height as its first free one.
		return minimumY;
	}

	@FunctionalInterface
	interface ColumnSource { class_6557 load(int x, int z); }

	// Source that writes surface heights into the cache map directly.
	@FunctionalInterface
	interface SurfaceSource {
		void sample(int x, int z, Map<Long, SurfaceHeights> heights);
		/**
		 * Sources with no cheaper sparse mode fall back to full sampling.
		 */
		default void sampleSparse(int x, int z, Map<Long, SurfaceHeights> heights) {
			sample(x, z, heights);
		}
	}

	record SurfaceHeights(int worldSurface, int oceanFloor) { }

	/** Writes every recorded query as one diagnostic CSV. */
	void writeQueryTrace() {
		if (traceQueries == null) {
			return;
		}
		try {
			// The parent is resolved from the absolute path so a bare file name still yields a
			// directory to create.
			java.nio.file.Files.createDirectories(
				traceOutput.toAbsolutePath().getParent());
			// CREATE_NEW refuses to overwrite, so an earlier trace for the same seed and chunk is
			// left as it is.
			try (java.io.BufferedWriter writer = java.nio.file.Files.newBufferedWriter(
				traceOutput, java.nio.file.StandardOpenOption.CREATE_NEW,
				java.nio.file.StandardOpenOption.WRITE)) {
				writer.write("# seed=" + traceSeed + " minY=" + minimumY
					+ " height=" + (maximumY - minimumY));
				writer.newLine();
				writer.write("x,z,sparse,worldSurface,oceanFloor");
				writer.newLine();
				for (TraceQuery query : traceQueries) {
					writer.write(query.x() + "," + query.z() + ","
						+ query.sparse() + "," + query.worldSurface() + ","
						+ query.oceanFloor());
					writer.newLine();
				}
			}
		} catch (java.nio.file.FileAlreadyExistsException ignored) {
			// An existing trace file is kept as it is.
		} catch (java.io.IOException failure) {
			throw new IllegalStateException(
				"Could not write requested village sampling trace", failure);
		} finally {
			// The queries are dropped even when writing fails, so each cache writes its trace at
			// most once and stops recording after.
			traceQueries = null;
		}
	}

	private record TraceQuery(
		int x, int z, boolean sparse, int worldSurface, int oceanFloor) { }
}
