// Stand-in for Minecraft's FollowOwnerGoal (class_1350): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1350 extends class_1352 {
    private final class_1321 tameable;
    @Nullable private class_1309 owner;
    private final double speed;
    private final float minDistance;
    private final float maxDistance;
    private int updateCountdownTicks;

    public class_1350(class_1321 tameable, double speed, float minDistance, float maxDistance) {
        this.tameable = tameable;
        this.speed = speed;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_1309 candidate = tameable.method_35057();
        if (candidate == null || candidate.method_7325() || tameable.method_24345() || tameable.method_5858(candidate) < minDistance * minDistance) return false;
        owner = candidate;
        return true;
    }

    @Override
    public boolean method_6266() {
        return owner != null && !tameable.method_5942().method_6357() && !tameable.method_24345()
                && tameable.method_5858(owner) > maxDistance * maxDistance;
    }

    @Override
    public void method_6269() { updateCountdownTicks = 0; }

    @Override
    public void method_6270() {
        owner = null;
        tameable.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        if (owner == null) return;
        tameable.method_5988().method_6226(owner, 10.0F, tameable.method_5978());
        if (--updateCountdownTicks > 0) return;
        updateCountdownTicks = method_38847(10);
        if (tameable.method_60714()) {
            // Lands on the owner's exact coordinates; Minecraft tries free spots near the owner.
            tameable.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), tameable.method_36454(), tameable.method_36455());
            tameable.method_5942().method_6340();
        } else {
            tameable.method_5942().method_6335(owner, speed);
        }
    }
}
