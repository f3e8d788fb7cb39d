// Stand-in for Minecraft's LootTable (class_52): only named as a registry key type here; loot is not rolled.
package net.minecraft;

public final class class_52 {
}
