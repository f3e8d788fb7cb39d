/*
 * Data for one dragon species, filled from JSON and sent over the network by encode and decode,
 * with the field initializers as defaults for absent values. maleRatio also decides which genders
 * are possible, and forms fall back to these fields when they lack an override. getTranslatedName
 * builds a translation key from the resource location and name.
 */
package com.vallerel.common.dragon.species;

import com.vallerel.common.dragon.Gender;
import com.vallerel.common.dragon.form.DragonForm;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.utils.CodecUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_9129;

import org.jetbrains.annotations.NotNull;

public class DragonSpecies {
    public static final class_2960 ID = BDAResource.resource("species");

    public String name = "Substitute";
    public Integer bookNumber = -1;
    public float maleRatio = -1f;
    public boolean canShoulder = false;
    public boolean isImplemented = false;
    public DragonForm defaultForm = null;

    public class_2960 resourceLocation;

    public class_5250 getTranslatedName() {
        // With method_12836 part x and name Ember the key is x.species.Ember.name;
        // resourceLocation must be set first, as the registry does on reload, or this throws.
        return class_2561.method_43471(resourceLocation.method_12836() + ".species." + this.name + ".name");
    }

    public Set<Gender> getPossibleGenders() {
        Set<Gender> result = new HashSet<>();
        // Exact float comparisons: -1 gives genderless, 0 only female, 1 only male, and any other
        // value, e.g. 0.5, both female and male.
        if (maleRatio == -1f) {
            result.add(Gender.GENDERLESS);
        }
        else if (maleRatio == 0f) {
            result.add(Gender.FEMALE);
        }
        else if (maleRatio == 1f) {
            result.add(Gender.MALE);
        }
        else {
            result.add(Gender.FEMALE);
            result.add(Gender.MALE);
        }

        return result;
    }

    /**
     * Field order must match decode; defaultForm and resourceLocation are not written, so a
     * decoded species lacks them.
     */
    public void encode(@NotNull class_9129 pBuffer) {
        CodecUtils.writeString(pBuffer, name);
        pBuffer.method_53002(bookNumber);
        pBuffer.method_52941(maleRatio);
        pBuffer.method_52964(canShoulder);
        pBuffer.method_52964(isImplemented);
    }

    public void decode(@NotNull class_9129 pBuffer) {
        name = CodecUtils.readString(pBuffer);
        bookNumber = pBuffer.readInt();
        maleRatio = pBuffer.readFloat();
        canShoulder = pBuffer.readBoolean();
        isImplemented = pBuffer.readBoolean();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
