/*
 * Posts events on MinecraftEvents from hooks inside MinecraftServer: at the start of runServer,
 * right after its initServer call, at the start and end of stopServer, just before tickChildren
 * and at the end of tickServer, around reloadResources, and around saveEverything. Each hook casts
 * this to MinecraftServer and wraps it with the call's arguments in a new event object. The
 * shadowed resources field supplies the resource manager for both reload events. The reload-end
 * event waits until the reload future completes.
 */
package com.vallerel.core.mixin.events;

import com.vallerel.core.api.events.MinecraftEvents;
import com.vallerel.core.api.events.types.server.ServerLifecycleEvent;
import com.vallerel.core.api.events.types.server.ServerTickEvent;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    /**
     * Shadowed so the reload hooks can call resourceManager() on the server's resources at the
     * moment each hook runs.
     */
    @Shadow
    private MinecraftServer.class_6897 resources;

    @Inject(at = @At("HEAD"), method = "runServer")
    private void beforeRunServer(CallbackInfo ci) {
        // The (Object) cast lets this, declared as the mixin type, be cast to MinecraftServer,
        // which it is at runtime.
        MinecraftEvents.SERVER_STARTING.post(new ServerLifecycleEvent.Starting((MinecraftServer) (Object) this));
    }

    /**
     * With shift AFTER, Started is posted immediately after initServer returns; its boolean result
     * is not read, so the event fires whatever it returned.
     */
    @Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;initServer()Z", shift = At.Shift.AFTER), method = "runServer")
    private void afterInitServer(CallbackInfo ci) {
        MinecraftEvents.SERVER_STARTED.post(new ServerLifecycleEvent.Started((MinecraftServer) (Object) this));
    }

    @Inject(at = @At("HEAD"), method = "stopServer")
    private void beforeStopServer(CallbackInfo ci) {
        MinecraftEvents.SERVER_STOPPING.post(new ServerLifecycleEvent.Stopping((MinecraftServer) (Object) this));
    }

    /**
     * TAIL injects before the method's last return only, so Stopped is posted only on paths that
     * reach it.
     */
    @Inject(at = @At("TAIL"), method = "stopServer")
    private void afterStopServer(CallbackInfo ci) {
        MinecraftEvents.SERVER_STOPPED.post(new ServerLifecycleEvent.Stopped((MinecraftServer) (Object) this));
    }

    /**
     * Without a shift the hook runs just before tickChildren, not at the start of tickServer;
     * hasTimeLeft is passed on unchanged.
     */
    @Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;tickChildren(Ljava/util/function/BooleanSupplier;)V"), method = "tickServer")
    private void onStartTick(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        MinecraftEvents.SERVER_TICK_START.post(new ServerTickEvent.StartTick((MinecraftServer) (Object) this, hasTimeLeft));
    }

    @Inject(at = @At("TAIL"), method = "tickServer")
    private void onEndTick(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        MinecraftEvents.SERVER_TICK_END.post(new ServerTickEvent.EndTick((MinecraftServer) (Object) this, hasTimeLeft));
    }

    @Inject(method = "reloadResources", at = @At("HEAD"))
    private void startResourceReload(Collection<String> selectedIds, CallbackInfoReturnable<CompletableFuture<Void>> cir){
        // resourceManager() is read from resources as they stand when reloadResources is entered.
        MinecraftEvents.START_DATA_PACK_RELOAD.post(new ServerLifecycleEvent.StartDataPackReload((MinecraftServer) (Object) this, this.resources.resourceManager(), selectedIds));
    }

    @Inject(method = "reloadResources", at = @At("TAIL"))
    private void endResourceReload(Collection<String> selectedIds, CallbackInfoReturnable<CompletableFuture<Void>> cir){
        // Fire the end event on the server thread once the reload future completes
        cir.getReturnValue()
                .handleAsync((ignored, error) -> {
                    // error == null marks a successful reload, and resources is read again when
                    // this handler runs, not when the reload began; passing the server as the
                    // executor queues the handler on its task queue.
                    MinecraftEvents.END_DATA_PACK_RELOAD.post(new ServerLifecycleEvent.EndDataPackReload((MinecraftServer) (Object) this, this.resources.resourceManager(), selectedIds, error == null));
                    // The handler's own future is discarded, so returning ignored does not change
                    // the future that reloadResources hands back.
                    return ignored;
                }, (MinecraftServer) (Object) this);
    }

    @Inject(method = "saveEverything", at = @At("HEAD"))
    private void startSave(boolean suppressLogs, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir){
        // Only flush and force reach the event; suppressLogs is dropped.
        MinecraftEvents.SERVER_BEFORE_SAVE.post(new ServerLifecycleEvent.BeforeSave((MinecraftServer) (Object) this, flush, force));
    }

    @Inject(method = "saveEverything", at = @At("TAIL"))
    private void endSave(boolean suppressLogs, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir){
        // TAIL places this before the final return, after the save work and before the result
        // reaches callers.
        MinecraftEvents.SERVER_AFTER_SAVE.post(new ServerLifecycleEvent.AfterSave((MinecraftServer) (Object) this, flush, force));
    }

}
