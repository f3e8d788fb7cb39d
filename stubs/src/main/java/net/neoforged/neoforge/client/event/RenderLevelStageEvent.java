// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the world in a frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9779;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final class_4587 poseStack;
    private final Matrix4f modelViewMatrix;
    private final class_4184 camera;
    private final class_9779 partialTick;

    public RenderLevelStageEvent(Stage stage, class_4587 poseStack, Matrix4f modelViewMatrix, class_4184 camera, class_9779 partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public class_4587 getPoseStack() {
        return poseStack;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public class_4184 getCamera() {
        return camera;
    }

    public class_9779 getPartialTick() {
        return partialTick;
    }

    /**
     * Only one stage exists here, as an enum; NeoForge's Stage is a class with many stages.
     */
    public enum Stage {
        AFTER_PARTICLES
    }
}
