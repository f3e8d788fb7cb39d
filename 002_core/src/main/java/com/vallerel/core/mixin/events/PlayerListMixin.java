/*
 * Posts player events from the player list: Join when placeNewPlayer returns and Remove when
 * remove is entered, each carrying the server from getServer.
 */
package com.vallerel.core.mixin.events;

import com.vallerel.core.api.events.MinecraftEvents;
import com.vallerel.core.api.events.types.server.player.ServerPlayerEvent;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3324.class)
public abstract class PlayerListMixin {

    /**
     * Abstract shadow that Mixin binds to the target's own getServer, so calls here return that
     * list's server.
     */
    @Shadow
    public abstract MinecraftServer getServer();

    /**
     * RETURN matches every return in placeNewPlayer, so Join fires on any normal exit.
     */
    @Inject(method = "placeNewPlayer", at = @At("RETURN"))
    private void firePlayerJoinEvent(class_2535 connection, class_3222 serverPlayer, class_8792 commonListenerCookie, CallbackInfo ci) {
        MinecraftEvents.SERVER_PLAYER_JOIN.post(new ServerPlayerEvent.Join(connection, serverPlayer, commonListenerCookie, this.getServer()));
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void firePlayerLeaveEvent(class_3222 serverPlayer, CallbackInfo ci) {
        // HEAD posts Remove before any of remove's own code runs.
        MinecraftEvents.SERVER_PLAYER_REMOVE.post(new ServerPlayerEvent.Remove(serverPlayer, this.getServer()));
    }

}
