/*
 * Implements the abstract client storage with a hash map of numbered slots, so the inherited swap,
 * move and remove, which name dragons by UUID, run only through the four overridden lookups. A
 * species must be registered first, because constructing a Dragon with an unregistered species
 * throws, as the final assertion shows. After each step the whole map is compared, so any leftover
 * or duplicated entry fails the test.
 */
package com.vallerel.common.api.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallerel.common.dragon.Dragon;
import com.vallerel.common.dragon.species.DragonSpecies;
import com.vallerel.common.dragon.species.DragonSpeciesRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** The storage scaffold of the plugin API: swap, remove and move between slots. */
class ClientStorageRulesTest {
    /**
     * A record compares by index, so a fresh new Slot(0) finds the entry stored under an earlier
     * Slot(0).
     */
    record Slot(int index) implements StorePosition {
    }

    /** A storage of numbered slots, as a plugin would supply it. */
    static final class Slots extends ClientStorage<Slot> {
        final Map<Slot, Dragon> slots = new HashMap<>();

        Slots() {
            super(UUID.randomUUID());
        }

        @Override
        public Dragon findByUUID(UUID dragonId) {
            // Linear scan over the stored dragons; it yields null for an unknown id, which is the
            // case the swap with a random UUID exercises.
            return slots.values().stream().filter(dragon -> dragon.uuid.equals(dragonId)).findFirst().orElse(null);
        }

        @Override
        public void set(Slot pos, Dragon dragon) {
            // A null dragon deletes the key instead of storing null, so a freed slot disappears
            // from the map; the equality checks after move and remove depend on this.
            if (dragon == null) slots.remove(pos);
            else slots.put(pos, dragon);
        }

        @Override
        public Dragon get(Slot pos) {
            return slots.get(pos);
        }

        @Override
        public Slot getPosition(Dragon dragon) {
            // Matches by identity, not equals, and yields null when the dragon is in no slot.
            return slots.entrySet().stream().filter(e -> e.getValue() == dragon).map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }

    @Test
    void swapExchangesSlotsMoveNeverOverwritesAndRemoveFreesTheSlot() {
        DragonSpecies species = new DragonSpecies();
        DragonSpeciesRegistry.INSTANCE.reload(Map.of(class_2960.method_60655("bda", "night_fury"), species));
        Dragon first = new Dragon(species);
        Dragon second = new Dragon(species);
        Slots storage = new Slots();
        storage.set(new Slot(0), first);
        storage.set(new Slot(1), second);

        // Swap exchanges the two occupied slots: first goes to 1 and second to 0.
        storage.swap(first.uuid, second.uuid);
        assertEquals(Map.of(new Slot(0), second, new Slot(1), first), storage.slots);
        // Neither a swap with an id that no slot holds nor a move onto occupied slot 0 changes the
        // map.
        storage.swap(first.uuid, UUID.randomUUID());
        storage.move(first.uuid, new Slot(0));
        assertEquals(Map.of(new Slot(0), second, new Slot(1), first), storage.slots);

        // Moving into the empty slot 5 also clears slot 1, so the dragon is never left in two
        // places.
        storage.move(first.uuid, new Slot(5));
        assertEquals(Map.of(new Slot(0), second, new Slot(5), first), storage.slots);
        storage.remove(second.uuid);
        assertEquals(Map.of(new Slot(5), first), storage.slots);
        // A species that is not registered cannot be given to a dragon.
        assertThrows(IllegalArgumentException.class, () -> new Dragon(new DragonSpecies()));
    }
}
