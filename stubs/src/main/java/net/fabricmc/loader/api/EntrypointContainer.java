// Stand-in for Fabric Loader's EntrypointContainer: one entrypoint class of a mod, instantiated on first use.
package net.fabricmc.loader.api;

public final class EntrypointContainer<T> {
    private final ModContainer provider;
    private final String className;
    private final Class<T> type;
    private T entrypoint;

    EntrypointContainer(ModContainer provider, String className, Class<T> type) {
        this.provider = provider;
        this.className = className;
        this.type = type;
    }

    public synchronized T getEntrypoint() {
        if (entrypoint == null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // The name is loaded as a plain class, so a Class::member reference, which Fabric
                // Loader's default adapter accepts, fails here.
                Class<?> cls = Class.forName(className, true, loader != null ? loader : EntrypointContainer.class.getClassLoader());
                entrypoint = type.cast(cls.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new RuntimeException("Cannot create entrypoint " + className + " of mod " + provider.getMetadata().getId(), e);
            }
        }
        return entrypoint;
    }

    public ModContainer getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return provider.getMetadata().getId() + "/" + className;
    }
}
