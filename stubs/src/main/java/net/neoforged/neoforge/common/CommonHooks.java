// Stand-in for NeoForge's CommonHooks: placing an item into the world with its block changes captured, and put back if a listener cancels.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1269;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    public static class_1269 onPlaceItemIntoWorld(class_1838 context) {
        class_1937 level = context.method_8045();
        level.captureBlockSnapshots = true;
        class_1269 result;
        try {
            result = context.method_8041().method_7909().method_7884(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        List<BlockSnapshot> snapshots = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        boolean canceled = false;
        // NeoForge posts one multi-place event for several captured blocks; here each gets its
        // own.
        for (BlockSnapshot snapshot : snapshots) {
            canceled |= NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot)).isCanceled();
        }
        // Unlike NeoForge, the used stack is not put back.
        if (canceled) {
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                level.restoringBlockSnapshots = true;
                try {
                    snapshots.get(i).restore(snapshots.get(i).getFlags() | 2);
                } finally {
                    level.restoringBlockSnapshots = false;
                }
            }
            return class_1269.field_5814;
        }
        return result;
    }
}
