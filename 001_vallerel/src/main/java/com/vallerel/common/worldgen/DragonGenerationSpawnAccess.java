/*
 * Exposes a level's DragonGenerationSpawnData; DragonGenerationSpawns casts server levels to this
 * interface to reach it.
 */
package com.vallerel.common.worldgen;

public interface DragonGenerationSpawnAccess {
    DragonGenerationSpawnData bda$dragonGenerationSpawnData();
}
