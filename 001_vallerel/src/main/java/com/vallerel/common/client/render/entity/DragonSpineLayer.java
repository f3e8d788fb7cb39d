/*
 * Finds embedded spine projectiles attached to the rendered entity, binds each one once to the
 * model bone nearest its contact, and draws it following that bone on later frames. preRender
 * collects the spines and the ones still unbound, renderForBone records each visible bone's frame
 * relative to the entity frame and keeps the nearest point on that bone's quads for every unbound
 * spine, and render turns those candidates into lasting bindings, draws every bound spine, then
 * clears the per-frame lists. Re-render passes return early in all three steps, so they neither
 * add nor clear state.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.projectile.DeadlyNadderSpikeProjectile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.CubeCache;
import software.bluelib.loader.json.object.QuadData;
import software.bluelib.loader.json.object.VertexData;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

final class DragonSpineLayer<T extends class_1309 & BlueAnimatable> extends BlueRenderLayer<T> {
    private static final class_1921 TEXTURE = class_1921.method_23580(class_2960.method_60655("bda", "textures/particle/nadder_spine.png"));

    private final BlueEntityRenderer<T> dragonRenderer;
    private final Supplier<Matrix4f> entityFrame;
    /**
     * Bindings outlive the frame and are keyed weakly by projectile, so a spine keeps the bone it
     * was first given.
     */
    private final Map<DeadlyNadderSpikeProjectile, DragonSpineBinding> bindings = new WeakHashMap<>();
    /**
     * Per-frame map from bone name to bone-to-entity matrix, filled in renderForBone and read in
     * render.
     */
    private final Map<String, Matrix4f> bones = new HashMap<>();
    private final Map<DeadlyNadderSpikeProjectile, Candidate> candidates = new HashMap<>();
    private List<DeadlyNadderSpikeProjectile> spines = List.of();
    private List<DeadlyNadderSpikeProjectile> unbound = List.of();
    /**
     * Read only on frames with unbound spines; null turns off the transparency check.
     */
    private AlphaMask alpha;

    DragonSpineLayer(BlueEntityRenderer<T> renderer, Supplier<Matrix4f> entityFrame) {
        super(renderer);
        this.dragonRenderer = renderer;
        this.entityFrame = entityFrame;
    }

    /**
     * True only for the three entity classes listed.
     */
    static boolean owns(class_1297 target) {
        return target instanceof DragonEntity || target instanceof GronckleEntity || target instanceof RedDeathEntity;
    }

    @Override
    public void preRender(IRenderContext<T> context) {
        if (context.isReRender()) {
            return;
        }
        bones.clear();
        candidates.clear();
        T target = context.animatable();
        // Searches a box grown by 2.0 around the entity for embedded spines whose attached target
        // is this exact instance.
        spines = target.method_37908().method_8390(DeadlyNadderSpikeProjectile.class, target.method_5829().method_1014(2.0D),
                spine -> spine.isEmbedded() && spine.attachedTarget() == target);
        unbound = spines.stream().filter(spine -> !bindings.containsKey(spine)).toList();
        alpha = unbound.isEmpty() ? null : readAlpha(target);
    }

    @Override
    public void renderForBone(BoneCache bone, IRenderContext<T> context) {
        if (context.isReRender() || spines.isEmpty() || bone.isHidden()) {
            return;
        }
        // Once every spine is bound, only bones named by some binding need their frame recorded.
        if (unbound.isEmpty() && spines.stream().noneMatch(spine -> bindings.get(spine).bone().equals(bone.getName()))) {
            return;
        }
        Matrix4f inverseEntity = new Matrix4f(entityFrame.get()).invert();
        // Taking the entity frame out of the current pose matrix leaves the bone's frame relative
        // to the entity.
        Matrix4f boneFrame = new Matrix4f(inverseEntity).mul(context.poseStack().method_23760().method_23761());
        // A non-finite or near-singular frame is skipped because bind inverts it.
        if (!boneFrame.isFinite() || Math.abs(boneFrame.determinant()) < 1.0e-9) {
            return;
        }
        bones.put(bone.getName(), boneFrame);
        // Frames are recorded even for bones without cubes, but only bones with cubes can supply
        // candidates.
        if (unbound.isEmpty() || bone.getCubes().isEmpty()) {
            return;
        }

        // Contacts are measured from the entity's interpolated position plus the offset returned
        // by method_23169 for this frame.
        class_243 origin = context.animatable().method_30950(context.partialTick()).method_1019(dragonRenderer.method_23169(context.animatable(), context.partialTick()));
        for (CubeCache cube : bone.getCubes()) {
            class_4587 pose = context.poseStack();
            pose.method_22903();
            // The push before and the pop in finally keep each cube's transforms from leaking into
            // the next cube or bone.
            try {
                RenderUtils.translateToPivotPoint(pose, cube);
                RenderUtils.rotateMatrixAroundCube(pose, cube);
                RenderUtils.translateAwayFromPivotPoint(pose, cube);
                Matrix4f cubeFrame = new Matrix4f(inverseEntity).mul(pose.method_23760().method_23761());
                for (QuadData quad : cube.quads()) {
                    // Only four-vertex quads are tested, split by the triangle loop into triangles
                    // (0, 1, 2) and (0, 2, 3).
                    if (quad == null || quad.vertices().size() != 4) {
                        continue;
                    }
                    class_243[] vertices = quad.vertices().stream()
                            .map(vertex -> new class_243(cubeFrame.transformPosition(new Vector3f(vertex.position()))))
                            .toArray(class_243[]::new);

                    for (DeadlyNadderSpikeProjectile spine : unbound) {
                        class_243 contact = spine.contactPosition(context.partialTick()).method_1020(origin);
                        for (int triangle = 1; triangle < 3; triangle++) {
                            class_243 closest = DragonSpineBinding.closest(contact, vertices[0], vertices[triangle], vertices[triangle + 1]);
                            if (closest == null) {
                                continue;
                            }
                            // Skip contact points that fall on transparent texels.
                            if (alpha != null) {
                                double[] weights = DragonSpineBinding.barycentric(closest, vertices[0], vertices[triangle], vertices[triangle + 1]);
                                VertexData a = quad.vertices().getFirst();
                                VertexData b = quad.vertices().get(triangle);
                                VertexData c = quad.vertices().get(triangle + 1);
                                // The texture coordinate at the hit mixes the vertex UVs by the
                                // weights; weights (0.5, 0.5, 0) give the midpoint of a's and b's
                                // UVs.
                                double u = weights[0] * a.texU().floatValue() + weights[1] * b.texU().floatValue() + weights[2] * c.texU().floatValue();
                                double v = weights[0] * a.texV().floatValue() + weights[1] * b.texV().floatValue() + weights[2] * c.texV().floatValue();
                                if (!alpha.opaque(u, v)) {
                                    continue;
                                }
                            }
                            double distance = contact.method_1025(closest);
                            Candidate previous = candidates.get(spine);
                            // Keeps the smallest distance seen for each spine across all bones,
                            // cubes and triangles this frame.
                            if (previous == null || distance < previous.distance) {
                                candidates.put(spine, new Candidate(bone.getName(), closest, distance));
                            }
                        }
                    }
                }
            } finally {
                pose.method_22909();
            }
        }
    }

    @Override
    public void render(IRenderContext<T> context) {
        if (context.isReRender()) {
            return;
        }
        for (DeadlyNadderSpikeProjectile spine : spines) {
            DragonSpineBinding binding = bindings.get(spine);
            if (binding == null) {
                Candidate candidate = candidates.get(spine);
                if (candidate == null) {
                    continue;
                }
                // bones holds this bone's frame, because a candidate is only stored after
                // bones.put for the same bone.
                binding = DragonSpineBinding.bind(candidate.bone, bones.get(candidate.bone), candidate.contact, spine.spineDirection(context.partialTick()));
                bindings.put(spine, binding);
            }
            Matrix4f bone = bones.get(binding.bone());
            // A bound spine whose bone was hidden or had a rejected frame this time is not drawn.
            if (bone == null) {
                continue;
            }
            class_4587 pose = context.poseStack();
            pose.method_22903();
            try {
                Matrix4f sprite = binding.spriteAt(bone);
                // The pose matrix is replaced, not multiplied, by the entity frame times the
                // sprite, and the normal matrix is rebuilt as its inverse transpose.
                pose.method_23760().method_23761().set(entityFrame.get()).mul(sprite);
                pose.method_23760().method_23762().set(new Matrix3f(pose.method_23760().method_23761()).invert().transpose());
                NadderSpineMesh.square(context.bufferSource().getBuffer(TEXTURE), pose.method_23760(),
                        context.packedLight(), spine.spineOpacity(context.partialTick()));
                // The world-space contact goes to DragonRenderedRigAudit.capture under a key built
                // from the spine's method_5628 value and the bone name.
                class_243 origin = context.animatable().method_30950(context.partialTick())
                        .method_1019(dragonRenderer.method_23169(context.animatable(), context.partialTick()));
                DragonRenderedRigAudit.capture(context.animatable(), context.partialTick(),
                        "spine_" + spine.method_5628() + "_" + binding.bone(), origin.method_1019(binding.contactAt(bone)));
            } finally {
                pose.method_22909();
            }
        }
        // Per-frame data is dropped so the next frame starts from a fresh scan in preRender, while
        // bindings stay.
        spines = List.of();
        unbound = List.of();
        candidates.clear();
        bones.clear();
    }

    private record Candidate(String bone, class_243 contact, double distance) { }

    /**
     * Loads the entity's texture and keeps the top byte of each pixel in row-major order; any IO
     * or runtime failure returns null, which leaves transparency unchecked.
     */
    private AlphaMask readAlpha(T target) {
        try (InputStream stream = class_310.method_1551().method_1478().getResourceOrThrow(getTextureResource(target)).method_14482();
             class_1011 image = class_1011.method_4309(stream)) {
            int width = image.method_4307();
            int height = image.method_4323();
            byte[] values = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    values[y * width + x] = (byte) (image.method_4315(x, y) >>> 24);
                }
            }
            return new AlphaMask(width, height, values);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private record AlphaMask(int width, int height, byte[] values) {
        boolean opaque(double u, double v) {
            // UV in 0 to 1 scales to a texel index clamped to the image, so u = 1.0 on a 64-wide
            // image gives 64, clamped to 63; a stored value of 26 or more counts as opaque.
            int x = Math.clamp((int) Math.floor(u * width), 0, width - 1);
            int y = Math.clamp((int) Math.floor(v * height), 0, height - 1);
            return Byte.toUnsignedInt(values[y * width + x]) >= 26;
        }
    }
}
