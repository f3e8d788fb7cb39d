/*
 * Keeps values in per-priority lists inside an EnumMap. Adding, removing and clearing change those
 * lists, while every read hands out a copy.
 */
package com.vallerel.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Values in buckets by priority; iteration and {@link #asList()} walk them in priority order,
 * and in insertion order within a bucket.
 */
public class PriorityOrderedList<T> implements Iterable<T> {

	/**
	 * EnumMap iterates its keys in declaration order (HIGH, NORMAL, LOW), which puts higher
	 * priorities first; a bucket exists only while it holds a value.
	 */
	@NotNull
	private final Map<@NotNull Priority, @NotNull List<@NotNull T>> buckets = new EnumMap<>(Priority.class);

	public void add(@NotNull Priority pPriority, @NotNull T pValue) {
		// Duplicates are kept and appended at the end of their bucket.
		this.buckets.computeIfAbsent(pPriority, priority -> new ArrayList<>()).add(pValue);
	}

	/**
	 * Removes the first equal value from each bucket, so a value added under two priorities leaves
	 * both, but a second copy in one bucket stays.
	 */
	public void remove(@NotNull T pValue) {
		for (var priority : Priority.values()) {
			this.remove(priority, pValue);
		}
	}

	public void remove(@NotNull Priority pPriority, @NotNull T pValue) {
		var bucket = this.buckets.get(pPriority);
		// Dropping an emptied bucket keeps isEmpty a plain map check and keeps empty lists out of
		// getMapping.
		if (bucket != null && bucket.remove(pValue) && bucket.isEmpty()) {
			this.buckets.remove(pPriority);
		}
	}

	public void clear() {
		this.buckets.clear();
	}

	public boolean isEmpty() {
		return this.buckets.isEmpty();
	}

	/**
	 * Returns a new list of all values in priority order.
	 */
	@NotNull
	public List<T> asList() {
		var list = new ArrayList<T>();
		this.buckets.values().forEach(list::addAll);
		return list;
	}

	@NotNull
	public @Unmodifiable Map<@NotNull Priority, @NotNull List<@NotNull T>> getMapping() {
		var mapping = new EnumMap<Priority, List<T>>(Priority.class);
		// List.copyOf makes each bucket an unmodifiable copy, so later adds do not show in a
		// returned mapping.
		this.buckets.forEach((priority, bucket) -> mapping.put(priority, List.copyOf(bucket)));
		return Collections.unmodifiableMap(mapping);
	}

	@Override
	@NotNull
	public Iterator<T> iterator() {
		// Iterating a fresh copy lets the list change during iteration without disturbing the
		// walk.
		return this.asList().iterator();
	}

}
