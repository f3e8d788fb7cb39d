// Stand-in for Minecraft's LifecycledResourceManager (class_6860): resources read from folders or jars on the classpath.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_6860 implements class_3300, AutoCloseable {
    private final class_3264 type;
    private final List<Path> roots;

    public class_6860(class_3264 type, List<Path> roots) {
        this.type = type;
        this.roots = List.copyOf(roots);
    }

    public static class_6860 fromClasspath(class_3264 type) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = class_6860.class.getClassLoader().getResources(type.method_14413());
            while (urls.hasMoreElements()) {
                URI uri = urls.nextElement().toURI();
                Path dir;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    dir = fs.getPath("/" + type.method_14413());
                } else dir = Path.of(uri);
                roots.add(dir.getParent());
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + type.method_14413() + " on the classpath", e);
        }
        return new class_6860(type, roots);
    }

    /** Runs each reload listener in turn on this thread against the classpath's resources of the type, and waits for all of them. */
    public static void reloadFromClasspath(List<? extends class_3302> listeners, class_3264 type) {
        class_6860 manager = fromClasspath(type);
        for (class_3302 listener : listeners) {
            listener.method_25931(CompletableFuture::completedFuture, manager, class_3695.NONE, class_3695.NONE, Runnable::run, Runnable::run).join();
        }
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        // The first classpath root holding the file wins, whereas Minecraft's manager gives the
        // pack loaded last priority.
        for (Path root : roots) {
            Path p = root.resolve(type.method_14413()).resolve(id.method_12836()).resolve(id.method_12832());
            if (Files.isRegularFile(p)) return Optional.of(new class_3298(p));
        }
        return Optional.empty();
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (Path root : roots) {
            Path base = root.resolve(type.method_14413());
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path ns : namespaces.toList()) {
                    Path start = ns.resolve(startingPath);
                    if (!Files.isDirectory(start)) continue;
                    try (Stream<Path> files = Files.walk(start)) {
                        files.filter(Files::isRegularFile).forEach(f -> {
                            String nsName = ns.getFileName().toString().replace("/", "");
                            class_2960 id = class_2960.method_12829(nsName + ":" + ns.relativize(f).toString().replace('\\', '/'));
                            // putIfAbsent likewise keeps the first root's file for an id already
                            // found.
                            if (id != null && allowedPathPredicate.test(id)) found.putIfAbsent(id, new class_3298(f));
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    /**
     * Closes nothing, whereas Minecraft's manager closes its resource packs here.
     */
    @Override
    public void close() {
    }
}
