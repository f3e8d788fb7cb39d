package com.vallerel.common.entity.dragon;

/** Marker for entities dragons treat as threats. */
public interface DragonThreat {
}
