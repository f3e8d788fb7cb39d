// Stand-in for Minecraft's Heightmap (class_2902): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.function.Predicate;

public final class class_2902 {
    private class_2902() {
    }

    public enum class_2903 {
        /**
         * These tests look only at air, fluid and one tag; several of the game's heightmaps ask
         * whether a block blocks movement, so a flower counted here is skipped there.
         */
        field_13194(state -> !state.method_26215()),
        field_13202(state -> !state.method_26215()),
        field_13195(state -> !state.method_26215() && state.method_26227().method_15769()),
        field_13200(state -> !state.method_26215() && state.method_26227().method_15769()),
        field_13197(state -> !state.method_26215()),
        field_13203(state -> !state.method_26215() && !state.method_26164(class_3481.field_15503));

        private final Predicate<class_2680> field_16568;

        class_2903(Predicate<class_2680> blockPredicate) {
            this.field_16568 = blockPredicate;
        }

        public Predicate<class_2680> method_16402() {
            return field_16568;
        }
    }
}
