/*
 * Empty interface; BDAPlugin.initializeClient receives an instance of this type.
 */
package com.vallerel.common.api.contract.client;

public interface BDAClientApi {
}
