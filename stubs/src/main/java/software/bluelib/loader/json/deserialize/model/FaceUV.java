// Stand-in for BlueLib's FaceUV: only its rotation of a face's texture in 90 degree steps is used.
package software.bluelib.loader.json.deserialize.model;

public final class FaceUV {
    private FaceUV() {}

    public enum Rotation {
        NONE, CLOCKWISE_90, CLOCKWISE_180, CLOCKWISE_270;

        /** From degrees (0, 90, 180, 270); anything else is no rotation. */
        public static Rotation fromValue(int degrees) {
            return switch (Math.floorMod(degrees, 360)) {
                case 90 -> CLOCKWISE_90;
                case 180 -> CLOCKWISE_180;
                case 270 -> CLOCKWISE_270;
                default -> NONE;
            };
        }

        public int steps() {
            return ordinal();
        }
    }
}
