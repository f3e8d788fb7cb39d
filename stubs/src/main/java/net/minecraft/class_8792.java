// Stand-in for Minecraft's ConnectedClientData (class_8792): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_8792(com.mojang.authlib.GameProfile gameProfile) {
}
