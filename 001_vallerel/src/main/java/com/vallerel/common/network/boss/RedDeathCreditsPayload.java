/*
 * Defines a network message with no payload fields that only signals the red death credits event.
 * It is identified by the "red_death_credits" resource id. Its codec writes nothing and reads
 * nothing back.
 */
package com.vallerel.common.network.boss;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record RedDeathCreditsPayload() implements NetworkPacket<RedDeathCreditsPayload> {

    public static final class_2960 ID = BDAResource.resource("red_death_credits");
    public static final class_8710.class_9154<RedDeathCreditsPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * The decoder ignores the buffer and always builds a fresh empty instance, which matches
     * encode writing zero bytes.
     */
    public static final class_9139<class_9129, RedDeathCreditsPayload> CODEC = class_9139.method_56438(
            RedDeathCreditsPayload::encode,
            buffer -> new RedDeathCreditsPayload());

    /**
     * Intentionally empty: the packet's identity alone carries the message.
     */
    @Override
    public void encode(@NotNull class_9129 pBuffer) {
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }
}
