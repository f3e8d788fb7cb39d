// Stand-in for BlueLib's Fabric client entrypoint: adds its model and animation loading to the client resource reload.
package software.bluelib;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;

import software.bluelib.loader.json.BlueResourceReloader;

public final class BlueLibFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(BlueResourceReloader.INSTANCE);
    }
}
