/*
 * The four statuses that Lifecycle's required value chooses from.
 */
package com.vallerel.core.api.annotations.lifecycle;

public enum LifecycleStatus {
    PLANNED,
    MIGHT_BE_DEPRECATED,
    UNUSED,
    RESERVED
}
