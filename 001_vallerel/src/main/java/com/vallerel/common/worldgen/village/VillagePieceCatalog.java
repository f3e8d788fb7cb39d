/*
 * Holds an immutable list of piece definitions with unique template ids, which can be filtered by
 * role or by availability; each filter keeps the catalog order.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public record VillagePieceCatalog(List<VillagePieceDefinition> definitions) {
    /**
     * Rejects a null entry or a repeated template id.
     */
    public VillagePieceCatalog {
        definitions = List.copyOf(Objects.requireNonNull(definitions, "definitions"));
        Set<String> ids = new HashSet<>();
        for (VillagePieceDefinition definition : definitions) {
            Objects.requireNonNull(definition, "Village piece definition");
            if (!ids.add(definition.templateId()))
                throw new IllegalArgumentException("Duplicate village template id: " + definition.templateId());
        }
    }

    public List<VillagePieceDefinition> definitionsFor(VillagePieceRole role) {
        Objects.requireNonNull(role, "role");
        return definitions.stream().filter(definition -> definition.role() == role).toList();
    }

    /**
     * Builds a new catalog, so the filtered result passes the same checks.
     */
    public VillagePieceCatalog availableOnly(Predicate<String> isAvailable) {
        Objects.requireNonNull(isAvailable, "availability predicate");
        return new VillagePieceCatalog(
                definitions.stream().filter(definition -> isAvailable.test(definition.templateId())).toList());
    }
}
