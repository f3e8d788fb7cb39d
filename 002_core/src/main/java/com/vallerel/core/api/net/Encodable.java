package com.vallerel.core.api.net;

import net.minecraft.class_9129;

import org.jetbrains.annotations.NotNull;

/**
 * <p>   可编码的类。</p>
 * <p>此接口是实现网络通信的重要接口之一，要实现网络包，必须实现此接口。</p>
 *
 * <br /><p>[可编码的类</p>
 */
@SuppressWarnings("unused")
public interface Encodable {
    /**
     * <p>   将此对象编码至数据流。</p>
     * <p>步骤应当与 {@link Decodable#decode} 一致。</p>
     *
     * <br /><p>[将此对象编码至数据流。
     */
    void encode(@NotNull class_9129 pBuf);
}
