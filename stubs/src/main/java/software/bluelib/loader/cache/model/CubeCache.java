// Stand-in for BlueLib's CubeCache: one baked cube, its pivot, rotation (radians), size, inflation and quads.
package software.bluelib.loader.cache.model;

import java.util.List;

import net.minecraft.class_243;

import software.bluelib.loader.json.object.QuadData;

public record CubeCache(class_243 pivot, class_243 rotation, class_243 size, Double inflate, List<QuadData> quads) {
}
