// Stand-in for Minecraft's ExplosiveProjectileEntity (class_1668): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_1668 extends class_1676 {
    public double field_51893 = 0.1;

    protected class_1668(class_1299<? extends class_1668> type, class_1937 world) { super(type, world); }

    protected class_1668(class_1299<? extends class_1668> type, double x, double y, double z, class_243 velocity, class_1937 world) {
        this(type, world);
        method_5808(x, y, z, method_36454(), method_36455());
        method_18799(velocity.method_1029().method_1021(field_51893));
    }

    protected class_1668(class_1299<? extends class_1668> type, class_1309 owner, class_243 velocity, class_1937 world) {
        this(type, owner.method_23317(), owner.method_23318(), owner.method_23321(), velocity, world);
        method_7432(owner);
        method_5710(owner.method_36454(), owner.method_36455());
    }

    @Override
    public void method_5773() {
        class_1297 owner = method_24921();
        if (!method_37908().field_9236 && owner != null && owner.method_31481()) {
            method_31472();
            return;
        }
        super.method_5773();
        if (method_7468()) method_5639(1.0F);
        // Drag stays at method_7466 even in water, where Minecraft slows the projectile with 0.8
        // instead.
        moveAndCollide(0.0F, method_7466());
        if (!method_31481() && field_51893 > 0.0 && method_18798().method_1027() > 0.0) {
            method_18799(method_18798().method_1019(method_18798().method_1029().method_1021(field_51893)));
        }
    }

    protected float method_7466() { return 0.95F; }

    protected boolean method_7468() { return true; }

    /**
     * Null here, so no trail particles; Minecraft returns smoke.
     */
    @Nullable
    protected class_2394 method_7467() { return null; }
}
