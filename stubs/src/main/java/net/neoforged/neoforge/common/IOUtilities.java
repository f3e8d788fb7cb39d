// Stand-in for NeoForge's IOUtilities: the stand-in writes saved data synchronously, so no IO work is ever pending.
package net.neoforged.neoforge.common;

public final class IOUtilities {
    private IOUtilities() {
    }

    /**
     * Returns at once, unlike NeoForge, which waits for pending IO.
     */
    public static void waitUntilIOWorkerComplete() {
    }
}
