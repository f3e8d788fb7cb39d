/*
 * Keeps a bounded log of behavior choices and the latest utility selection, cleared together.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Recent goal choices with the game time at which they were made. */
public final class DragonDecisionTrace {
	public record Entry(String behavior, String reason, long tick) {
	}

	private final ArrayDeque<Entry> history = new ArrayDeque<>();
	private DragonDiscretionaryActivityPolicy.Selection utility;

	/**
	 * A repeat of the last behavior and reason is dropped even at a new time; only the newest 24
	 * entries are kept.
	 */
	public void choose(String behavior, String reason, long time) {
		Entry last = history.peekLast();
		if (last != null && last.behavior().equals(behavior) && last.reason().equals(reason)) {
			return;
		}
		history.addLast(new Entry(behavior, reason, time));
		while (history.size() > 24) {
			history.removeFirst();
		}
	}

	public List<Entry> history() {
		return List.copyOf(history);
	}

	public void recordUtility(DragonDiscretionaryActivityPolicy.Selection selection) {
		// Null is rejected. The selection is stored and logged as "ordinary/" plus its lowercased
		// name.
		this.utility = Objects.requireNonNull(selection);
		choose("ordinary/" + selection.selected().name().toLowerCase(Locale.ROOT), selection.reason(),
			selection.tick());
	}

	public DragonDiscretionaryActivityPolicy.Selection utility() {
		return utility;
	}

	public void clear() {
		history.clear();
		utility = null;
	}
}
