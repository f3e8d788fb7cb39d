// Stand-in for Minecraft's FeatureSet (class_7699): feature flags are not modelled; every set enables everything.
package net.minecraft;

public final class class_7699 {
}
