/*
 * Plugin contract: a mod id plus three optional initialization hooks, each a no-op by default,
 * receiving the common, client or server API.
 */
package com.vallerel.common.api.contract;

import com.vallerel.common.api.contract.client.BDAClientApi;
import com.vallerel.common.api.contract.server.BDAServerApi;

public interface BDAPlugin {
    String getModId();

    default void initializeCommon(BDACommonApi pCommonApi) {

    }

    default void initializeClient(BDAClientApi pClientApi) {

    }

    default void initializeServer(BDAServerApi pServerApi) {

    }
}
