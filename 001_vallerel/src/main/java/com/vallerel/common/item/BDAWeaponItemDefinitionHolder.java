/*
 * Adds access to the WeaponDefinition on top of the enchantment restriction.
 */
package com.vallerel.common.item;

public interface BDAWeaponItemDefinitionHolder extends BDAEnchantmentRestrictedItem {
    BDAWeaponDefinitions.WeaponDefinition definition();
}
