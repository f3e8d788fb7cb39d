// Stand-in for Minecraft's SynchronousResourceReloader (class_4013): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface class_4013 extends class_3302 {
    void method_14491(class_3300 manager);

    @Override
    default CompletableFuture<Void> method_25931(class_4045 synchronizer, class_3300 manager, class_3695 prepareProfiler,
                                                class_3695 applyProfiler, Executor prepareExecutor, Executor applyExecutor) {
        return synchronizer.method_18352(null).thenRunAsync(() -> method_14491(manager), applyExecutor);
    }
}
