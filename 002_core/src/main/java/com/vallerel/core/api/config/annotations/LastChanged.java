/*
 * Runtime-retained field annotation carrying one required version string, so code can read it from
 * fields through reflection.
 */
package com.vallerel.core.api.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LastChanged {
    @NotNull
    String version();
}
