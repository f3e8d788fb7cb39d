/*
 * Registers with JEI through the @JeiPlugin annotation and keeps the runtime that JEI hands over
 * in a static field, so other code can reach it between the two availability callbacks.
 */
package com.vallerel.common.integration.jei;

import com.vallerel.common.internal.BDAResource;

import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;

@JeiPlugin
public class BDAJeiPlugin implements IModPlugin
{
    private static final Set<BDAJeiProvider> providers = Set.of(
    );

    public static final class_2960 ID = BDAResource.resource("jei_plugin");

    /**
     * Null until onRuntimeAvailable runs and null again after onRuntimeUnavailable, so any reader
     * must check for null first.
     */
    public static IJeiRuntime jeiRuntime;

    @Override
    public void onRuntimeAvailable(@NotNull IJeiRuntime pJeiRuntime)
    {
        IModPlugin.super.onRuntimeAvailable(pJeiRuntime);
        jeiRuntime = pJeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable()
    {
        IModPlugin.super.onRuntimeUnavailable();
        jeiRuntime = null;
    }

    public @NotNull class_2960 getPluginUid()
    {
        return ID;
    }
}
