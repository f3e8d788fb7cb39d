// Stand-in for BlueLib's MathValue: a keyframe value, constant unless it depends on runtime variables.
package software.bluelib.loader.geckolib.math;

@FunctionalInterface
public interface MathValue {
    double get();

    default boolean isMutable() {
        return false;
    }
}
