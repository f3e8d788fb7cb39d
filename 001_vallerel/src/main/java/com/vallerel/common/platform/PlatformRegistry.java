package com.vallerel.common.platform;

import com.vallerel.common.internal.BDAResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A queue of registry entries, kept in insertion order and keyed by id, for later registration.
 *
 * @param <R> the concrete registry being targeted
 * @param <K> the resource key of that registry
 * @param <T> the registered type
 */
public abstract class PlatformRegistry<R extends class_2378<T>, K extends class_5321<R>, T> {

	@Nullable
	public R registry;

	@Nullable
	public K resourceKey;

	/**
	 * LinkedHashMap keeps registration order, so register, entries and all visit entries in the
	 * order they were created.
	 */
	protected final Map<class_2960, Entry<? extends T>> queue = new LinkedHashMap<>();

	public PlatformRegistry() {
	}

	public PlatformRegistry(@NotNull R opened, @NotNull K key) {
		this.registry = opened;
		this.resourceKey = key;
	}

	public <E extends T> E create(String id, E registration) {
		class_2960 resource = BDAResource.resource(id);
		return create(resource, registration);
	}

	public <E extends T> E create(class_2960 id, E registration) {
		// An eager entry is still queued as a supplier, and its value appears only once create()
		// is called on that entry.
		createLazy(id, () -> registration);
		return registration;
	}

	public <E extends T> PlatformRegistry.Entry<E> createLazy(String id, Supplier<? extends E> entry) {
		return createLazy(BDAResource.resource(id), entry);
	}

	public <E extends T> PlatformRegistry.Entry<E> createLazy(class_2960 id, Supplier<? extends E> entry) {
		PlatformRegistry.Entry<E> lazy = new PlatformRegistry.Entry<>(id, entry);
		// putIfAbsent leaves the first entry for an id in place, and the duplicate is rejected.
		if (this.queue.putIfAbsent(id, lazy) != null) {
			throw new IllegalArgumentException("Duplicate registry entry " + id);
		}
		return lazy;
	}

	public void register(BiConsumer<class_2960, Entry<? extends T>> consumer) {
		for (var entry : this.queue.entrySet()) {
			consumer.accept(entry.getKey(), entry.getValue());
		}
	}

	public Collection<PlatformRegistry.Entry<? extends T>> entries() {
		// Returns a snapshot, so entries queued later do not show up in it.
		return List.copyOf(this.queue.values());
	}

	public Collection<T> all() {
		Collection<T> values = new ArrayList<>(this.queue.size());
		// Calls get(), so this throws if any entry has not yet been created.
		this.queue.values().forEach(entry -> values.add(entry.get()));
		return values;
	}

	/**
	 * A queued entry whose value is built once by {@link #create()} and read through {@link #get()}.
	 *
	 * @param <E> the registered type
	 */
	public static final class Entry<E> implements Supplier<E> {

		private final class_2960 id;

		/**
		 * Released once the value is created. Nulled under the entry's own monitor.
		 */
		@Nullable
		private Supplier<? extends E> factory;

		@Nullable
		private volatile E value;

		private Entry(class_2960 id, Supplier<? extends E> factory) {
			this.id = Objects.requireNonNull(id, "id");
			this.factory = Objects.requireNonNull(factory, "factory");
		}

		public class_2960 id() {
			return this.id;
		}

		/**
		 * Synchronized so the factory runs at most once even when threads race; a null factory
		 * result throws and leaves the entry unresolved.
		 */
		public synchronized E create() {
			if (this.value == null) {
				Supplier<? extends E> produce = Objects.requireNonNull(this.factory, "factory");
				this.value = Objects.requireNonNull(produce.get(), () -> "Factory returned null for " + this.id);
				// Dropping the factory after use lets whatever it captured be collected.
				this.factory = null;
			}
			return this.value;
		}

		@Override
		public E get() {
			// Reads the volatile field once, so the null check and the returned value are the same
			// read.
			E existing = this.value;
			if (existing == null) {
				throw new IllegalStateException("Registry entry has not been created yet: " + this.id);
			}
			return existing;
		}

		public boolean isResolved() {
			return this.value != null;
		}
	}
}
