/*
 * Holds loaded dragon species, indexed by identifier and by the pair of the identifier's
 * method_12836 part and bookNumber, with static lookups that all go through the single INSTANCE.
 * Species are parsed from JSON under the species path via the BDAJsonDataRegistry contract, and
 * reload rebuilds both indexes before notifying observers. random picks uniformly among species
 * marked implemented.
 */
package com.vallerel.common.dragon.species;

import com.vallerel.common.data.BDAJsonDataRegistry;
import com.vallerel.core.api.json.adapter.ComponentAdapter;
import com.vallerel.core.api.reactive.BasicObservable;
import com.google.common.collect.HashBasedTable;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;

public class DragonSpeciesRegistry implements BDAJsonDataRegistry<DragonSpecies> {
    public static final DragonSpeciesRegistry INSTANCE = new DragonSpeciesRegistry();
    private final HashMap<class_2960, DragonSpecies> speciesByIdentifier = new HashMap<>();
    /**
     * Row is the identifier's method_12836 part, column the bookNumber; a later species with the
     * same pair replaces the earlier entry.
     */
    private final HashBasedTable<String, Integer, DragonSpecies> speciesByBook = HashBasedTable.create();

    private final BasicObservable<DragonSpeciesRegistry> observable = new BasicObservable<>();

    public static Collection<DragonSpecies> getAll() {
        // Returns the live values view of the map, so it follows later reloads rather than being a
        // snapshot.
        return INSTANCE.speciesByIdentifier.values();
    }

    public static List<DragonSpecies> getImplemented() {
        return getAll().stream().filter(dragonSpecie -> dragonSpecie.isImplemented).toList();
    }

    public static Optional<DragonSpecies> random() {
        List<DragonSpecies> allSpecies = getImplemented();
        if (allSpecies.isEmpty())
            return Optional.empty();

        // Uniform pick: with three implemented species each has a one-in-three chance;
        // getImplemented builds a fresh list on each call.
        return Optional.of(allSpecies.get(ThreadLocalRandom.current().nextInt(allSpecies.size())));
    }

    public static DragonSpecies getByResourceLocation(class_2960 pLocation) {
        // Returns null for an unknown location, which Dragon.setSpecies treats as unregistered.
        return INSTANCE.speciesByIdentifier.get(pLocation);
    }

    @Override
    public GsonBuilder getGson() {
        return BDAJsonDataRegistry.super.getGson()
                .registerTypeAdapter(class_2561.class, new ComponentAdapter());
    }

    @Override
    public TypeToken<DragonSpecies> getTypeToken() {
        return TypeToken.get(DragonSpecies.class);
    }

    @Override
    public String getResourcePath() {
        return DragonSpecies.ID.method_12832();
    }

    @Override
    public void reload(Map<class_2960, DragonSpecies> pData) {
        // Both indexes are cleared together so neither keeps species from the previous load.
        speciesByIdentifier.clear();
        speciesByBook.clear();

        pData.forEach((identifier, species) -> {
            species.resourceLocation = identifier;
            DragonSpecies old = speciesByIdentifier.put(identifier, species);
            // If the identifier already held a species, its book entry is dropped before the new
            // one is added.
            if (old != null)
                speciesByBook.remove(old.resourceLocation.method_12836(), old.bookNumber);
            speciesByBook.put(species.resourceLocation.method_12836(), species.bookNumber, species);
        });

        // Fired only after both indexes are complete, so listeners see a consistent set.
        observable.emit(this);
    }

    @Override
    public class_2960 getId() {
        return DragonSpecies.ID;
    }

    @Override
    public class_3264 getType() {
        return class_3264.field_14190;
    }

    @Override
    public void sync(class_3222 pPlayer) {

    }

    @Override
    public BasicObservable<DragonSpeciesRegistry> getObservable() {
        return observable;
    }
}
