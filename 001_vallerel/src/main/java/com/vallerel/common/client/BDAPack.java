/*
 * Record describing a pack by id, display name, pack type, activation behaviour and required mod
 * ids.
 */
package com.vallerel.common.client;

import com.vallerel.common.BDAImplementation;

import java.util.Collections;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_3264;

public record BDAPack(
    String id,
    String name,
    class_3264 packType,
    BDAImplementation.PackActivation activationBehaviour,
    Set<String> neededMods
) {
    public BDAPack(String id, String name, class_3264 packType, BDAImplementation.PackActivation activationBehaviour) {
        // Shorthand for packs that need no mods: neededMods becomes an empty immutable set.
        this(id, name, packType, activationBehaviour, Collections.emptySet());
    }
    
    public class_2561 getDisplayName() {
        return class_2561.method_43470(this.name);
    }
}
