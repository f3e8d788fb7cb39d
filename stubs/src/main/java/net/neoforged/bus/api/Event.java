// Stand-in for NeoForge's bus Event: the base of every event posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
