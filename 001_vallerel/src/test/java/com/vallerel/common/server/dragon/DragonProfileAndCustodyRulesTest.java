/*
 * Checks DragonProfileAccessRules with flag sets where the listed reason is the earliest one to
 * fail, so the reasons together fix the order of the checks. It also checks that
 * OpaqueDragonEggCustody copies its input and compares payloads while ignoring placement keys and
 * its own id.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonBreedingRules.Species;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability.Reason;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

/** Profile action access and opaque egg custody. */
class DragonProfileAndCustodyRulesTest {

    @Test
    void theMostBasicBlockerIsReportedFirst() {
        // The first flag is false here and later checks also fail, yet INVALID wins, so that check
        // comes first.
        assertEquals(Reason.INVALID, DragonProfileAccessRules.cargoAvailability(false, true, false, false, false, DragonLifeStage.TINY_TOOTH).reason());
        assertEquals(Reason.READ_ONLY, DragonProfileAccessRules.commandAvailability(true, true, false).reason());
        assertEquals(Reason.UNLOADED, DragonProfileAccessRules.saddleAvailability(true, false, false, true, true, DragonLifeStage.BROAD_WING).reason());
        // With the third flag set and the fourth clear the result is WRONG_DIMENSION; setting the
        // fourth flag and clearing the fifth on the next line gives TOO_FAR.
        assertEquals(Reason.WRONG_DIMENSION, DragonProfileAccessRules.cargoAvailability(true, false, true, false, false, DragonLifeStage.TINY_TOOTH).reason());
        assertEquals(Reason.TOO_FAR, DragonProfileAccessRules.cargoAvailability(true, false, true, true, false, DragonLifeStage.TINY_TOOTH).reason());
        // Every flag passes, so only the SHORT_WING stage is left to block the saddle.
        assertEquals(Reason.TOO_YOUNG, DragonProfileAccessRules.saddleAvailability(true, false, true, true, true, DragonLifeStage.SHORT_WING).reason());
        assertEquals(DragonProfileActionAvailability.AVAILABLE, DragonProfileAccessRules.cargoAvailability(true, false, true, true, true, DragonLifeStage.BROAD_WING));
        assertEquals(DragonProfileActionAvailability.AVAILABLE, DragonProfileAccessRules.commandAvailability(true, false, true));
        // An unavailable result cannot carry the AVAILABLE reason.
        assertThrows(IllegalArgumentException.class, () -> DragonProfileActionAvailability.unavailable(Reason.AVAILABLE));
    }

    @Test
    void opaqueCustodyIgnoresPlacementKeysAndItsOwnIdWhenComparingContent() {
        UUID custody = new UUID(5, 5);
        UUID supportedEgg = new UUID(6, 6);
        class_2487 unknown = new class_2487();
        unknown.method_10582("FutureEggField", "ember");
        unknown.method_10569("x", 10);
        unknown.method_10582("id", "bda:dragon_egg");
        unknown.method_25927("DragonEggId", supportedEgg);
        // create works on a copy: the caller's compound keeps "x", and the stored payload drops it
        // while gaining the custody id.
        OpaqueDragonEggCustody held = OpaqueDragonEggCustody.create(unknown, Species.GRONCKLE, custody);
        assertTrue(unknown.method_10545("x"), "the caller's compound is left alone");
        assertFalse(held.payload().method_10545("x"));
        assertEquals(Optional.of(custody), OpaqueDragonEggCustody.custodyId(held.payload()));
        assertEquals(Optional.of(supportedEgg), held.embeddedSupportedEggId());

        // A copy with a different "x" and a different custody id still matches, because both keys
        // are ignored; changing FutureEggField breaks the match.
        class_2487 moved = unknown.method_10553();
        moved.method_10569("x", -4);
        moved.method_25927(OpaqueDragonEggCustody.CUSTODY_ID_TAG, new UUID(7, 7));
        assertTrue(held.sameUnknownContent(moved));
        moved.method_10582("FutureEggField", "frost");
        assertFalse(held.sameUnknownContent(moved));
        // samePayload also depends on the species given to create.
        assertFalse(held.samePayload(OpaqueDragonEggCustody.create(unknown, Species.NIGHT_FURY, custody)));
        assertTrue(held.samePayload(OpaqueDragonEggCustody.create(unknown, Species.GRONCKLE, custody)));
    }
}
