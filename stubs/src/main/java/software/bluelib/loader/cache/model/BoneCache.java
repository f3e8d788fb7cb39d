// Stand-in for BlueLib's BoneCache: one bone of a baked model, with its live pose (rotation in radians, position, scale, visibility).
package software.bluelib.loader.cache.model;

import java.util.ArrayList;
import java.util.List;

import software.bluelib.loader.animation.bone.BoneSnapshot;

public class BoneCache {
    private final BoneCache parent;
    private final String name;
    private final List<BoneCache> children = new ArrayList<>();
    private final List<CubeCache> cubes;
    private final float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;
    private boolean hidden, childrenHidden;
    private final BoneSnapshot initialSnapshot;

    /** Adds itself to the parent's children; the pose it starts with is its initial snapshot. */
    public BoneCache(BoneCache parent, String name, float pivotX, float pivotY, float pivotZ,
                     float rotX, float rotY, float rotZ, List<CubeCache> cubes) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.cubes = cubes;
        if (parent != null) parent.children.add(this);
        this.initialSnapshot = new BoneSnapshot(this);
    }

    public String getName() { return name; }
    public BoneCache getParent() { return parent; }
    public List<BoneCache> getChildBones() { return children; }
    public List<CubeCache> getCubes() { return cubes; }
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public Float getScaleX() { return scaleX; }
    public Float getScaleY() { return scaleY; }
    public Float getScaleZ() { return scaleZ; }

    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }

    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }
    public void updatePosition(float x, float y, float z) { posX = x; posY = y; posZ = z; }
    public void updateScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; }

    /** Nothing here tracks pose changes, so there is nothing to clear. */
    public void resetStateChanges() { }

    public boolean isHidden() { return hidden; }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public void setChildrenHidden(boolean hidden) { this.childrenHidden = hidden; }
}
