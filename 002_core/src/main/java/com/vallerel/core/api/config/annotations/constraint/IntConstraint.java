/*
 * Runtime-retained field annotation carrying required int min and max values, neither with a
 * default, for reading through reflection.
 */
package com.vallerel.core.api.config.annotations.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntConstraint {
    int min();
    int max();
}
