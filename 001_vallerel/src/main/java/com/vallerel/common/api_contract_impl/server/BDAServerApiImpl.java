/*
 * Empty implementation of BDAServerApi exposed through one shared static INSTANCE.
 */
package com.vallerel.common.api_contract_impl.server;

import com.vallerel.common.api.contract.server.BDAServerApi;

public class BDAServerApiImpl implements BDAServerApi {
    public static final BDAServerApiImpl INSTANCE = new BDAServerApiImpl();
}
