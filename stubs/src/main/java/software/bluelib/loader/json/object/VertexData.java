// Stand-in for BlueLib's VertexData: a quad corner, in the units of the box it was made from (blocks for baked cubes), with its texture coordinates as fractions of the texture.
package software.bluelib.loader.json.object;

import org.joml.Vector3f;

public record VertexData(Vector3f position, Float texU, Float texV) {
}
