// Stand-in for Minecraft's IntegratedServer (class_1132): the server a singleplayer client runs, maybe opened to LAN.
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private boolean openToLan;

    public class_1132(Path saveDirectory, class_5455 registryManager, long seed) {
        super(saveDirectory, registryManager, seed);
    }

    public boolean method_3860() {
        return openToLan;
    }

    public void setOpenToLan(boolean openToLan) {
        this.openToLan = openToLan;
    }
}
