// Stand-in for BlueLib's ModelCache: a baked model as its tree of bones.
package software.bluelib.loader.cache.model;

import java.util.List;
import java.util.Optional;

public record ModelCache(List<BoneCache> topLevelBones) {
    public Optional<BoneCache> getBone(String name) {
        return find(topLevelBones, name);
    }

    private static Optional<BoneCache> find(List<BoneCache> bones, String name) {
        for (BoneCache bone : bones) {
            if (bone.getName().equals(name)) return Optional.of(bone);
            Optional<BoneCache> child = find(bone.getChildBones(), name);
            if (child.isPresent()) return child;
        }
        return Optional.empty();
    }
}
