package com.vallerel.core.api.net;

/**
 * Common base type of client and server packet handlers.
 *
 * @param <T> the packet type handled
 */
public interface PacketHandler<T extends NetworkPacket<T>> {

}
