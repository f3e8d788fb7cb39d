/*
 * Declares an interface with no members, so implementing it adds nothing.
 */
package com.vallerel.common.integration.jei;

public interface BDAJeiProvider
{
}
