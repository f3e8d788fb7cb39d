// Stand-in for Minecraft's BodyControl (class_1330): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1330 {
    private final class_1308 entity;

    public class_1330(class_1308 entity) { this.entity = entity; }

    public void method_6224() {
        class_243 v = entity.method_18798();
        if (v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350 > 2.5E-7) {
            entity.field_6283 = entity.method_36454();
            entity.field_6241 = class_3532.method_20306(entity.field_6241, entity.field_6283, entity.method_5986());
        } else {
            // A still body turns at once here; Minecraft's BodyControl waits some ticks first.
            entity.field_6283 = class_3532.method_20306(entity.field_6283, entity.field_6241, entity.method_5986());
        }
    }
}
