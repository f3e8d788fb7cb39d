package com.vallerel.common.server.map;

import com.vallerel.common.entity.hooligan.HooliganTradePool;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_1806;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_9209;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Generates and binds island map paint for one island viewport.
 *
 * <p>Rendered rasters are cached per server and keyed by dimension, seed, start chunk, sea level,
 * build height and generation version. Map items carry a terrain version tag; older maps are
 * repainted once and recentered when needed.</p>
 */
public final class IslandMapPreviewService {
    public static final String VERSION_TAG = "BdaIslandMapTerrainVersion";
    public static final int VERSION = 2;
    public static final byte SCALE = 3;
    /**
     * Weak keys let a stopped server's cache be collected even if stop() is never called.
     */
    private static final Map<MinecraftServer, Preview> PREVIEWS = new WeakHashMap<>();

    private IslandMapPreviewService() { }

    /**
     * Creates a vanilla map painted with the island preview.
     *
     * @param level dimension that must own the island
     * @param center the island center
     */
    public static class_1799 createMap(final class_3218 level, final class_2338 center) {
        final class_1923 startChunk = new class_1923(center);
        final IslandMapPreviewSavedData ledger = IslandMapPreviewSavedData.get(level.method_8503());
        // An unbound or foreign island yields an empty stack, so a second island never receives
        // paint.
        if (!ledger.bind(level.method_27983(), startChunk.method_8326(), startChunk.method_8328())) {
            return class_1799.field_8037;
        }
        final byte[] colors = preview(level, startChunk);
        final class_1799 map = class_1806.method_8005(level, center.method_10263(), center.method_10260(),
                SCALE, true, true);
        final class_9209 id = map.method_57824(class_9334.field_49646);
        final class_22 authority = class_1806.method_8001(map, level);
        // The raster is applied by rebuilding the map data from its own serialized form with a new
        // center and colors, then storing it under the same id.
        final class_22 terrain = centered(level, authority, startChunk, colors);
        level.method_17890(id, terrain);
        terrain.method_80();
        ledger.markRendered(id);
        markVersion(map);
        return map;
    }

    /**
     * Checks an island chart and repaints it if it predates the current terrain version.
     *
     * @return true when this map has been accepted as island paint
     */
    public static boolean observeMap(final class_3218 level, final class_1799 map, final class_2338 center) {
        // Only trade-pool island charts are considered; every other map is left alone.
        if (!HooliganTradePool.isRedDeathChartPresentation(map)) {
            return false;
        }
        final class_22 provided = class_1806.method_8001(map, level);
        final class_9209 id = map.method_57824(class_9334.field_49646);
        // Locked maps, maps at another scale, and maps from another dimension are rejected.
        if (provided == null || id == null || id.comp_2315() < 0
                || provided.field_17403 || provided.field_119 != SCALE
                || !provided.field_118.equals(level.method_27983())) {
            return false;
        }
        final int version = map.method_57825(
                class_9334.field_49628, class_9279.field_49302).method_57461().method_10550(VERSION_TAG);
        // Version 0 stands for a map without the tag; versions newer than this code are refused
        // rather than downgraded.
        if (version < 0 || version > VERSION) {
            return false;
        }
        final class_1923 startChunk = new class_1923(center);
        // From version 1 on, a map centered elsewhere is a different map, not a legacy chart
        // waiting to be recentered.
        if (version >= 1 && (provided.field_116 != startChunk.method_8326()
                || provided.field_115 != startChunk.method_8328())) {
            return false;
        }
        final IslandMapPreviewSavedData ledger = IslandMapPreviewSavedData.get(level.method_8503());
        if (!ledger.bind(level.method_27983(), startChunk.method_8326(), startChunk.method_8328())) {
            return false;
        }
        if (!ledger.hasRendered(id)) {
            // A current-version map that is not yet in the ledger is accepted as it is and is not
            // repainted.
            if (version >= VERSION) {
                ledger.markRendered(id);
                return true;
            }
            final byte[] colors = preview(level, startChunk);
            class_22 canonical = provided;
            // When the center already matches, the pixels are written in place, with index 128*row
            // + column.
            if (provided.field_116 == startChunk.method_8326() && provided.field_115 == startChunk.method_8328()) {
                for (int index = 0; index < colors.length; index++) {
                    canonical.method_32365(index % 128, index / 128, colors[index]);
                }
            } else {
                // Recenter a legacy map by replacing its saved data with the painted raster.
                canonical = centered(level, provided, startChunk, colors);
                level.method_17890(id, canonical);
                canonical.method_80();
            }
        }
        // Reached again for maps already rendered, so each map is repainted at most once.
        ledger.markRendered(id);
        markVersion(map);
        return true;
    }

    private static class_22 centered(final class_3218 level, final class_22 original,
            final class_1923 startChunk, final byte[] colors) {
        final class_2487 data = original.method_75(new class_2487(), level.method_30349());
        data.method_10569("xCenter", startChunk.method_8326());
        data.method_10569("zCenter", startChunk.method_8328());
        // Cloned so the saved map cannot share the cached preview array.
        data.method_10570("colors", colors.clone());
        return class_22.method_32371(data, level.method_30349());
    }

    private static byte[] preview(final class_3218 level, final class_1923 start) {
        final Context context = new Context(level.method_27983(), level.method_8412(), start,
                level.method_14178().method_12129().method_16398(), level.method_31600(), 5);
        // Only one raster is kept per server, and any change to the context replaces it.
        Preview cached = PREVIEWS.get(level.method_8503());
        if (cached == null || !cached.context.equals(context)) {
            cached = new Preview(context, IslandMapPreviewRenderer.render(
                    context.seed, context.start, context.seaLevel, context.maxBuildHeight));
            PREVIEWS.put(level.method_8503(), cached);
        }
        return cached.colors;
    }

    private static void markVersion(final class_1799 map) {
        if (map.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461()
                .method_10550(VERSION_TAG) != VERSION) {
            // Written only when it differs, so an item that is already current is left untouched.
            class_9279.method_57452(class_9334.field_49628, map, tag -> tag.method_10569(VERSION_TAG, VERSION));
        }
    }

    /**
     * Releases cached preview pixels for a stopping server.
     *
     * <p>Paint save data remains durable world state; only the in-memory cache is cleared.</p>
     */
    public static void stop(final MinecraftServer server) {
        PREVIEWS.remove(server);
    }

    private record Context(class_5321<class_1937> dimension, long seed, class_1923 start,
            int seaLevel, int maxBuildHeight, int generationVersion) { }

    private record Preview(Context context, byte[] colors) { }
}
