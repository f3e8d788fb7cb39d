/*
 * Source-retained annotation marking a type or method with a required lifecycle status and
 * optional reason and version strings; the compiler discards it, so nothing can read it at
 * runtime.
 */
package com.vallerel.core.api.annotations.lifecycle;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface Lifecycle {
    // Required, with no default, so every use must name a status.
    @NotNull
    LifecycleStatus value();

    @NotNull
    @NonNls
    String reason() default "";

    @NotNull
    @NonNls
    String since() default "";
}
