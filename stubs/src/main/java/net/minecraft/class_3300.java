// Stand-in for Minecraft's ResourceManager (class_3300): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);

    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    default InputStream open(class_2960 id) throws IOException { return getResourceOrThrow(id).method_14482(); }

    default BufferedReader openAsReader(class_2960 id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }

    default class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
