/*
 * Holds one static, final DispatchObservable per server event type, grouped as lifecycle, data
 * pack, save, tick and player events. Each field is created once when the class initializes, so
 * every caller that reaches a field works with the same observable instance. The type parameter
 * ties each channel to one nested event class, so SERVER_STARTED carries only
 * ServerLifecycleEvent.Started values and SERVER_PLAYER_JOIN only ServerPlayerEvent.Join values.
 */
package com.vallerel.core.api.events;

import com.vallerel.core.api.events.types.server.ServerLifecycleEvent;
import com.vallerel.core.api.events.types.server.ServerTickEvent;
import com.vallerel.core.api.events.types.server.player.ServerPlayerEvent;
import com.vallerel.core.api.reactive.DispatchObservable;

import org.jetbrains.annotations.NotNull;

/**
 * Every member is a public static final field, so callers reach the channels through the class
 * name and never need an instance.
 */
public class MinecraftEvents {

    /* Server Lifecycle Events */

    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.Starting> SERVER_STARTING = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.Started> SERVER_STARTED = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.Stopping> SERVER_STOPPING = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.Stopped> SERVER_STOPPED = new DispatchObservable<>();

    /**
     * The data pack channels are separate from the start and stop channels even though they share
     * ServerLifecycleEvent's nested types, so a listener on one does not see the others.
     */
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.SyncDataPackContents> SYNC_DATA_PACK_CONTENTS = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.StartDataPackReload> START_DATA_PACK_RELOAD = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.EndDataPackReload> END_DATA_PACK_RELOAD = new DispatchObservable<>();

    /**
     * Before and after save are two separate channels, so code that needs both points of a save
     * must use both fields.
     */
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.BeforeSave> SERVER_BEFORE_SAVE = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerLifecycleEvent.AfterSave> SERVER_AFTER_SAVE = new DispatchObservable<>();

    /* Server Tick Events */

    @NotNull
    public static final DispatchObservable<ServerTickEvent.StartTick> SERVER_TICK_START = new DispatchObservable<>();
    /**
     * Start and end of a tick are likewise separate fields.
     */
    @NotNull
    public static final DispatchObservable<ServerTickEvent.EndTick> SERVER_TICK_END = new DispatchObservable<>();

    /* Server Player Events */

    @NotNull
    public static final DispatchObservable<ServerPlayerEvent.Join> SERVER_PLAYER_JOIN = new DispatchObservable<>();
    @NotNull
    public static final DispatchObservable<ServerPlayerEvent.Remove> SERVER_PLAYER_REMOVE = new DispatchObservable<>();
}
