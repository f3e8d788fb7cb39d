// Stand-in for BlueLib's BoneSnapshot: a saved rotation, offset and scale of one bone.
package software.bluelib.loader.animation.bone;

import software.bluelib.loader.cache.model.BoneCache;

public class BoneSnapshot {
    private float rotX, rotY, rotZ, offsetX, offsetY, offsetZ, scaleX, scaleY, scaleZ;

    public BoneSnapshot(BoneCache bone) {
        updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
        updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }

    public void updateOffset(float x, float y, float z) { offsetX = x; offsetY = y; offsetZ = z; }

    public void updateScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
