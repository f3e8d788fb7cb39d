// Stand-in for Fabric API's TriState: yes, no, or leave the decision to the game.
package net.fabricmc.fabric.api.util;

public enum TriState {
    FALSE,
    DEFAULT,
    TRUE
}
