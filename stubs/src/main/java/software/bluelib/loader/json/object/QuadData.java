// Stand-in for BlueLib's QuadData: one textured face of a cube.
package software.bluelib.loader.json.object;

import java.util.List;

import net.minecraft.class_2350;

import software.bluelib.loader.json.deserialize.model.FaceUV;

public record QuadData(List<VertexData> vertices, class_2350 direction) {
    /**
     * Corners come top-left, top-right, bottom-right, bottom-left as seen from outside; the texture
     * rectangle (u, v, uSize, vSize, in texels) is laid on them the same way, mirrored left to right
     * and then turned clockwise as asked.
     */
    public static QuadData build(VertexData[] corners, float u, float v, float uSize, float vSize, FaceUV.Rotation rotation,
                                 float textureWidth, float textureHeight, boolean mirror, class_2350 direction) {
        float left = mirror ? u + uSize : u;
        float right = mirror ? u : u + uSize;
        float[][] uv = {{left, v}, {right, v}, {right, v + vSize}, {left, v + vSize}};
        VertexData[] out = new VertexData[4];
        for (int i = 0; i < 4; i++) {
            float[] texel = uv[Math.floorMod(i - rotation.steps(), 4)];
            out[i] = new VertexData(corners[i].position(), texel[0] / textureWidth, texel[1] / textureHeight);
        }
        return new QuadData(List.of(out), direction);
    }
}
