package com.vallerel.core.api.net;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Metadata describing a packet and its handling.
 *
 * <p>
 * Provides:
 * <ul>
 *   <li>ID</li>
 *   <li>Decoder</li>
 *   <li>Handler</li>
 * </ul>
 * </p>
 *
 * @param <T> packet implementing Encodable
 */
public class PacketRegisterInfo<T extends NetworkPacket<T> & Encodable> {

    /**
     * Unique identifier for the custom payload.
     */
    @NotNull
    private final ResourceLocation id;

    /**
     * Function to decode the packet from a byte buffer.
     */
    @NotNull
    private final Function<@NotNull RegistryFriendlyByteBuf, @NotNull T> decoder;

    /**
     * The packet handler responsible for processing the packet.
     */
    @NotNull
    private final PacketHandler<@NotNull T> handler;

    /**
     * Type token for the payload.
     */
    @NotNull
    private final CustomPacketPayload.Type<@NotNull T> payloadId;

    /**
     * Stream codec for encoding/decoding packets.
     */
    @NotNull
    private final StreamCodec<@NotNull RegistryFriendlyByteBuf, @NotNull T> codec;

    /**
     * Constructs a packet registration info with a stream codec.
     *
     * @param payloadLocation id
     * @param packetDecoder   decoder
     * @param packetHandler   handler
     * @param streamCodec     stream codec for encoding/decoding, or null to use the default codec
     */
    public PacketRegisterInfo(@NotNull ResourceLocation payloadLocation,
                              @NotNull Function<@NotNull RegistryFriendlyByteBuf, @NotNull T> packetDecoder,
                              @NotNull PacketHandler<@NotNull T> packetHandler,
                              @Nullable StreamCodec<@NotNull RegistryFriendlyByteBuf, @NotNull T> streamCodec) {
        // Both constructors set the same fields; the payload type wraps the same location as id,
        // so getId() and getPayloadId() never disagree.
        this.id = payloadLocation;
        this.decoder = packetDecoder;
        this.handler = packetHandler;
        this.payloadId = new CustomPacketPayload.Type<>(payloadLocation);
        // A null stream codec falls back to the default built from encode and the decoder, so
        // passing null equals the three-argument constructor.
        this.codec = streamCodec != null ? streamCodec : createDefaultCodec(packetDecoder);
    }

    /**
     * Constructs a packet registration info using a default codec based on encode/decode.
     *
     * @param payloadLocation id
     * @param packetDecoder   decoder
     * @param packetHandler   handler
     */
    public PacketRegisterInfo(@NotNull ResourceLocation payloadLocation,
                              @NotNull Function<@NotNull RegistryFriendlyByteBuf, @NotNull T> packetDecoder,
                              @NotNull PacketHandler<@NotNull T> packetHandler) {
        this.id = payloadLocation;
        this.decoder = packetDecoder;
        this.handler = packetHandler;
        this.payloadId = new CustomPacketPayload.Type<>(payloadLocation);
        // With no codec given, writing always goes through the packet's own encode and reading
        // through the decoder, so the two must agree on field order.
        this.codec = createDefaultCodec(packetDecoder);
    }

    /**
     * Create a default stream codec using the packet's encode method and decoder.
     *
     * @param packetDecoder decoder
     * @return a default StreamCodec
     */
    @NotNull
    @Contract(pure = true)
    private StreamCodec<@NotNull RegistryFriendlyByteBuf, @NotNull T> createDefaultCodec(
            @NotNull Function<@NotNull RegistryFriendlyByteBuf, @NotNull T> packetDecoder) {
        // The encoder calls encode on the packet itself, which is why T is bounded by Encodable;
        // the decoder is wrapped as a method reference so its result is returned unchanged.
        return StreamCodec.of((buf, packet) -> packet.encode(buf), packetDecoder::apply);
    }

    /**
     * @return the resource location identifier
     */
    @NotNull
    @Contract(pure = true)
    public ResourceLocation getId() {
        return id;
    }

    /**
     * @return the packet decoder
     */
    @NotNull
    @Contract(pure = true)
    public Function<@NotNull RegistryFriendlyByteBuf, @NotNull T> getDecoder() {
        return decoder;
    }

    /**
     * @return the packet handler
     */
    @NotNull
    @Contract(pure = true)
    public PacketHandler<@NotNull T> getHandler() {
        return handler;
    }

    /**
     * @return the payload type identifier
     */
    @NotNull
    @Contract(pure = true)
    public CustomPacketPayload.Type<@NotNull T> getPayloadId() {
        return payloadId;
    }

    /**
     * @return the stream codec
     */
    @NotNull
    @Contract(pure = true)
    public StreamCodec<@NotNull RegistryFriendlyByteBuf, @NotNull T> getCodec() {
        return codec;
    }
}
