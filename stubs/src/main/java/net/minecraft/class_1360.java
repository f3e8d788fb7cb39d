// Stand-in for Minecraft's SitOnOwnerShoulderGoal (class_1360): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1360 extends class_1352 {
    private final class_1471 tameable;
    private class_3222 owner;
    private boolean mounted;

    public class_1360(class_1471 tameable) { this.tameable = tameable; }

    @Override
    public boolean method_6264() {
        if (!(tameable.method_35057() instanceof class_3222 player)) return false;
        // Minecraft's goal also refuses an owner in powder snow; this stub does not check it.
        boolean free = !player.method_7325() && !player.method_31549().field_7479 && !player.method_5799();
        return !tameable.method_24345() && free && tameable.method_6626();
    }

    @Override
    public boolean method_6267() { return !mounted; }

    @Override
    public void method_6269() {
        owner = (class_3222) tameable.method_35057();
        mounted = false;
    }

    @Override
    public void method_6268() {
        if (mounted || tameable.method_6172() || owner == null) return;
        if (tameable.method_5829().method_994(owner.method_5829())) mounted = tameable.method_6627(owner);
    }
}
