// Stand-in for BlueLib's RenderUtils: moves a pose stack to bones and cubes (model units are 1/16 block, angles radians).
package software.bluelib.client.utils;

import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.CubeCache;

public final class RenderUtils {
    private RenderUtils() {}

    public static void translateToPivotPoint(class_4587 pose, BoneCache bone) {
        pose.method_22904(bone.getPivotX() / 16.0D, bone.getPivotY() / 16.0D, bone.getPivotZ() / 16.0D);
    }

    public static void translateAwayFromPivotPoint(class_4587 pose, BoneCache bone) {
        pose.method_22904(-bone.getPivotX() / 16.0D, -bone.getPivotY() / 16.0D, -bone.getPivotZ() / 16.0D);
    }

    public static void translateToPivotPoint(class_4587 pose, CubeCache cube) {
        class_243 pivot = cube.pivot();
        pose.method_22904(pivot.field_1352 / 16.0D, pivot.field_1351 / 16.0D, pivot.field_1350 / 16.0D);
    }

    public static void translateAwayFromPivotPoint(class_4587 pose, CubeCache cube) {
        class_243 pivot = cube.pivot();
        pose.method_22904(-pivot.field_1352 / 16.0D, -pivot.field_1351 / 16.0D, -pivot.field_1350 / 16.0D);
    }

    /** Turns by the cube's rotation, Z then Y then X. */
    public static void rotateMatrixAroundCube(class_4587 pose, CubeCache cube) {
        class_243 rotation = cube.rotation();
        pose.method_22907(new Quaternionf().rotationZYX((float) rotation.field_1350, (float) rotation.field_1351, (float) rotation.field_1352));
    }

    /** Applies a bone's offset, then its rotation (Z, Y, X) and scale about its pivot. */
    public static void prepMatrixForBone(class_4587 pose, BoneCache bone) {
        pose.method_22904(bone.getPosX() / 16.0D, bone.getPosY() / 16.0D, bone.getPosZ() / 16.0D);
        translateToPivotPoint(pose, bone);
        pose.method_22907(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        pose.method_22905(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        translateAwayFromPivotPoint(pose, bone);
    }
}
