/*
 * Empty interface; BDAPlugin.initializeServer receives an instance of this type.
 */
package com.vallerel.common.api.contract.server;

public interface BDAServerApi {
}
