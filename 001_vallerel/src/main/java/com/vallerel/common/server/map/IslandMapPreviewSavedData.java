package com.vallerel.common.server.map;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_9209;
import net.minecraft.server.MinecraftServer;

/**
 * Server-only receipt book for island map paint.
 *
 * <p>A dimension and center are absent until the first successful bind. Any malformed save
 * causes a read-only load that writes the original tag back unchanged.</p>
 */
public final class IslandMapPreviewSavedData extends class_18 {
    public static final String FILE_ID = "bda_island_map_previews";
    private static final class_18.class_8645<IslandMapPreviewSavedData> FACTORY =
            new class_18.class_8645<>(IslandMapPreviewSavedData::new,
                    IslandMapPreviewSavedData::load, class_4284.field_45077);

    private final Set<Integer> rendered = new HashSet<>();
    private String dimension;
    private int centerX;
    private int centerZ;
    private class_2487 readOnlySource;

    public static IslandMapPreviewSavedData get(final MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(FACTORY, FILE_ID);
    }

    /**
     * Binds the ledger to the one island allowed to receive map paint.
     *
     * @return whether this request may enter the render path
     */
    public boolean bind(final class_5321<class_1937> level, final int centerChunkX,
            final int centerChunkZ) {
        // A save that failed to load never binds, so it can never be overwritten or receive paint.
        if (readOnlySource != null || !validCenter(centerChunkX) || !validCenter(centerChunkZ)) {
            return false;
        }
        // Once bound, only the same dimension and center are accepted; any other island is refused
        // for the life of the save.
        if (dimension != null) {
            return dimension.equals(level.method_29177().toString())
                    && centerX == centerChunkX && centerZ == centerChunkZ;
        }
        dimension = level.method_29177().toString();
        centerX = centerChunkX;
        centerZ = centerChunkZ;
        method_80();
        return true;
    }

    /**
     * Returns true only for a previously receipted map.
     *
     * @param id vanilla map ID component
     */
    public boolean hasRendered(final class_9209 id) {
        return rendered.contains(id.comp_2315());
    }

    /** Records one map as rendered. */
    public void markRendered(final class_9209 id) {
        // Maps are recorded only after a bind, and a duplicate id causes no extra write.
        if (readOnlySource == null && dimension != null && id.comp_2315() >= 0
                && rendered.add(id.comp_2315())) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(final class_2487 tag, final class_7225.class_7874 registries) {
        // A malformed load is written back as a copy of the tag it was read from, so saving never
        // alters a damaged file.
        if (readOnlySource != null) {
            return readOnlySource.method_10553();
        }
        tag.method_10569("SchemaVersion", 1);
        if (dimension != null) {
            tag.method_10582("Dimension", dimension);
            tag.method_10569("CenterX", centerX);
            tag.method_10569("CenterZ", centerZ);
        }
        // Sorted, so the same set always serializes to the same array.
        tag.method_10539("RenderedMaps", rendered.stream().mapToInt(Integer::intValue).sorted().toArray());
        return tag;
    }

    public static IslandMapPreviewSavedData load(final class_2487 tag,
            final class_7225.class_7874 registries) {
        IslandMapPreviewSavedData data = new IslandMapPreviewSavedData();
        // Tag type 3 is int, 11 is int array and 8 is string; a missing or mistyped field fails
        // validation instead of taking a default.
        boolean valid = tag.method_10573("SchemaVersion", 3) && tag.method_10550("SchemaVersion") == 1
                && tag.method_10573("RenderedMaps", 11);
        if (tag.method_10545("Dimension")) {
            data.dimension = tag.method_10558("Dimension");
            data.centerX = tag.method_10550("CenterX");
            data.centerZ = tag.method_10550("CenterZ");
            valid &= tag.method_10573("Dimension", 8) && class_2960.method_12829(data.dimension) != null
                    && tag.method_10573("CenterX", 3) && tag.method_10573("CenterZ", 3)
                    && validCenter(data.centerX) && validCenter(data.centerZ);
        } else {
            // A center without an identity, or an orphaned identity, is corruption rather than
            // an uninitialized receipt book.
            valid &= !tag.method_10545("CenterX") && !tag.method_10545("CenterZ");
        }
        for (final int id : tag.method_10561("RenderedMaps")) {
            // Ids must be nonnegative and unique, and any id without a bound dimension marks the
            // whole tag as invalid.
            valid &= id >= 0 && data.dimension != null && data.rendered.add(id);
        }
        if (!valid) {
            // Any failure discards everything that was parsed and keeps only the raw tag.
            data = new IslandMapPreviewSavedData();
            data.readOnlySource = tag.method_10553();
        }
        return data;
    }

    private static boolean validCenter(final int value) {
        // Centers must be chunk-aligned block coordinates and must keep the same 528-block margin
        // the renderer requires.
        return Math.abs((long) value) + 528L <= 30_000_000L && value % 16 == 0;
    }
}
