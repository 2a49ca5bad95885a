/*
 * Reads the PackageInfo of the app's own package with no extra flags; NameNotFoundException passes
 * to the caller. PackageInfoFlags needs API 33.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoUtils {
    public static PackageInfo getPackageInfo(PackageManager pm, Context context) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
    }
}
