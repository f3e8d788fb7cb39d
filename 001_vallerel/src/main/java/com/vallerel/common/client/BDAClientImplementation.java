/*
 * Empty interface whose instance preInitialize stores statically in BDAClient.
 */
package com.vallerel.common.client;

public interface BDAClientImplementation {
}
