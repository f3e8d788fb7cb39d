// Stand-in for Minecraft's FlightMoveControl (class_1331): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1331 extends class_1335 {
    private final int maxPitchChange;
    private final boolean noGravity;

    public class_1331(class_1308 entity, int maxPitchChange, boolean noGravity) {
        super(entity);
        this.maxPitchChange = maxPitchChange;
        this.noGravity = noGravity;
    }

    @Override
    public void method_6240() {
        if (field_6374 != class_1336.field_6378) {
            if (!noGravity) field_6371.method_5875(false);
            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
            return;
        }
        field_6374 = class_1336.field_6377;
        field_6371.method_5875(true);
        double dx = field_6370 - field_6371.method_23317();
        double dy = field_6369 - field_6371.method_23318();
        double dz = field_6367 - field_6371.method_23321();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        field_6371.method_36456(method_6238(field_6371.method_36454(), yaw, 90.0F));
        float speed = (float) (field_6372 * field_6371.method_45325(field_6371.method_24828() ? class_5134.field_23719 : class_5134.field_23720));
        field_6371.method_6125(speed);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) > 1.0E-5 || Math.abs(horizontal) > 1.0E-5) {
            float pitch = (float) -(Math.atan2(dy, horizontal) * 57.2957763671875);
            field_6371.method_36457(method_6238(field_6371.method_36455(), pitch, maxPitchChange));
            field_6371.method_5976(dy > 0.0 ? speed : -speed);
        }
    }
}
