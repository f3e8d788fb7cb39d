package com.vallerel.common.api.storage;

/**
 * Marker interface for a dragon's storage location.
 */

public interface StorePosition {
}
