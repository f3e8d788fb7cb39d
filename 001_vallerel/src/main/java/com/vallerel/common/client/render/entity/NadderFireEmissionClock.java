/*
 * Keeps the last emission tick and last render tick for one flame source, so the render path and
 * the fallback path together emit at most once per tick.
 */
package com.vallerel.common.client.render.entity;

/// Allows at most one flame emission per tick, with a fallback when rendering stops emitting.
final class NadderFireEmissionClock
{
	private final long firstSeenTick;
	private long lastEmissionTick = Long.MIN_VALUE;
	private long lastRenderedTick = Long.MIN_VALUE;

	NadderFireEmissionClock(long firstSeenTick)
	{
		this.firstSeenTick = firstSeenTick;
	}

	boolean rendered(long tick)
	{
		this.lastRenderedTick = tick;
		return this.claim(tick);
	}

	boolean fallback(long tick)
	{
		// E.g. first seen at 0 and rendered at 10: fallback at 12 is refused, at 13 it may emit.
		boolean progressed = tick - this.firstSeenTick >= 2L
			&& (this.lastRenderedTick == Long.MIN_VALUE || tick - this.lastRenderedTick > 2L);
		return progressed && this.claim(tick);
	}

	private boolean claim(long tick)
	{
		if (this.lastEmissionTick == tick)
		{
			return false;
		}
		this.lastEmissionTick = tick;
		return true;
	}
}
