// Stand-in for NeoForge's BlockSnapshot: a block state captured at a position, which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public final class BlockSnapshot {
    private final class_1937 level;
    private final class_2338 pos;
    private final class_2680 state;
    private final int flags;

    private BlockSnapshot(class_1937 level, class_2338 pos, class_2680 state, int flags) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.flags = flags;
    }

    /** Captures the state now at pos; flags are the update flags of the change about to be made. */
    public static BlockSnapshot create(class_1937 level, class_2338 pos, int flags) {
        return new BlockSnapshot(level, pos, level.method_8320(pos), flags);
    }

    public class_1937 getLevel() {
        return level;
    }

    public class_2338 getPos() {
        return pos;
    }

    public class_2680 getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Only the block state comes back; NeoForge also restores block entity data.
     */
    public boolean restore(int flags) {
        return level.method_8652(pos, state, flags);
    }
}
