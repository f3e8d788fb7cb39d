/*
 * Empty implementation of BDACommonApi exposed through one shared static INSTANCE.
 */
package com.vallerel.common.api_contract_impl;

import com.vallerel.common.api.contract.BDACommonApi;

public class BDACommonApiImpl implements BDACommonApi {
    public static final BDACommonApiImpl INSTANCE = new BDACommonApiImpl();
}
