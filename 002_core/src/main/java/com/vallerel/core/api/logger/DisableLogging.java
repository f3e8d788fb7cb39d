/*
 * Marker read through reflection when BaseLogger checks the calling frame. Runtime retention keeps
 * it visible on a class or a single method.
 */
package com.vallerel.core.api.logger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DisableLogging { }
