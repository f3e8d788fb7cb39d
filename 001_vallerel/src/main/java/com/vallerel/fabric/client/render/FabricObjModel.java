/*
 * Parses a narrow subset of the OBJ text format into a fixed list of textured quads and writes
 * them to a vertex consumer. load reads every line once, collecting positions, texture coordinates
 * and unit normals in declaration order and storing faces as index records checked against the
 * counts seen so far. After the whole file it demands exact position, UV and face counts, then
 * resolves each face into four vertices, filling absent normals with the face normal. The model is
 * immutable, so render can be called repeatedly and emits the same 456 vertices each time.
 */
package com.vallerel.fabric.client.render;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

final class FabricObjModel {
    /**
     * Counts are checked exactly after parsing, so a mesh with any other totals is rejected; 456
     * equals the 114 quads times four corners. The number of normals is not checked.
     */
    static final int EXPECTED_POSITION_COUNT = 456;
    static final int EXPECTED_UV_COUNT = 456;
    static final int EXPECTED_QUAD_COUNT = 114;

    private final List<Quad> quads;

    private FabricObjModel(List<Quad> quads) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list never
        // reach the model.
        this.quads = List.copyOf(quads);
    }

    static FabricObjModel load(BufferedReader reader) throws IOException {
        List<Position> positions = new ArrayList<>();
        List<TextureCoordinate> textureCoordinates = new ArrayList<>();
        List<Normal> normals = new ArrayList<>();
        List<PendingFace> faces = new ArrayList<>();
        String line;
        // Every line read is counted, blank and comment lines included, so reported numbers match
        // the file.
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            String stripped = line.trim();
            if (stripped.isEmpty() || stripped.startsWith("#")) {
                continue;
            }
            // The line is already trimmed and non-empty, so parts[0] is always the directive
            // keyword.
            String[] parts = stripped.split("\\s+");
            switch (parts[0]) {
                case "v" -> {
                    // Only a minimum count is enforced: 'v 1 2 3 1' passes and the fourth number
                    // is ignored, and the same holds for vt and vn.
                    requirePartCount(parts, 4, lineNumber, "position");
                    positions.add(new Position(
                            parseFiniteFloat(parts[1], lineNumber),
                            parseFiniteFloat(parts[2], lineNumber),
                            parseFiniteFloat(parts[3], lineNumber)));
                }
                case "vt" -> {
                    requirePartCount(parts, 3, lineNumber, "texture coordinate");
                    textureCoordinates.add(new TextureCoordinate(
                            parseFiniteFloat(parts[1], lineNumber),
                            parseFiniteFloat(parts[2], lineNumber)));
                }
                case "vn" -> {
                    requirePartCount(parts, 4, lineNumber, "normal");
                    // Normals are made unit length as they are read, and a zero-length normal
                    // fails on this line.
                    normals.add(new Normal(
                            parseFiniteFloat(parts[1], lineNumber),
                            parseFiniteFloat(parts[2], lineNumber),
                            parseFiniteFloat(parts[3], lineNumber))
                            .normalized(lineNumber));
                }
                case "f" -> {
                    // Five tokens means the keyword plus four corners, so triangles and larger
                    // polygons are refused.
                    if (parts.length != 5) {
                        throw malformed(lineNumber, "round-shield faces must contain exactly four vertices");
                    }
                    // Sizes are taken at the moment the face is read, so a face can only refer to
                    // data declared above it, and negative indices count back from that point.
                    faces.add(new PendingFace(
                            parseFaceVertex(parts[1], positions.size(), textureCoordinates.size(), normals.size(), lineNumber),
                            parseFaceVertex(parts[2], positions.size(), textureCoordinates.size(), normals.size(), lineNumber),
                            parseFaceVertex(parts[3], positions.size(), textureCoordinates.size(), normals.size(), lineNumber),
                            parseFaceVertex(parts[4], positions.size(), textureCoordinates.size(), normals.size(), lineNumber),
                            lineNumber));
                }
                case "o" -> {
                    // Object names are ignored.
                }
                case "usemtl" -> {
                    // The material line must be exactly 'usemtl shield'; no other material and no
                    // trailing token is accepted.
                    if (parts.length != 2 || !"shield".equals(parts[1])) {
                        throw malformed(lineNumber, "only the shield material is supported");
                    }
                }
                // Any other keyword, such as 'g', 's' or 'mtllib', aborts the load.
                default -> throw malformed(lineNumber, "unsupported OBJ directive '" + parts[0] + "'");
            }
        }

        // Totals are compared only once the reader is exhausted, so a file that ends early fails
        // here even if every line it had parsed.
        if (positions.size() != EXPECTED_POSITION_COUNT
                || textureCoordinates.size() != EXPECTED_UV_COUNT
                || faces.size() != EXPECTED_QUAD_COUNT) {
            throw new IOException(
                    "Unexpected BDA round-shield topology: positions=" + positions.size()
                            + ", uvs=" + textureCoordinates.size()
                            + ", quads=" + faces.size());
        }

        // Emit each source quad directly; vertices without a normal use the face normal.
        List<Quad> quads = new ArrayList<>(faces.size());
        for (PendingFace face : faces) {
            Position first = positions.get(face.first().positionIndex());
            Position second = positions.get(face.second().positionIndex());
            Position third = positions.get(face.third().positionIndex());
            // The face normal comes from the first three corners and is computed for every face,
            // even when all four corners carry their own normals. A face whose first three corners
            // are collinear therefore fails the load.
            Normal faceNormal = Normal.fromFace(first, second, third, face.lineNumber());

            // Indices were range-checked during parsing, so these list lookups stay in bounds.
            Vertex firstVertex = resolveVertex(face.first(), positions, textureCoordinates, normals, faceNormal);
            Vertex secondVertex = resolveVertex(face.second(), positions, textureCoordinates, normals, faceNormal);
            Vertex thirdVertex = resolveVertex(face.third(), positions, textureCoordinates, normals, faceNormal);
            Vertex fourthVertex = resolveVertex(face.fourth(), positions, textureCoordinates, normals, faceNormal);
            quads.add(new Quad(firstVertex, secondVertex, thirdVertex, fourthVertex));
        }
        return new FabricObjModel(quads);
    }

    void render(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay) {
        // Corners go out in stored order, four per quad, so a full model sends 114 × 4 = 456
        // vertices.
        for (Quad quad : quads) {
            emit(quad.first(), entry, consumer, light, overlay);
            emit(quad.second(), entry, consumer, light, overlay);
            emit(quad.third(), entry, consumer, light, overlay);
            emit(quad.fourth(), entry, consumer, light, overlay);
        }
    }

    private static void emit(
            Vertex vertex,
            class_4587.class_4665 entry,
            class_4588 consumer,
            int light,
            int overlay) {
        // Every vertex gets the same opaque white colour and the caller's overlay and light
        // values; the pose entry is passed to both the position call and the normal call.
        consumer
                .method_56824(entry, vertex.position().x(), vertex.position().y(), vertex.position().z())
                .method_1336(255, 255, 255, 255)
                .method_22913(vertex.textureCoordinate().u(), vertex.textureCoordinate().v())
                .method_22922(overlay)
                .method_60803(light)
                .method_60831(entry, vertex.normal().x(), vertex.normal().y(), vertex.normal().z());
    }

    private static Vertex resolveVertex(
            FaceVertex faceVertex,
            List<Position> positions,
            List<TextureCoordinate> textureCoordinates,
            List<Normal> normals,
            Normal faceNormal) {
        // A normal index of -1 is the marker parseFaceVertex sets when the token had no normal
        // part.
        Normal normal = faceVertex.normalIndex() >= 0
                ? normals.get(faceVertex.normalIndex())
                : faceNormal;
        return new Vertex(
                positions.get(faceVertex.positionIndex()),
                textureCoordinates.get(faceVertex.textureIndex()),
                normal);
    }

    private static FaceVertex parseFaceVertex(
            String token,
            int positionCount,
            int textureCount,
            int normalCount,
            int lineNumber) throws IOException {
        // The -1 limit keeps trailing empty strings: '1/2/3/' splits into four parts and is
        // rejected, whereas the default split would drop the last empty part and accept three.
        String[] indices = token.split("/", -1);
        // Texture indices are required: '1//3' has an empty second part and fails, while '1/2/'
        // and '1/2' both resolve with no normal.
        if (indices.length < 2 || indices.length > 3
                || indices[0].isEmpty() || indices[1].isEmpty()) {
            throw malformed(lineNumber, "face vertices must use position/texture[/normal] indices");
        }
        int positionIndex = resolveIndex(indices[0], positionCount, lineNumber, "position");
        int textureIndex = resolveIndex(indices[1], textureCount, lineNumber, "texture coordinate");
        int normalIndex = indices.length == 3 && !indices[2].isEmpty()
                ? resolveIndex(indices[2], normalCount, lineNumber, "normal")
                : -1;
        return new FaceVertex(positionIndex, textureIndex, normalIndex);
    }

    private static int resolveIndex(
            String value,
            int size,
            int lineNumber,
            String kind) throws IOException {
        int index;
        try {
            index = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw malformed(lineNumber, "invalid " + kind + " index '" + value + "'", exception);
        }
        // OBJ indices start at 1, so zero never names an element.
        if (index == 0) {
            throw malformed(lineNumber, kind + " index cannot be zero");
        }
        // Positive indices are 1-based and negative ones count back from the end. With size 10, 3
        // becomes 2 and -1 becomes 9, while -11 and 11 both fall outside 0..9 and throw.
        int resolved = index > 0 ? index - 1 : size + index;
        if (resolved < 0 || resolved >= size) {
            throw malformed(lineNumber, kind + " index is out of bounds: " + index);
        }
        return resolved;
    }

    private static float parseFiniteFloat(String value, int lineNumber) throws IOException {
        float parsed;
        try {
            parsed = Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            throw malformed(lineNumber, "invalid decimal '" + value + "'", exception);
        }
        // Float.parseFloat accepts 'NaN' and 'Infinity', so those are rejected separately.
        if (!Float.isFinite(parsed)) {
            throw malformed(lineNumber, "non-finite decimal '" + value + "'");
        }
        return parsed;
    }

    private static void requirePartCount(
            String[] parts,
            int minimum,
            int lineNumber,
            String kind) throws IOException {
        // Extra tokens are allowed; only too few fail.
        if (parts.length < minimum) {
            throw malformed(lineNumber, "incomplete " + kind);
        }
    }

    private static IOException malformed(int lineNumber, String message) {
        // Messages carry the 1-based source line; for face normal errors this is the face's line.
        return new IOException("Malformed BDA round-shield OBJ at line " + lineNumber + ": " + message);
    }

    private static IOException malformed(int lineNumber, String message, Throwable cause) {
        return new IOException("Malformed BDA round-shield OBJ at line " + lineNumber + ": " + message, cause);
    }

    private record Position(float x, float y, float z) {
    }

    private record TextureCoordinate(float u, float v) {
    }

    private record Normal(float x, float y, float z) {
        /**
         * Cross product of the edges first→second and first→third. Corners (0,0,0), (1,0,0),
         * (0,1,0) give edges (1,0,0) and (0,1,0) and the normal (0,0,1), so corner order decides
         * which side the normal points to.
         */
        private static Normal fromFace(Position first, Position second, Position third, int lineNumber) throws IOException {
            float firstX = second.x() - first.x();
            float firstY = second.y() - first.y();
            float firstZ = second.z() - first.z();
            float secondX = third.x() - first.x();
            float secondY = third.y() - first.y();
            float secondZ = third.z() - first.z();
            Normal normal = new Normal(
                    firstY * secondZ - firstZ * secondY,
                    firstZ * secondX - firstX * secondZ,
                    firstX * secondY - firstY * secondX);
            return normal.normalized(lineNumber);
        }

        private Normal normalized(int lineNumber) throws IOException {
            float lengthSquared = x * x + y * y + z * z;
            // A squared length at or below 1e-12, meaning a length of at most 1e-6, counts as
            // degenerate, as does a non-finite square from very large components.
            if (!Float.isFinite(lengthSquared) || lengthSquared <= 1.0E-12F) {
                throw malformed(lineNumber, "normal is degenerate");
            }
            // Computed in double, then cast back to float for the scaled components.
            float inverseLength = (float) (1.0D / Math.sqrt(lengthSquared));
            return new Normal(x * inverseLength, y * inverseLength, z * inverseLength);
        }
    }

    /**
     * All three indices are already 0-based, and normalIndex is -1 when absent.
     */
    private record FaceVertex(int positionIndex, int textureIndex, int normalIndex) {
    }

    /**
     * Keeps the face's source line so that a degenerate face normal, found only after parsing,
     * still reports where the face was written.
     */
    private record PendingFace(
            FaceVertex first,
            FaceVertex second,
            FaceVertex third,
            FaceVertex fourth,
            int lineNumber) {
    }

    private record Vertex(Position position, TextureCoordinate textureCoordinate, Normal normal) {
    }

    private record Quad(Vertex first, Vertex second, Vertex third, Vertex fourth) {
    }
}
