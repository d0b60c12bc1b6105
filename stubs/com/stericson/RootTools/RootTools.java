/*
 * Stand-in for RootTools, which no registry serves: root counts as available when an su binary
 * stands in one of the device's usual folders.
 */
package com.stericson.RootTools;

import java.io.File;

public class RootTools {
    /** The device's usual folders for su. */
    public static String[] suFolders = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/",
            "/su/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

    public static boolean isRootAvailable() {
        for (String folder : suFolders) {
            if (new File(folder, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
