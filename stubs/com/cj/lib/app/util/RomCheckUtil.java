/*
 * Stand-in for the com.cj.lib.app library's ROM check (not served): whether the system is Xiaomi's MIUI, read from
 * the system property MIUI sets.
 */
package com.cj.lib.app.util;

public final class RomCheckUtil {
    private RomCheckUtil() {
    }

    public static boolean isMIUI() {
        try {
            Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return name != null && !name.toString().isEmpty();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
