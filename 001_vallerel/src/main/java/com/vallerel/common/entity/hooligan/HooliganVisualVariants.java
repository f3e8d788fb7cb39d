/*
 * Builds, once at class load, an immutable list of model, animation and texture locations for each
 * archetype. It then picks one per entity from its UUID hash, so a given entity always gets the
 * same look.
 */
package com.vallerel.common.entity.hooligan;

import com.vallerel.common.internal.BDAResource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_2960;

/** Model, animation and texture variants for each Hooligan archetype. */
public final class HooliganVisualVariants {
	public record Variant(
			HooliganArchetype archetype,
			int index,
			String modelKey,
			class_2960 model,
			class_2960 animation,
			class_2960 texture) {
	}

	private static final EnumMap<HooliganArchetype, List<Variant>> VARIANTS = new EnumMap<>(HooliganArchetype.class);

	static {
		for (HooliganArchetype archetype : HooliganArchetype.values()) {
			List<Variant> variants = new ArrayList<>();
			// Child archetypes get two variants and the others get three. The suffix is "" for
			// index 0, then "_02" and "_03".
			for (int index = 0; index < (archetype.isChild() ? 2 : 3); index++) {
				String suffix = index == 0 ? "" : "_0" + (index + 1);
				String modelKey = HooliganAnimations.modelKey(archetype) + suffix;
				variants.add(new Variant(
						archetype,
						index,
						modelKey,
						BDAResource.resource("model/" + modelKey + ".geo.json"),
						BDAResource.resource("animation/" + modelKey + ".animation.json"),
						BDAResource.resource("textures/entity/hooligan/"
								+ archetype.name().toLowerCase(Locale.ROOT) + suffix + ".png")));
			}
			VARIANTS.put(archetype, List.copyOf(variants));
		}
	}

	private HooliganVisualVariants() {
	}

	public static List<Variant> variants(HooliganArchetype pArchetype) {
		return VARIANTS.get(pArchetype);
	}

	/** Picks a variant stably from the entity UUID. */
	public static Variant select(HooliganArchetype pArchetype, UUID pEntityId) {
		List<Variant> variants = variants(pArchetype);
		// floorMod keeps the index non-negative when the hash is negative; for example, a hash of
		// −7 with three variants picks index 2.
		return variants.get(Math.floorMod(pEntityId.hashCode(), variants.size()));
	}
}
