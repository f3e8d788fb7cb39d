/*
 * Keeps one dragon's short-term knowledge of actors, sounds and scents, each bounded in size and
 * aged by game tick. Sense events write records, and the query methods read them against the
 * current tick. A visual pass should call beginVisualScan before its see calls, because visibility
 * holds only for ids seen since the last scan and only for 20 ticks after it. Sound and scent ids
 * come from one counter, so a caller can pass the last id it handled as pAfter and get only newer
 * stimuli. expire should run periodically to drop stale entries.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;

/** Bounded per-dragon actor and location memory. */
public final class DragonMemory {
  public static final int MAX_ACTORS = 32;
  public static final int MAX_SOUNDS = 8;
  public static final int MAX_SCENTS = 8;
  public static final int SCENT_TICKS = 80;
  public static final int RECOGNITION_TICKS = 2400;

  public enum Sense { SEEN, HEARD, STRUCK, ENCOUNTER }
  public record Actor(UUID id, int entityId, String kind, class_243 position, long observedTick,
      long lastSeenTick, long lastHeardTick, Sense sense, boolean hostile) {}
  public record Sound(long id, String kind, class_243 area, long tick, boolean threatening, UUID recognizedActor) {}
  public record Scent(long id, class_243 area, long tick, boolean threatening, UUID recognizedActor) {}

  /**
   * Every update removes the key and puts it back, so iteration order runs from least to most
   * recently updated.
   */
  private final LinkedHashMap<UUID, Actor> actors = new LinkedHashMap<>();
  private final ArrayDeque<Sound> sounds = new ArrayDeque<>();
  private final ArrayDeque<Scent> scents = new ArrayDeque<>();
  /**
   * Ids seen since the last beginVisualScan; cleared at each scan and pruned when their actor is
   * evicted or expired.
   */
  private final Set<UUID> visible = new HashSet<>();
  /**
   * Long.MIN_VALUE means no scan has run yet, so isVisible answers false.
   */
  private long scanTick = Long.MIN_VALUE;
  /**
   * Shared counter for sound and scent ids; it is incremented before use, so the first id given is
   * 1.
   */
  private long soundSequence;
  /**
   * One actor id that trim never evicts; null protects nobody.
   */
  private UUID protectedActor;
  private final DragonEncounterMemory encounter = new DragonEncounterMemory();

  public void beginVisualScan(long pTick) { visible.clear(); scanTick = pTick; }
  /**
   * A sighting sets the position and both the observed and seen ticks and keeps the last heard
   * tick. It takes the hostile flag as passed, so a later sighting can clear hostility.
   */
  public void see(UUID pId, int pEntityId, String pKind, class_243 pPosition, boolean pHostile, long pTick) {
    if (!DragonSenseGeometry.finite(pPosition)) return;
    Actor old = actors.remove(pId);
    actors.put(pId, new Actor(pId, pEntityId, pKind, pPosition, pTick, pTick,
        old == null ? Long.MIN_VALUE : old.lastHeardTick(), Sense.SEEN, pHostile));
    visible.add(pId); trim();
  }
  /**
   * A hit marks the actor hostile at its exact position but does not add it to the visible set.
   */
  public void struck(UUID pId, int pEntityId, String pKind, class_243 pPosition, long pTick) {
    if (!DragonSenseGeometry.finite(pPosition)) return;
    Actor old = actors.remove(pId);
    actors.put(pId, new Actor(pId, pEntityId, pKind, pPosition, pTick,
        old == null ? Long.MIN_VALUE : old.lastSeenTick(),
        old == null ? Long.MIN_VALUE : old.lastHeardTick(), Sense.STRUCK, true));
    trim();
  }
  /**
   * The stored sound id comes from soundSequence. The emitter is recognized only if memory already
   * holds it. A sound never adds a new actor, so no trim is needed here.
   */
  public void hear(long pId, String pKind, UUID pEmitter, class_243 pPosition, boolean pThreatening, long pTick) {
    if (!DragonSenseGeometry.finite(pPosition)) return;
    class_243 area = DragonSenseGeometry.heardArea(pPosition);
    Actor old = pEmitter == null ? null : actors.get(pEmitter);
    UUID recognized = old == null ? null : pEmitter;
    // Once more than MAX_SOUNDS are held, the oldest are dropped, so at most 8 remain.
    sounds.addLast(new Sound(soundSequence += 1, pKind, area, pTick, pThreatening, recognized));
    while (sounds.size() > MAX_SOUNDS) sounds.removeFirst();
    // An unseen actor may move his last known position to the uncertain heard
    // area, but hearing never turns that area into the actor's exact position.
    if (old != null && pTick >= old.observedTick() && !isVisible(pEmitter, pTick)) {
      actors.remove(pEmitter);
      actors.put(pEmitter, new Actor(old.id(), old.entityId(), old.kind(), area, pTick,
          old.lastSeenTick(), pTick, Sense.HEARD, old.hostile() || pThreatening));
    }
  }
  /**
   * An impact has no emitter, so it only adds a threatening sound at the coarsened area and moves
   * no actor.
   */
  public void localImpact(class_243 pPosition, long pTick) { hear(-pTick, "impact", null, pPosition, true, pTick); }
  public void identifyHeardAttacker(UUID pId, int pEntityId, String pKind, class_243 pArea, long pTick) {
    if (!DragonSenseGeometry.finite(pArea)) return;
    Actor old = actors.get(pId);
    // An observation at the same tick or later wins, so a heard identification cannot overwrite a
    // sighting made in the same tick.
    if (old != null && old.observedTick() >= pTick) return;
    // heardArea leaves a cell centre where it is: x = 6 gives floor(6/4)*4+2 = 6, so an area that
    // was already coarsened does not move.
    actors.remove(pId);
    // The attacker is known to be hostile, but the dragon has only heard it.
    // Keep its identity and remember only the uncertain area.
    actors.put(pId, new Actor(pId, pEntityId, pKind, DragonSenseGeometry.heardArea(pArea), pTick,
        old == null ? Long.MIN_VALUE : old.lastSeenTick(), pTick, Sense.HEARD, true));
    trim();
  }
  /**
   * Like struck but tagged ENCOUNTER: the actor becomes hostile and keeps its earlier seen and
   * heard ticks.
   */
  public void encounter(UUID pId, int pEntityId, String pKind, class_243 pPosition, long pTick) {
    if (!DragonSenseGeometry.finite(pPosition)) return;
    Actor old = actors.remove(pId);
    actors.put(pId, new Actor(pId, pEntityId, pKind, pPosition, pTick,
        old == null ? Long.MIN_VALUE : old.lastSeenTick(),
        old == null ? Long.MIN_VALUE : old.lastHeardTick(), Sense.ENCOUNTER, true));
    trim();
  }

  /**
   * Example: after a scan at tick 100, an id seen in that scan is visible from 100 through 120. It
   * is not visible at 121 or before 100.
   */
  public boolean isVisible(UUID pId, long pNow) {
    return scanTick != Long.MIN_VALUE && pNow >= scanTick && pNow - scanTick <= 20 && visible.contains(pId);
  }
  /**
   * The lifetime window is inclusive and rejects observations dated after pNow; with lifetime 600
   * and observedTick 1000, ticks 1000 through 1600 return the actor.
   */
  public Optional<Actor> location(UUID pId, long pNow, int pLifetime) {
    Actor actor = actors.get(pId);
    return actor == null || pNow < actor.observedTick() || pNow - actor.observedTick() > pLifetime
        ? Optional.empty() : Optional.of(actor);
  }
  /**
   * Walks the sounds newest first and keeps those with an id above pAfter that are at most 120
   * ticks old. The sort is stable, so any threatening sound wins and ties go to the newest.
   */
  public Optional<Sound> interestingSound(long pNow, long pAfter) {
    return sounds.reversed().stream()
        .filter(s -> s.id() > pAfter && pNow >= s.tick() && pNow - s.tick() <= 120)
        .sorted((a, b) -> Boolean.compare(b.threatening(), a.threatening()))
        .findFirst();
  }
  /**
   * Scents use the same 4-block cells as sounds, and a second scent in a cell within 80 ticks of
   * an earlier one is dropped. The id comes from the sound counter, so pAfter orders both kinds.
   */
  public void smell(UUID pEmitter, class_243 pPosition, boolean pThreatening, long pTick) {
    if (!DragonSenseGeometry.finite(pPosition)) return;
    class_243 area = DragonSenseGeometry.heardArea(pPosition);
    if (scents.stream().anyMatch(s -> s.area().equals(area) && pTick >= s.tick()
        && pTick - s.tick() < SCENT_TICKS)) return;
    UUID recognized = actors.containsKey(pEmitter) ? pEmitter : null;
    scents.addLast(new Scent(soundSequence += 1, area, pTick, pThreatening, recognized));
    while (scents.size() > MAX_SCENTS) scents.removeFirst();
  }
  /**
   * Any qualifying sound beats every scent, even a newer scent; a scent is returned as a Sound of
   * kind "scent" that keeps its own id.
   */
  public Optional<Sound> interestingStimulus(long pNow, long pAfter) {
    Optional<Sound> sound = interestingSound(pNow, pAfter);
    if (sound.isPresent()) return sound;
    return scents.reversed().stream()
        .filter(s -> s.id() > pAfter && pNow >= s.tick() && pNow - s.tick() <= SCENT_TICKS)
        .findFirst().map(s -> new Sound(s.id(), "scent", s.area(), s.tick(), s.threatening(), s.recognizedActor()));
  }
  /**
   * Also drops entries stamped after pNow, and limits the visible ids to actors that survive.
   */
  public void expire(long pNow) {
    actors.values().removeIf(a -> pNow < a.observedTick() || pNow - a.observedTick() > RECOGNITION_TICKS);
    visible.retainAll(actors.keySet());
    sounds.removeIf(s -> pNow < s.tick() || pNow - s.tick() > 120);
    scents.removeIf(s -> pNow < s.tick() || pNow - s.tick() > SCENT_TICKS);
  }
  public List<Actor> actors() { return List.copyOf(actors.values()); }
  public List<Sound> sounds() { return List.copyOf(sounds); }
  public List<Scent> scents() { return List.copyOf(scents); }
  public void protectActor(UUID pId) { protectedActor = pId; }
  DragonEncounterMemory encounter() { return encounter; }

  public void clear() { actors.clear(); sounds.clear(); scents.clear(); visible.clear();
    scanTick = Long.MIN_VALUE; protectedActor = null; encounter.clear(); }
  /**
   * Evicts until at most MAX_ACTORS remain. Because false sorts before true, actors that are
   * neither hostile nor visible players go first, and within a group the lowest observedTick goes.
   * Only one id is protected and the map holds more than 32 entries here, so orElseThrow always
   * finds a candidate.
   */
  private void trim() {
    while (actors.size() > MAX_ACTORS) {
      UUID oldest = actors.values().stream().filter(a -> !a.id().equals(protectedActor))
          .min(Comparator.comparing((Actor a) -> a.hostile()
                  || (a.kind().equals("minecraft:player") && visible.contains(a.id())))
              .thenComparingLong(Actor::observedTick))
          .orElseThrow().id();
      actors.remove(oldest); visible.remove(oldest);
    }
  }
}
