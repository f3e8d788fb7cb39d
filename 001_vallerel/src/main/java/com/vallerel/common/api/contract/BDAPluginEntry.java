/*
 * Documented marker annotation, kept at runtime, that can only be placed on other annotation types
 * and has no elements.
 */
package com.vallerel.common.api.contract;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BDAPluginEntry {
}
