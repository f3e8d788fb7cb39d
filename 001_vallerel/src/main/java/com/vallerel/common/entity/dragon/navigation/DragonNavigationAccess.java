package com.vallerel.common.entity.dragon.navigation;

/** Exposes a dragon's autonomous navigation and the owner currently driving it. */
public interface DragonNavigationAccess
{
    DragonAutonomousNavigation dragonNavigation();

    DragonNavigationSnapshot.Owner autonomousNavigationOwner();

    /**
     * Each call builds a fresh snapshot from the navigation.
     */
    default DragonNavigationSnapshot navigationSnapshot()
    {
        return this.dragonNavigation().snapshot();
    }
}
