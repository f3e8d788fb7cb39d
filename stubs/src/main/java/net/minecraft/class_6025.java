// Stand-in for Minecraft's Tameable (class_6025): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface class_6025 {
    @Nullable
    UUID method_6139();

    class_1924 method_48926();

    @Nullable
    default class_1309 method_35057() {
        UUID owner = method_6139();
        return owner == null ? null : method_48926().method_18470(owner);
    }
}
