/*
 * Opens a mod list screen from whichever loader is present. Candidate class names are probed in
 * list order, and the first one that loads is constructed reflectively with the parent screen as
 * its only argument. When no candidate is found or construction fails, the parent screen is shown
 * again instead.
 */
package com.vallerel.common.client.gui;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class BDAPlatformScreens {
    private static final String NEOFORGE_MOD_LIST = "net.neoforged.neoforge.client.gui.ModListScreen";
    private static final String FABRIC_MOD_LIST = "com.vallerel.fabric.client.gui.BDAFabricModListScreen";
    private static final List<String> MOD_LIST_SCREENS = List.of(NEOFORGE_MOD_LIST, FABRIC_MOD_LIST);

    private BDAPlatformScreens() {
    }

    public static boolean hasModList() {
        return findModListScreen() != null;
    }

    public static void openModList(class_437 pParent) {
        String screenName = findModListScreen();
        if (screenName == null) {
            class_310.method_1551().method_1507(pParent);
            return;
        }
        try {
            Class<?> screenClass = Class.forName(screenName);
            class_437 modList = (class_437) screenClass.getConstructor(class_437.class).newInstance(pParent);
            class_310.method_1551().method_1507(modList);
        } catch (ReflectiveOperationException | LinkageError pException) {
            class_310.method_1551().method_1507(pParent);
        }
    }

    private static String findModListScreen() {
        for (String screenName : MOD_LIST_SCREENS) {
            try {
                // The class is loaded without initialization, so probing runs no static
                // initializers. A LinkageError counts as absent, and the next name is tried.
                Class.forName(screenName, false, BDAPlatformScreens.class.getClassLoader());
                return screenName;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return null;
    }
}
