/*
 * Picks a dragon texture in a fixed order: the saddled texture when the dragon is saddled and that
 * texture exists, otherwise the base texture when it exists, otherwise a packaged fallback. The
 * short resolve supplies the packaged fallback and an existence check made through the client
 * instance, which treats a null client, null lookup or runtime failure as missing. The long form
 * takes both, so the choice can be made with any existence test.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.internal.BDAResource;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/// Falls back independently for the optional saddle and final base texture so a missing optional
/// reference cannot make an otherwise valid dragon disappear.
final class DragonSaddleTextureResolver {

    private static final class_2960 PACKAGED_FALLBACK =
            BDAResource.resource("textures/entity/fallback/fallback_0.png");

    private DragonSaddleTextureResolver() {
    }

    static class_2960 resolve(
            class_2960 pBase, @Nullable class_2960 pSaddled, boolean pIsSaddled) {
        return resolve(pBase, pSaddled, pIsSaddled, PACKAGED_FALLBACK,
                DragonSaddleTextureResolver::exists);
    }

    static class_2960 resolve(
            class_2960 pBase,
            @Nullable class_2960 pSaddled,
            boolean pIsSaddled,
            class_2960 pFallback,
            Predicate<class_2960> pExists) {
        Objects.requireNonNull(pBase, "pBase");
        Objects.requireNonNull(pFallback, "pFallback");
        Objects.requireNonNull(pExists, "pExists");

        if (pIsSaddled
                && pSaddled != null
                && pExists.test(pSaddled)) {
            return pSaddled;
        }
        // A missing saddled texture falls through to the base texture, not straight to the
        // fallback, so only the saddle layer is lost.
        return pExists.test(pBase) ? pBase : pFallback;
    }

    private static boolean exists(class_2960 pTexture) {
        try {
            class_310 minecraft = class_310.method_1551();
            return minecraft != null
                    && minecraft.method_1478() != null
                    && minecraft.method_1478().method_14486(pTexture).isPresent();
        } catch (RuntimeException pIgnored) {
            // Any runtime failure during the lookup counts as a missing texture, which sends
            // resolve to its next choice.
            return false;
        }
    }
}
