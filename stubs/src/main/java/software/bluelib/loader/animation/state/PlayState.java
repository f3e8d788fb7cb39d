// Stand-in for BlueLib's PlayState: what an animation predicate answers each tick.
package software.bluelib.loader.animation.state;

public enum PlayState {
    PLAY,
    STOP
}
