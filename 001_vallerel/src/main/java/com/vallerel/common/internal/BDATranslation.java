/*
 * Builds translatable class_2561 text whose keys all start with "bda.". The command and gui
 * helpers add a second prefix, so gui("title") looks up "bda.gui.title".
 */
package com.vallerel.common.internal;

import net.minecraft.class_2561;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class BDATranslation
{
    public static class_2561 translate(String pString)
    {
        return class_2561.method_43471("bda." + pString);
    }

    public static class_2561 translate(String pString, Object... pArgs)
    {
        return class_2561.method_43469("bda." + pString, pArgs);
    }

    public static class_2561 command(String pString)
    {
        // A call with only a key resolves to the fixed-arity translate, not the varargs one, so
        // the key goes through method_43471 with no arguments.
        return translate("command." + pString);
    }

    public static class_2561 command(String pString, Object... pArgs)
    {
        return translate("command." + pString, pArgs);
    }

    public static class_2561 gui(String pString)
    {
        return translate("gui." + pString);
    }

    public static class_2561 gui(String pString, Object... pArgs)
    {
        return translate("gui." + pString, pArgs);
    }
}
