/*
 * Enumerates configuration categories, each carrying the lowercase key string returned by getLang.
 */
package com.vallerel.common.config;

public enum Category {
   Spawning("spawning"),
   World("world"),
   Debug("debug");

   private final String lang;

   private Category(String lang) {
      this.lang = lang;
   }

   public String getLang() {
      return this.lang;
   }
}
