/*
 * A minimal BDAJsonDataRegistry for server data of JsonObject values. It only keeps whatever map
 * its reload receives, in the public data field, where tests read it.
 */
package com.vallerel.common.data;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.vallerel.core.api.reactive.BasicObservable;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;

/** Another mod's server data registry: every JSON file under its folder, by file name. */
public final class JsonFilesRegistry implements BDAJsonDataRegistry<JsonObject> {
    private final class_2960 id;
    private final String path;
    /**
     * Stays null until reload is called, so a test can see that no map was delivered.
     */
    public Map<class_2960, JsonObject> data;

    public JsonFilesRegistry(class_2960 id, String path) {
        this.id = id;
        this.path = path;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public class_3264 getType() {
        return class_3264.field_14190;
    }

    @Override
    public BasicObservable<JsonFilesRegistry> getObservable() {
        // A new BasicObservable is made on every call, so nothing registered on one is kept for
        // the next.
        return new BasicObservable<>();
    }

    @Override
    public void sync(class_3222 player) {
    }

    @Override
    public TypeToken<JsonObject> getTypeToken() {
        return TypeToken.get(JsonObject.class);
    }

    @Override
    public String getResourcePath() {
        return path;
    }

    @Override
    public void reload(Map<class_2960, JsonObject> data) {
        // The map is stored as given, not copied.
        this.data = data;
    }
}
