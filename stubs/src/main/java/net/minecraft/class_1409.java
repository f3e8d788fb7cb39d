// Stand-in for Minecraft's MobNavigation (class_1409): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1409 extends class_1408 {
    public class_1409(class_1308 entity, class_1937 world) { super(entity, world); }

    @Override
    protected boolean method_6358() { return field_6684.method_24828() || field_6684.method_5799() || field_6684.method_5765(); }

    public void method_6363(boolean canPathThroughDoors) { field_6678.method_20(canPathThroughDoors); }

    public void method_35139(boolean canEnterOpenDoors) { field_6678.method_15(canEnterOpenDoors); }
}
