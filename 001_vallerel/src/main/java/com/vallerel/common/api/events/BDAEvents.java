/*
 * Holds the shared static observable BDA_INIT, whose events carry no value.
 */
package com.vallerel.common.api.events;

import com.vallerel.core.api.reactive.BasicObservable;

public class BDAEvents {
    public static final BasicObservable<Void> BDA_INIT = new BasicObservable<>();
}
