// Stand-in for BlueLib's KeyframeCache: one keyframe, from a start value to an end value over a length in ticks.
package software.bluelib.loader.cache.animations.keyframe;

public record KeyframeCache<T>(T startValue, T endValue, double length) {
}
