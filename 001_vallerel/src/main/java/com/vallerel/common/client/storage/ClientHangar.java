/*
 * Client-side ClientStorage keyed by HangarPosition, whose constructor only passes its UUID to the
 * superclass. Each of the four lookup and mutation overrides throws UnsupportedOperationException
 * on every call. Code holding a ClientStorage must therefore not use them when the instance is a
 * ClientHangar.
 */
package com.vallerel.common.client.storage;

import com.vallerel.common.api.storage.ClientStorage;
import com.vallerel.common.api.storage.hangar.HangarPosition;
import com.vallerel.common.dragon.Dragon;

import java.util.UUID;

public class ClientHangar
    extends ClientStorage<HangarPosition> {

    public ClientHangar(UUID pUUID) {

        super(pUUID);

    }

    /**
     * Throws instead of returning null, so an attempted lookup fails at once rather than looking
     * like a miss.
     */
    @Override
    public Dragon findByUUID(UUID pUUID) {

        throw new UnsupportedOperationException(
            "ClientHangar does not yet provide dragon lookup"
        );

    }

    @Override
    public void set(
        HangarPosition pPosition,
        Dragon pDragon
    ) {

        throw new UnsupportedOperationException(
            "ClientHangar does not yet support mutation"
        );

    }

    @Override
    public Dragon get(HangarPosition pPosition) {

        throw new UnsupportedOperationException(
            "ClientHangar does not yet support position lookup"
        );

    }

    @Override
    public HangarPosition getPosition(Dragon pDragon) {

        throw new UnsupportedOperationException(
            "ClientHangar does not yet support reverse lookup"
        );

    }

}
