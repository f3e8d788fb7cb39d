/*
 * Contract for objects that fill their own state by reading from a buffer.
 */
package com.vallerel.core.api.net;

import net.minecraft.class_9129;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface Decodable {
    void decode(@NotNull class_9129 pBuf);
}
