package com.vallerel.common;

public final class BDADeveloperTools {

    /**
     * Stays false until initialize is called.
     */
    private static boolean enabled;

    private BDADeveloperTools() {
    }

    public static void initialize(boolean pDevelopmentEnvironment) {
        enabled = pDevelopmentEnvironment;
    }

    /**
     * Whether current environment has capabilities for developer-specific features.
     */
    public static boolean enabled() {
        return enabled;
    }
}
