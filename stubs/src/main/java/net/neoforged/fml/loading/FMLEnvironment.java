// Stand-in for FML's FMLEnvironment: the side and whether this is a production run, set by the launcher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
