/*
 * Empty interface for the common API passed to plugin initializeCommon.
 */
package com.vallerel.common.api.contract;

public interface BDACommonApi {

}
