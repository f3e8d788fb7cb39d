package com.vallerel.common.api.storage.hangar;

import com.vallerel.common.api.storage.StorePosition;

/**
 * the position inside the Hangar
 */
public class HangarPosition implements StorePosition {
}
