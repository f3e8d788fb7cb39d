// Stand-in for Minecraft's LongDoorInteractGoal (class_4255): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_4255 extends class_1352 {
    protected final class_1308 mob;
    private final boolean field_19004;
    private int field_19005;

    public class_4255(class_1308 mob, boolean delayedClose) {
        this.mob = mob;
        this.field_19004 = delayedClose;
    }

    @Override
    public boolean method_6264() { return false; }

    @Override
    public boolean method_6266() { return field_19004 && field_19005 > 0; }

    @Override
    public void method_6269() { field_19005 = 20; }

    @Override
    public void method_6268() { field_19005--; }
}
