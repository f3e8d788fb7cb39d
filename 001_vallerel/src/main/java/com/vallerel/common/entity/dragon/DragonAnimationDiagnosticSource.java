/*
 * Supplies the entity context recorded with each controller snapshot.
 */
package com.vallerel.common.entity.dragon;

public interface DragonAnimationDiagnosticSource {
    DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext();
}
