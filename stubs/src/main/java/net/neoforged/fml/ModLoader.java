// Stand-in for FML's mod loading: finds the mods by their META-INF/neoforge.mods.toml, constructs each @Mod class with its own
// mod event bus, registers the @EventBusSubscriber classes of the current side, and posts events on the mod buses.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();

    private ModLoader() {
    }

    /** Loads every mod found and returns the @Mod classes constructed; set FMLEnvironment.dist and production first. */
    public static List<Class<?>> loadMods() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    ModList.get().add(m.group(1));
                    MOD_BUSES.putIfAbsent(m.group(1), new EventBus());
                }
            }
            for (Map.Entry<String, byte[]> cls : classes(toml).entrySet()) {
                String bytes = new String(cls.getValue(), StandardCharsets.ISO_8859_1);
                // Candidate classes are found by searching the raw class-file bytes for the
                // annotation descriptor, read as ISO-8859-1 so each byte is one char, rather than
                // through FML's scan of annotation data.
                boolean isMod = bytes.contains("Lnet/neoforged/fml/common/Mod;");
                if (isMod || bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    Class<?> c = Class.forName(cls.getKey(), false, loader);
                    if (isMod && c.isAnnotationPresent(Mod.class)) {
                        modClasses.add(c);
                    } else if (c.isAnnotationPresent(EventBusSubscriber.class)) {
                        subscribers.add(c);
                    }
                }
            }
        }
        for (Class<?> c : modClasses) {
            construct(c, modBus(c.getAnnotation(Mod.class).value()));
        }
        for (Class<?> c : subscribers) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus(sub.modid()) : NeoForge.EVENT_BUS).register(c);
            }
        }
        return modClasses;
    }

    /** The mod's own event bus; an empty id names the first mod loaded. */
    public static IEventBus modBus(String modId) {
        // An empty id falls back to the first mod loaded from any jar, whereas FML resolves it to
        // the mod that owns the subscriber class.
        IEventBus bus = modId.isEmpty() && !MOD_BUSES.isEmpty() ? MOD_BUSES.values().iterator().next() : MOD_BUSES.get(modId);
        if (bus == null) {
            throw new IllegalArgumentException("Mod " + modId + " is not loaded");
        }
        return bus;
    }

    /** Posts the event on every mod bus, in mod load order. */
    public static <T extends Event> T postModEvent(T event) {
        MOD_BUSES.values().forEach(bus -> bus.post(event));
        return event;
    }

    /** Posts one RegisterEvent per registry that the mods fill, in the order the game's registries are built. */
    public static void postRegistration() {
        // Only these thirteen registries get a RegisterEvent here; NeoForge posts one for every
        // registry.
        postModEvent(new RegisterEvent(class_7924.field_41266, class_7923.field_41177));
        postModEvent(new RegisterEvent(class_7924.field_41208, class_7923.field_41174));
        postModEvent(new RegisterEvent(class_7924.field_41254, class_7923.field_41175));
        postModEvent(new RegisterEvent(class_7924.field_41255, class_7923.field_41181));
        postModEvent(new RegisterEvent(class_7924.field_41197, class_7923.field_41178));
        postModEvent(new RegisterEvent(class_7924.field_44688, class_7923.field_44687));
        postModEvent(new RegisterEvent(class_7924.field_41263, class_7923.field_41183));
        postModEvent(new RegisterEvent(class_7924.field_49659, class_7923.field_49658));
        postModEvent(new RegisterEvent(class_7924.field_41207, class_7923.field_41187));
        postModEvent(new RegisterEvent(class_7924.field_41231, class_7923.field_41147));
        postModEvent(new RegisterEvent(class_7924.field_41227, class_7923.field_41146));
        postModEvent(new RegisterEvent(class_7924.field_41228, class_7923.field_41145));
        postModEvent(new RegisterEvent(class_7924.field_41230, class_7923.field_41161));
    }

    private static void construct(Class<?> modClass, IEventBus bus) throws ReflectiveOperationException {
        Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = ctor.getParameterTypes()[i];
            // Only IEventBus and Dist parameters are filled and any other, such as ModContainer,
            // gets null, and only the first declared constructor is used, where FML also supplies
            // the ModContainer.
            args[i] = p == IEventBus.class ? bus : p == net.neoforged.api.distmarker.Dist.class ? FMLEnvironment.dist : null;
        }
        ctor.setAccessible(true);
        ctor.newInstance(args);
    }

    /** Class name to class-file bytes, for the folder or jar that holds the toml. */
    private static Map<String, byte[]> classes(URL toml) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            out.put(className(e.getName()), in.readAllBytes());
                        }
                    }
                }
            }
            return out;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                out.put(className(root.relativize(p).toString().replace('\\', '/')), Files.readAllBytes(p));
            }
        }
        return out;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
