// Stand-in for Minecraft's LookControl (class_1333): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1333 {
    protected final class_1308 field_6361;
    protected float field_6359;
    protected float field_6358;
    protected int field_35103;
    protected double field_6364;
    protected double field_6363;
    protected double field_6362;

    public class_1333(class_1308 entity) { this.field_6361 = entity; }

    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        method_6230(entity.method_23317(), entity.method_23320(), entity.method_23321(), maxYawChange, maxPitchChange);
    }

    public void method_20248(double x, double y, double z) { method_6230(x, y, z, field_6361.method_20240(), field_6361.method_5978()); }

    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        field_6364 = x;
        field_6363 = y;
        field_6362 = z;
        field_6359 = maxYawChange;
        field_6358 = maxPitchChange;
        field_35103 = 2;
    }

    public void method_6231() {
        if (field_35103 > 0) {
            field_35103--;
            double dx = field_6364 - field_6361.method_23317();
            double dy = field_6363 - field_6361.method_23320();
            double dz = field_6362 - field_6361.method_23321();
            // For a target straight above or below, atan2(0, 0) turns the head to yaw -90 here;
            // Minecraft's LookControl leaves yaw alone when the horizontal offset is under 1.0E-5.
            float yaw = (float) (Math.atan2(dz, dx) * 57.2957763671875) - 90.0F;
            float pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
            field_6361.field_6241 = method_6229(field_6361.field_6241, yaw, field_6359);
            field_6361.method_36457(method_6229(field_6361.method_36455(), pitch, field_6358));
        } else {
            field_6361.field_6241 = method_6229(field_6361.field_6241, field_6361.field_6283, 10.0F);
        }
        if (!field_6361.method_5942().method_6357()) {
            field_6361.field_6241 = class_3532.method_20306(field_6361.field_6241, field_6361.field_6283, field_6361.method_5986());
        }
    }

    protected float method_6229(float from, float to, float max) {
        return from + class_3532.method_15363(class_3532.method_15393(to - from), -max, max);
    }
}
