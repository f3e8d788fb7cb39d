/*
 * Holds the loaded dragon forms keyed by identifier and plugs into the BDAJsonDataRegistry
 * contract: Gson, with a ComponentAdapter for class_2561, turns files under the forms path into
 * DragonForm objects, and reload swaps in the new set and then notifies observers through the
 * shared observable. sync has an empty body, so this class sends nothing to a player.
 */
package com.vallerel.common.dragon.form;

import com.vallerel.common.data.BDAJsonDataRegistry;
import com.vallerel.core.api.json.adapter.ComponentAdapter;
import com.vallerel.core.api.reactive.BasicObservable;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;

public class DragonFormRegistry implements BDAJsonDataRegistry<DragonForm> {
    public static final DragonFormRegistry INSTANCE = new DragonFormRegistry();
    private final HashMap<class_2960, DragonForm> formsByIdentifier = new HashMap<>();

    private final BasicObservable<DragonFormRegistry> observable = new BasicObservable<>();

    @Override
    public GsonBuilder getGson() {
        return BDAJsonDataRegistry.super.getGson()
                .registerTypeAdapter(class_2561.class, new ComponentAdapter());
    }

    @Override
    public TypeToken<DragonForm> getTypeToken() {
        return TypeToken.get(DragonForm.class);
    }

    @Override
    public String getResourcePath() {
        return DragonForm.JSON_ID.method_12832();
    }

    @Override
    public void reload(Map<class_2960, DragonForm> pData) {
        // Clearing first makes each reload a full replacement, so forms missing from the new data
        // disappear.
        formsByIdentifier.clear();

        pData.forEach((identifier, species) -> {
            // Each form is stamped with the key it was loaded under, overwriting whatever value
            // parsing left in resourceLocation.
            species.resourceLocation = identifier;
            formsByIdentifier.put(identifier, species);
        });

        // Observers run only after the map is fully rebuilt, so they never see a partial set.
        observable.emit(this);
    }

    @Override
    public class_2960 getId() {
        return DragonForm.JSON_ID;
    }

    @Override
    public class_3264 getType() {
        return class_3264.field_14190;
    }

    @Override
    public void sync(class_3222 pPlayer) {

    }

    @Override
    public BasicObservable<DragonFormRegistry> getObservable() {
        return observable;
    }
}
