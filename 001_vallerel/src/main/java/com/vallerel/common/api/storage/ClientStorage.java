/*
 * Abstract dragon storage keyed by a position type T. Subclasses supply four primitives
 * (findByUUID, set, get, getPosition), and swap, remove and move are built only from those. Each
 * of these three returns silently, changing nothing, when an id is not found or a dragon has no
 * position.
 */
package com.vallerel.common.api.storage;

import com.vallerel.common.dragon.Dragon;

import java.util.Objects;
import java.util.UUID;

public abstract class ClientStorage<T extends StorePosition>{
    protected final UUID uuid;

    public ClientStorage(UUID pUuid) {
        this.uuid = pUuid;
    }

    public abstract Dragon findByUUID(UUID dragonId);
    public abstract void set(T pos, Dragon dragon);

    public abstract Dragon get(T pass);

    public abstract T getPosition(Dragon dragon);

    /**
     * Does nothing for equal ids, for two dragons reporting the same position, or when either
     * dragon or either position is missing; otherwise each dragon is written into the other's
     * slot.
     */
    public void swap(UUID dragonID1, UUID dragonID2) {
        if (Objects.equals(dragonID1, dragonID2)) return;

        Dragon dragon1 = findByUUID(dragonID1);
        Dragon dragon2 = findByUUID(dragonID2);

        if (dragon1 == null || dragon2 == null) return;

        T location1 = getPosition(dragon1);
        T location2 = getPosition(dragon2);

        if (location1 == null || location2 == null) return;
        if (Objects.equals(location1, location2)) return;

        set(location1, dragon2);
        set(location2, dragon1);
    }

    public void remove(UUID dragonID) {
        Dragon dragon = findByUUID(dragonID);
        if (dragon == null) return;

        T location = getPosition(dragon);
        if (location == null) return;

        set(location, null);

    }

    /**
     * The old slot is cleared first and newPos filled second; an equal or occupied target leaves
     * both untouched.
     */
    public void move(UUID dragonID, T newPos) {
        Dragon dragon = findByUUID(dragonID);


        if (dragon == null) return;

        T currentLocation = getPosition(dragon);
        if (currentLocation == null) return;

        if (Objects.equals(currentLocation, newPos)) return;

        Dragon occupant = get(newPos);
        if (occupant != null) return;  // reject if there is already a dragon in the target position

        set(currentLocation, null);
        set(newPos, dragon);
    }
}
