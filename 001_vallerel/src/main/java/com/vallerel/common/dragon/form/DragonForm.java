/*
 * A form of a dragon species whose maleRatio, canShoulder and isImplemented are optional
 * overrides; the accessors return the owning species' value whenever an override is null. encode
 * writes name and the three resolved values, and decode reads them back in that same order, after
 * which all three overrides hold concrete values.
 */
package com.vallerel.common.dragon.form;

import com.vallerel.common.dragon.species.DragonSpecies;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.utils.CodecUtils;

import net.minecraft.class_2960;
import net.minecraft.class_9129;

import org.jetbrains.annotations.NotNull;

public class DragonForm {
    public static final class_2960 JSON_ID = BDAResource.resource("forms");

    private final DragonSpecies species;

    private String name = "Substitute";
    /**
     * Boxed so that null means not overridden; the accessors read species only in that case, so
     * species must then be non-null.
     */
    private Float maleRatio;
    private Boolean canShoulder;
    private Boolean isImplemented;

    public class_2960 resourceLocation;

    public float maleRatio() {
        return maleRatio != null ? maleRatio : species.maleRatio;
    }

    public boolean canShoulder() {
        return canShoulder != null ? canShoulder : species.canShoulder;
    }

    public boolean isImplemented() {
        return isImplemented != null ? isImplemented : species.isImplemented;
    }

    public DragonForm(DragonSpecies pSpecies) {
        species = pSpecies;
    }

    public void encode(@NotNull class_9129 pBuffer) {
        CodecUtils.writeString(pBuffer, name);
        // Writes the resolved values, so overrides left null are sent as the species values.
        pBuffer.method_52941(maleRatio());
        pBuffer.method_52964(canShoulder());
        pBuffer.method_52964(isImplemented());
    }

    /**
     * Reads string, float, boolean, boolean to match encode exactly; changing the order on one
     * side only misreads every later field.
     */
    public void decode(@NotNull class_9129 pBuffer) {
        name = CodecUtils.readString(pBuffer);
        maleRatio = pBuffer.readFloat();
        canShoulder = pBuffer.readBoolean();
        isImplemented = pBuffer.readBoolean();
    }

    @Override
    public String toString() {
        // Returns the plain name, "Substitute" until loaded or decoded.
        return this.name;
    }
}
