/*
 * Bundles what registering one packet type needs: its id, a decoder reading from the buffer, a
 * handler, a payload type made from that id, and a stream codec. Every field is final and set once
 * in a constructor, with only getters exposed, so one instance serves as a fixed description of
 * the packet. When no codec is given, one is assembled from the packet's own encode method and the
 * decoder.
 */
package com.vallerel.core.api.net;

import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>   网络包注册信息。</p>
 * <p>用于储存网络包注册信息。</p>
 *
 * <br /><p>[网络包注册信息。
 */
@SuppressWarnings("unused")
public class PacketRegisterInfo<T extends NetworkPacket<T> & Encodable> {
    /**
     * <p>   该数据包的ID。</p>
     *
     * <br /><p>[该数据包的ID。
     */
    @NotNull
    private final class_2960 id;

    /**
     * <p>   数据包的解码器。</p>
     *
     * <br /><p>[数据包的解码器。
     */
    @NotNull
    private final Function<@NotNull class_9129, @NotNull T> decoder;

    /**
     * <p>   数据包的处理器。</p>
     *
     * <br /><p>[数据包的处理器。
     */
    @NotNull
    private final PacketHandler<@NotNull T> handler;

    /**
     * 数据包的ID。
     */
    @NotNull
    private final class_8710.class_9154<@NotNull T> payloadId;

    /**
     * 数据包的编解码器。
     */
    @NotNull
    private final class_9139<@NotNull class_9129, @NotNull T> codec;

    /**
     * Passing null for pCodec gives the same result as the three-argument constructor.
     */
    public PacketRegisterInfo(@NotNull class_2960 pId,
                              @NotNull Function<@NotNull class_9129, @NotNull T> pDecoder,
                              @NotNull PacketHandler<@NotNull T> pHandler,
                              @Nullable class_9139<@NotNull class_9129, @NotNull T> pCodec) {
        this.id = pId;
        this.decoder = pDecoder;
        this.handler = pHandler;
        // Built from pId rather than taken from a packet, so it matches a packet's own getId only
        // when both use the same id.
        this.payloadId = new class_8710.class_9154<>(pId);
        // A codec supplied here is used as is and does not go through the decoder or the packet's
        // encode, though getDecoder still returns the decoder.
        this.codec = pCodec == null ? this.createDefaultCodec(pDecoder) : pCodec;
    }

    public PacketRegisterInfo(@NotNull class_2960 pId,
                              @NotNull Function<@NotNull class_9129, @NotNull T> pDecoder,
                              @NotNull PacketHandler<@NotNull T> pHandler) {
        this.id = pId;
        this.decoder = pDecoder;
        this.handler = pHandler;
        this.payloadId = new class_8710.class_9154<>(pId);
        this.codec = this.createDefaultCodec(pDecoder);
    }

    /**
     * <p>   创建默认的codec（编解码器）。</p>
     * <p>使用方法：</p>
     * <p><code>class_9139.method_56437({@code T#encode}, {@code T#decoder});</code></p>
     *
     * <br /><p>[创建默认的codec（编解码器）]</p>
     */
    @NotNull
    @Contract(pure = true)
    private class_9139<@NotNull class_9129, @NotNull T> createDefaultCodec(
            @NotNull Function<@NotNull class_9129, @NotNull T> pDecoder) {
        // The writing half calls the packet's encode and the reading half applies the decoder, so
        // the decoder must read fields in the order encode writes them or decoding misaligns.
        return class_9139.method_56437((pBuf, pPacket) -> pPacket.encode(pBuf), pDecoder::apply);
    }

    /**
     * <p>   获取数据包的唯一标识符（PacketID）。</p>
     *
     * <br /><p>[获取数据包的唯一标识符（PacketID）]</p>
     */
    @NotNull
    @Contract(pure = true)
    public class_2960 getId() {
        return this.id;
    }

    /**
     * <p>   获取该数据包的解码器{@link Function}对象。</p>
     *
     * <br /><p>[获取该数据包的解码器{@link Function}对象。]</p>
     */
    @NotNull
    @Contract(pure = true)
    public Function<@NotNull class_9129, @NotNull T> getDecoder() {
        return this.decoder;
    }

    /**
     * <p>   获取该数据包处理器{@link PacketHandler}对象。</p>
     *
     * <br /><p>[获取该数据包处理器{@link PacketHandler}对象。]</p>
     */
    @NotNull
    @Contract(pure = true)
    public PacketHandler<@NotNull T> getHandler() {
        return this.handler;
    }

    /**
     * <p>   获取数据包的ID。</p>
     *
     * <br /><p>[获取数据包的ID。]</p>
     */
    @NotNull
    @Contract(pure = true)
    public class_8710.class_9154<@NotNull T> getPayloadId() {
        // The same instance on every call, created once in the constructor.
        return this.payloadId;
    }

    /**
     * <p>   获取数据包的编解码器。</p>
     *
     * <br /><p>[获取数据包的编解码器。]</p>
     */
    @NotNull
    @Contract(pure = true)
    public class_9139<@NotNull class_9129, @NotNull T> getCodec() {
        return this.codec;
    }
}
