// Stand-in for BlueLib's EntityModelData: the sitting, baby and head-angle data an entity model reads.
package software.bluelib.loader.geckolib.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
