/*
 * A dragon with a random UUID, a species and that species' current form, where only a registered
 * species can be set.
 */
package com.vallerel.common.dragon;

import com.vallerel.common.dragon.form.DragonForm;
import com.vallerel.common.dragon.species.DragonSpecies;
import com.vallerel.common.dragon.species.DragonSpeciesRegistry;

import java.util.UUID;

public class Dragon {
    public UUID uuid;
    private DragonSpecies species;
    private DragonForm form;

    public Dragon(DragonSpecies pSpecies) {
        uuid = UUID.randomUUID();
        this.setSpecies(pSpecies);
    }

    public void setSpecies(DragonSpecies pSpecies) {
        // The lookup runs before any field is written, so a rejected species leaves species and
        // form unchanged, and in the constructor it aborts creation.
        if (DragonSpeciesRegistry.getByResourceLocation(pSpecies.resourceLocation) == null)
            throw new IllegalArgumentException("Cannot set a species that isn't registered");

        this.species = pSpecies;
        // Changing species always resets the form to the new species' defaultForm, discarding any
        // earlier form.
        this.form = pSpecies.defaultForm;
    }
}
