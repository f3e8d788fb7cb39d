/*
 * Runtime-retained field annotation that gives each config entry a Category, a lang string, and
 * whether it belongs to the client or the server side.
 */
package com.vallerel.common.config.annotations;

import com.vallerel.common.config.Category;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {
   Category category();

   String lang();

   ConfigSide side();

   public static enum ConfigSide {
      CLIENT,
      SERVER;

      private ConfigSide() {
      }
   }
}
