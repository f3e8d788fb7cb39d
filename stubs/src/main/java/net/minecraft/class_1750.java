// Stand-in for Minecraft's ItemPlacementContext (class_1750): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placementPos;

    public class_1750(class_1838 context) {
        super(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.getHitResult());
        class_2338 hitPos = context.getHitResult().method_17777();
        // Plain replaceable flag; Minecraft asks whether this placement may replace the state.
        this.placementPos = context.method_8045().method_8320(hitPos).method_45474() ? hitPos
                : hitPos.method_10093(context.getHitResult().method_17780());
    }

    @Override
    public class_2338 method_8037() {
        return placementPos;
    }

    public boolean method_7716() {
        return method_8045().method_8320(placementPos).method_45474();
    }
}
