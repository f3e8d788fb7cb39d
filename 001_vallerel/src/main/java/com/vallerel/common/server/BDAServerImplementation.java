/*
 * An empty interface. BDAServer implements it and also keeps a static instance of it.
 */
package com.vallerel.common.server;

public interface BDAServerImplementation {
}
