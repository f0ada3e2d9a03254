/*
 * Reads the installed package's version code through the package manager, picking the accessor by
 * API level and returning 0 when the lookup fails.
 */
package com.cyratia.share.compat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageCompat {

    /**
     * The app's version code from the package manager; the long version code from API 28 on.
     * 0 if the package is not found.
     */
    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long code also carries the major version in its upper 32 bits.
            if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
