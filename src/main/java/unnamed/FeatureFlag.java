/*
 * Named feature flag keyed by a string; every instance registers itself in a shared static set,
 * and availability is decided from the global override set and the build type.
 */
package unnamed;

import android.os.Build;

import java.util.HashSet;

public class FeatureFlag {
    public static final HashSet instances = new HashSet();
    public int level;
    public final String key;
    public final String name;

    /**
     * The one-argument form uses a fixed name and level 3.
     */
    public FeatureFlag(String key) {
        this("IMPLEMENTATION_ONLY_FEATURE", key);
        this.level = 3;
    }

    /**
     * Available when the key itself is overridden; otherwise only on eng or userdebug builds that
     * also override the key plus ":dev", e.g. "x:dev" for key "x".
     */
    public boolean isAvailable() {
        HashSet hashSet = FeatureOverrides.overrides;
        String key = this.key;
        if (!hashSet.contains(key)) {
            String str = Build.TYPE;
            if (!"eng".equals(str) && !"userdebug".equals(str)) {
                return false;
            }
            if (!hashSet.contains(key.concat(":dev"))) {
                return false;
            }
        }
        return true;
    }

    public FeatureFlag(String name, String key, int level) {
        this(name, key);
        this.level = level;
    }

    public FeatureFlag(String name, String key) {
        this.name = name;
        this.key = key;
        // Every other constructor chains to this one, so each flag created is added to the set.
        instances.add(this);
    }
}
