// Stand-in for Minecraft's ClientAdvancementManager (class_632): named by the code only to open the advancements screen.
package net.minecraft;

public class class_632 {
}
