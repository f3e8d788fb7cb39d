/*
 * Empty implementation of BDAClientApi exposed through one shared static INSTANCE.
 */
package com.vallerel.common.api_contract_impl.client;

import com.vallerel.common.api.contract.client.BDAClientApi;

public class BDAClientApiImpl implements BDAClientApi {
    public static final BDAClientApiImpl INSTANCE = new BDAClientApiImpl();
}
