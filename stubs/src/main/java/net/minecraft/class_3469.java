// Stand-in for Minecraft's StatHandler (class_3469): a player's statistics, named by the code only to open the stats screen.
package net.minecraft;

public class class_3469 {
}
