/*
 * Gathers device and app facts: permission grants, brand, supported ABIs, debuggable flag, network
 * availability and package info, alongside a set of native methods. Most helpers catch any
 * Throwable and return a fallback instead of throwing, and some let the caller pass that fallback
 * in. The PackageManager is cached in a static field on first use and shared by later calls.
 */
package com.zx.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zx.module.annotation.Java2C;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.StringFormatter;

public class DeviceUtils {

    public static PackageManager packageManager;
    public static SdkConfig config;
    public static HashMap<String, String> valueCache = new HashMap();

    /**
     * Strings mapped to true; HashMap accepts a null key, so a lookup with null also finds an
     * entry.
     */
    public static final HashMap<String, Boolean> emptyValues = new HashMap<String, Boolean>();

    static {
        emptyValues.put("00000000-0000-0000-0000-000000000000", Boolean.valueOf(true));
        emptyValues.put("00000000000000000000000000000000", Boolean.valueOf(true));
        emptyValues.put("null", Boolean.valueOf(true));
        emptyValues.put("0000000000000000000000000000000000000000000000000000000000000000", Boolean.valueOf(true));
        emptyValues.put("", Boolean.valueOf(true));
        emptyValues.put(null, Boolean.valueOf(true));

    }


    public static boolean hasPermission(Context context, String str, boolean z) {
        boolean z2 = false;
        try {
            // A result of 0 is PackageManager.PERMISSION_GRANTED; any other result, denied
            // included, leaves z2 false.
            if (getPackageManager(context).checkPermission(str, context.getPackageName()) == 0) {
                z2 = true;
            }
        } catch (Throwable th) {
            // Reporting is itself guarded, so a failure inside the logger only prints a stack
            // trace and the caller still gets the fallback z.
            try {
                LogReporter.Holder.instance.reporter.logger.log(4, null, null, th);
            } catch (Throwable th2) {
                th2.printStackTrace();
            }
            return z;
        }
        return z2;
    }

    public static String getBrand() {
        String str = "";
        try {
            String str2 = Build.BRAND;
            // When BRAND is empty or the literal "unknown", MANUFACTURER is used instead; if
            // reading either throws, the result stays "".
            str = TextUtils.isEmpty(str2) || str2.equals("unknown") ? Build.MANUFACTURER : str2;
        } catch (Throwable th) {
            LogReporter.report(th);
        }
        return str;
    }

    public static String getSupportedAbis() {
        String str = "";
        String[] strArr = Build.SUPPORTED_ABIS;
        // A null or empty ABI array returns "" without calling StringFormatter.
        if (strArr != null) {
            if (strArr.length > 0) {
                for (String abi : strArr) {
                    // The running string, the ABI and "," are passed to StringFormatter.concat for
                    // each entry in array order.
                    str = StringFormatter.concat(str, abi, ",");
                }
            }
        }
        return str;
    }

    public static PackageManager getPackageManager(Context context) {
        if (packageManager != null) {
            return packageManager;
        }
        // Only the first Context's PackageManager is kept; later calls ignore their argument and
        // return the cached one.
        packageManager = context.getPackageManager();
        return packageManager;
    }

    public static boolean hasZxc4Key() throws Throwable {
        try {
            // Parses AppContextHolder.configJson afresh on each call; text that is not a JSON
            // object lands in the catch and yields false.
            return new JSONObject(AppContextHolder.configJson).has("zxc4");
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean isDebuggable() {
        try {
            // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. If the check throws, the failure is
            // reported under tag "b4" and the method answers true, so an unknown state counts as
            // debuggable.
            return (AppContextHolder.context.getApplicationInfo().flags & 2) != 0;
        } catch (Throwable th) {
            LogReporter.reportWithTag("b4", th);
            return true;
        }
    }

    public static PackageInfo getPackageInfo(String str) {
        try {
            // Flags 0 asks for no extra package fields; any Throwable from the lookup yields null
            // instead.
            return PackageUtil.getPackageInfo(str, 0);
        } catch (Throwable th) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context, boolean z) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // No active network gives false; a missing service or any other failure goes to the
            // catch and returns the caller's default z.
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        } catch (Throwable th) {
            return z;
        }
    }


    public static String getValueOrEmpty(HashMap<String, String> hashMap, String str) {
        // containsKey is checked first, so a key mapped to null returns null while an absent key
        // returns "".
        if (hashMap.containsKey(str)) {
            return hashMap.get(str);
        }
        return "";
    }

    /**
     * Declared native, so the body must come from a loaded native library; calling one before that
     * library is registered throws UnsatisfiedLinkError.
     */
    @Java2C.Method2C
    private static native boolean f(Context context);

    @Java2C.Method2C
    public static native SdkConfig e(Context context);

    @Java2C.Method2C
    public static native String a();

    @Java2C.Method2C
    public static native String a(Context context);

    @Java2C.Method2C
    public static native boolean b(String val);

    @Java2C.Method2C
    public static native String d();

    @Java2C.Method2C
    public static native String e();

    @Java2C.Method2C
    public static native String f();

    @Java2C.Method2C
    public static native String a(String val);

    @Java2C.Method2C
    public static native String b(Context context);

    @Java2C.Method2C
    public static native int c(Context context);


}
