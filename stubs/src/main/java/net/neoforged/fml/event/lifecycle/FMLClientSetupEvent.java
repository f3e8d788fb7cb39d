// Stand-in for FML's FMLClientSetupEvent: posted on the mod bus during client setup; queued work runs at once on this single-threaded host.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // FML runs queued work later on the main thread, not inside the listener.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
