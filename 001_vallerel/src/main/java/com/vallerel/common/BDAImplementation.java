/*
 * Lists what each platform layer must supply to the common code: registration hooks, spawn egg
 * factories, a finisher for class_1299 builders, loading of side-mod plugins, and access to the
 * network manager, the server and the environment. Only authorizeDragonEggBreeding has a default
 * body. The nested enums name the mod APIs, the pack activation modes and the runtime sides.
 */
package com.vallerel.common;

import com.vallerel.common.api.contract.BDAPlugin;
import com.vallerel.core.api.net.NetworkManager;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1429;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public interface BDAImplementation {

    void registerEntityTypes();

    void registerMobEffects();

    void registerBlocks();

    void registerBlockEntityTypes();

    void registerItems();

    void registerEntityAttributes();

    void registerDefaultPacks();

    void registerStats();

    void registerDataComponents();

    void registerWorldgenTypes();

    class_1826 createSpawnEgg(Supplier<? extends class_1299<? extends class_1308>> pEntityType, int pBackgroundColor, int pHighlightColor, class_1792.class_1793 pProperties);

    class_1826 createHooliganSpawnEgg(boolean pMale, int pBackgroundColor, int pHighlightColor, class_1792.class_1793 pProperties);

    <T extends class_1297> class_1299<T> buildEntityType(class_1299.class_1300<T> pBuilder, class_2960 pIdentifier);

    List<BDAPlugin> loadSideMods();

    ModAPI getAPI();

    NetworkManager getNetworkManager();

    /**
     * Marked nullable, so callers must handle a null server.
     */
    @Nullable
    MinecraftServer getServer();

    Environment getEnvironment();

    boolean isModInstalled(String pModId);

    /**
     * Returns true unless an implementation overrides it, so by default no parent pair or egg
     * position is refused.
     */
    default boolean authorizeDragonEggBreeding(class_3218 pLevel, class_1429 pFirstParent, class_1429 pSecondParent, class_2338 pEggPosition) {
        return true;
    }

    enum ModAPI {
        FABRIC, FORGE, NEOFORGE
    }

    enum PackActivation {
        DISABLED, ENABLED, ALWAYS_ENABLED
    }

    enum Environment {
        CLIENT, SERVER, COMMON
    }
}
