// Stand-in for Minecraft's DamageType (class_8110): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_8110(String msgId, float exhaustion) { }
