// Stand-in for Minecraft's FuzzyPositions (class_5535): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import org.jetbrains.annotations.Nullable;

public final class class_5535 {
    private class_5535() { }

    public static class_2338 method_31541(class_5819 random, int horizontalRange, int verticalRange) {
        return new class_2338(random.method_43048(2 * horizontalRange + 1) - horizontalRange,
                random.method_43048(2 * verticalRange + 1) - verticalRange, random.method_43048(2 * horizontalRange + 1) - horizontalRange);
    }

    public static class_2338 method_31537(class_1314 entity, int horizontalRange, class_5819 random, class_2338 fuzz) {
        // The range and random arguments are ignored here and the offset is always added to the
        // entity's block position, whereas Minecraft first shifts it toward the entity's position
        // target if it has one.
        class_2338 origin = entity.method_24515();
        return new class_2338(origin.method_10263() + fuzz.method_10263(), origin.method_10264() + fuzz.method_10264(), origin.method_10260() + fuzz.method_10260());
    }

    @Nullable
    public static class_243 method_31543(Supplier<class_2338> candidates, ToDoubleFunction<class_2338> scorer) {
        double best = Double.NEGATIVE_INFINITY;
        class_2338 bestPos = null;
        for (int i = 0; i < 10; i++) {
            class_2338 pos = candidates.get();
            if (pos != null) {
                double score = scorer.applyAsDouble(pos);
                if (score > best) {
                    best = score;
                    bestPos = pos;
                }
            }
        }
        return bestPos == null ? null : class_243.method_24955(bestPos);
    }
}
