// Stand-in for Minecraft's BirdNavigation (class_1407): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1407 extends class_1408 {
    /**
     * Land node maker here; Minecraft's uses a bird one.
     */
    public class_1407(class_1308 entity, class_1937 world) { super(entity, world); }

    @Override
    protected boolean method_6358() { return true; }

    public void method_6332(boolean canPathThroughDoors) { field_6678.method_20(canPathThroughDoors); }

    public void method_6331(boolean canEnterOpenDoors) { field_6678.method_15(canEnterOpenDoors); }
}
