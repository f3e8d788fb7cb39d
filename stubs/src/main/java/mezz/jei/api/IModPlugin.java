// Stand-in for JEI's IModPlugin: a plugin with an id that is told when the JEI runtime comes and goes.
package mezz.jei.api;

import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.class_2960;

public interface IModPlugin {
    class_2960 getPluginUid();

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }

    default void onRuntimeUnavailable() {
    }
}
