// Stand-in for Minecraft's NbtScannable (class_6830): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public interface class_6830 {
    CompletableFuture<Void> method_39795(class_1923 pos, class_6836 scanner);
}
