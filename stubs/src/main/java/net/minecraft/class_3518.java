// Stand-in for Minecraft's JsonHelper (class_3518): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class class_3518 {
    private class_3518() {
    }

    public static int method_15260(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a Int");
        if (!json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isNumber())
            throw new JsonSyntaxException("Expected " + key + " to be a Int, was " + json.get(key));
        return json.get(key).getAsInt();
    }

    public static int method_15282(JsonObject json, String key, int fallback) {
        return json.has(key) ? method_15260(json, key) : fallback;
    }
}
