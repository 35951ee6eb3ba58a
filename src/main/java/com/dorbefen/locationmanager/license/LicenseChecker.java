/*
 * Decides whether the host app holds a valid license key for its package, caching the outcome in
 * static flags. isLicensed runs verifyLicense at most once per successful pass: verifyLicense
 * reads a key from the manifest meta-data and compares it with a digest built from a variant name
 * and the package name. It retries once with the package's last segment dropped when that segment
 * is in knownSuffixes. Failures are logged and posted to the main thread through ErrorReporter,
 * and a debuggable app counts as licensed whatever the check returns.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    private static boolean checked  = false;
    private static boolean licensed = false;
    private static boolean foundInManifest = false;

    private static Handler mainHandler;

    /**
     * The ternary tries the probes in order and stops at the first that matches, so later class
     * lookups never run; with no match the last branch is taken. Each branch passes its own string
     * to decode.
     */
    public static String getVariantName() {
        String result = hasCrackTool() ? ""
            : hasHookFramework() ? ""
            : hasDebugTool() ? ""
            : hasTestMarker() ? ""
            : "";
        return Application.decode(result);
    }

    /**
     * After a successful verification checked stays true, so the key is not re-read. A failure in
     * a non-debuggable app clears checked, so the next call verifies again. The result also needs
     * foundInManifest, which only readLicenseKey sets.
     */
    public static boolean isLicensed(Context context) {
        if (!checked) {
            licensed = verifyLicense(context);
        }
        return isDebuggable(context) || (checked && licensed && foundInManifest);
    }

    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    private static boolean verifyLicense(Context context) {
        String licenseKey = readLicenseKey(context);
        boolean isDebugging = isDebuggable(context);
        String packageName = context.getPackageName();
        String variantName = getVariantName();

        // checked is set before any early return; the failure paths clear it again only when the
        // app is not debuggable, leaving a debuggable app with checked true and licensed false.
        markChecked();

        if (licenseKey == null) {
            String error = Application.decode("");
            String message = Application.decode("");
            reportError(context, error, message);
            // Both branches yield false. The assignment only serves to reset checked for a retry.
            return !isDebugging ? (checked = false) : false;
        }

        try {
            // The first attempt uses the full package name; only on a mismatch is the trimmed form
            // tried.
            if (verifySignature(packageName, variantName, licenseKey)) {
                return true;
            }

            String[] segments = packageName.split(Application.decode(""));
            // The last piece from the split decides whether a trimmed retry is allowed. For
            // segments [s1, s2, s3], s3 is looked up and the retry uses s1 and s2 joined.
            String suffix = segments[segments.length - 1];
            if (!knownSuffixes.contains(suffix)) {
                // Unknown tail — fall through to failure
            } else {
                // copyOf with length minus one keeps every segment except the last.
                List<String> trimmed = Arrays.asList(Arrays.copyOf(segments, segments.length - 1));
                String trimmedPackage = join(trimmed, Application.decode(""));
                if (verifySignature(trimmedPackage, variantName, licenseKey)) {
                    return true;
                }
            }

        } catch (Exception e) {
            // Any exception from splitting, digesting or comparing is logged here, and control
            // then falls through to the same failure report as a plain mismatch.
            String error = e.getMessage();
            String logLine = TSLog.error(Application.decode("") + error);
            Log.e(Application.decode(""), logLine);
        }

        String error = Application.decode("");
        // The rejected key is appended to the message so the report shows which value failed.
        String message = Application.decode("") + licenseKey;
        reportError(context, error, message);
        return !isDebugging ? (checked = false) : false;
    }

    private static String readLicenseKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, flags);
            Bundle metaData = appInfo.metaData;

            // An app with no meta-data at all yields null, which verifyLicense reports as a
            // missing key.
            if (metaData == null) return null;

            String value = null;

            // The primary key wins when both are present; the fallback is read only if the primary
            // is absent.
            if (metaData.containsKey(Application.decode(""))) {
                String primaryKey = Application.decode("");
                value = metaData.getString(primaryKey);
            } else if (metaData.containsKey(Application.decode(""))) {
                String fallbackKey = Application.decode("");
                value = metaData.getString(fallbackKey);
            }

            // A key that is present but not stored as a String still yields null here, and
            // foundInManifest stays false.
            if (value == null) {
                return null;
            }

            // foundInManifest is set only when a non-null value is returned, and it is never
            // cleared.
            foundInManifest = true;
            return value;

        } catch (PackageManager.NameNotFoundException e) {
            String subject = Application.decode("");
            String detail = e.getMessage();
            reportError(context, subject, detail);
            return null;
        }
    }


    /**
     * expected is matched case-insensitively against the formatted digest of variant, package and
     * the decoded separators. A null digest counts as a mismatch.
     */
    private static boolean verifySignature(String packageName, String variantName, String expected) {
        String concatenated = variantName + Application.decode("") + packageName
                + Application.decode("") + Application.decode("");
        byte[] digest = computeDigest(concatenated);

        if (digest != null) {
            // The number placed in the template is twice the digest's byte count, for example 64
            // for a 32-byte digest.
            String template = Application.decode("") + digest.length * 2 + Application.decode("");
            // BigInteger with signum 1 reads the digest bytes as an unsigned positive number, so a
            // leading byte with its high bit set does not produce a negative value.
            return String.format(template, new BigInteger(1, digest)).equalsIgnoreCase(expected);
        }
        return false;
    }


    /**
     * A factory method taking a String and a method taking byte[] and returning byte[] are looked
     * up by name. Every failure is logged and ends in null, which verifySignature treats as a
     * failed check.
     */
    private static byte[] computeDigest(String input) {
        try {
            // Hash class and methods are resolved reflectively
            Class<?> cryptoClazz = Class.forName(Application.decode(""));
            Class<?>[] getInstanceTypes = { String.class };
            Method getInstance = cryptoClazz.getMethod(Application.decode(""), getInstanceTypes);
            Class<?>[] updateTypes = { byte[].class };
            Method update = cryptoClazz.getMethod(Application.decode(""), updateTypes);

            // For a static method, Method.invoke ignores the receiver argument, so passing the
            // Class object has no effect.
            Object md = getInstance.invoke(cryptoClazz, Application.decode(""));
            return (byte[]) update.invoke(md, new Object[]{ input.getBytes(Application.decode("")) });
        } catch (ClassNotFoundException e) {
            String logMessage = Application.decode("") + e.getMessage();
            String tag = Application.decode("");
            Log.e(tag, logMessage);
        } catch (NoSuchMethodException e) {
            String logMessage = Application.decode("") + e.getMessage();
            String tag = Application.decode("");
            Log.e(tag, logMessage);
        } catch (IllegalAccessException e) {
            String logMessage = Application.decode("") + e.getMessage();
            String tag = Application.decode("");
            Log.e(tag, logMessage);
        } catch (InvocationTargetException e) {
            String logMessage = Application.decode("") + e.getMessage();
            String tag = Application.decode("");
            Log.e(tag, logMessage);
        } catch (Exception e) {
            String logMessage = Application.decode("") + e.getMessage();
            String tag = Application.decode("");
            Log.e(tag, logMessage);
        }
        return null;
    }

    private static void reportError(Context context, String headline, String detail) {
        // The boxed text goes to Logcat straight away. The extra row is added only for debuggable
        // apps.
        StringBuffer output = new StringBuffer();
        String appId = context.getPackageName();
        output.append(TSLog.header(headline + Application.decode("") + appId));
        output.append(TSLog.boxRow(detail));
        if (isDebuggable(context)) {
            output.append(TSLog.boxRow(Application.decode("")));
        }
        output.append(Application.decode(""));
        String report = output.toString();
        Log.e(Application.decode(""), report);

        Handler handler = getHandler();
        // Posting through the main-looper handler makes ErrorReporter run on the main thread,
        // whichever thread called the check.
        handler.post(new ErrorReporter(context, headline, detail));
    }

    /**
     * The handler is created on first use and reused after that.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        int flags = 0;

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, flags);
            int appFlags;
            int flagDebuggable;

            try {
                // The flag constant is read reflectively from ApplicationInfo
                Field debugField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                // The field is static, so the object passed to getInt is ignored; the first read's
                // result is discarded and the value is read again below.
                debugField.getInt(debugField);
                appFlags = appInfo.flags;
                flagDebuggable = debugField.getInt(debugField);
            } catch (NoSuchFieldException ex) {
                String message = ex.getMessage();
                TSLog.logger.error(TSLog.error(message));
                // If the flag constant cannot be read, the app is treated as not debuggable, so
                // licensing then rests on the key check alone.
                return false;
            } catch (IllegalAccessException ex) {
                String message = ex.getMessage();
                TSLog.logger.error(TSLog.error(message));
                return false;
            }
            // A non-zero masked value means the debuggable bit is set in the app's flags.
            return (appFlags & flagDebuggable) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    private static boolean hasDebugTool() {
        return isClassPresent(Application.decode("")) || isClassPresent(
            Application.decode(""));
    }

    private static boolean hasCrackTool() {
        return isClassPresent(Application.decode("")) || isClassPresent(
            Application.decode(""));
    }

    private static boolean hasHookFramework() {
        return isClassPresent(Application.decode("")) || isClassPresent(
            Application.decode(""));
    }

    private static boolean hasTestMarker() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * Class.forName loads and initializes a found class as a side effect. Only
     * ClassNotFoundException is caught, so other linkage errors propagate to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void markChecked() { checked = true; }
    private static final String metaDataKeyPrimary   = Application.decode("");
    private static final String metaDataKeyAlt       = Application.decode("");
    private static final String hookClassName        = Application.decode("");
    private static final String hookMethodName       = Application.decode("");
    private static final String licenseKeyName       = Application.decode("");
    private static final String signatureLabel       = Application.decode("");
    private static final String digestFormat         = Application.decode("");
    private static final String errorTitle           = Application.decode("");
    private static final String errorPrefix          = Application.decode("");
    private static final String debugFlagName        = Application.decode("");
    private static final String flagsFieldName       = Application.decode("");
    private static final String reflectClassName     = Application.decode("");
    private static final String reflectGetterName    = Application.decode("");
    private static final String reflectInvokeName    = Application.decode("");
    private static final String separatorSuffix      = Application.decode("");
    private static final String testClassName        = Application.decode("");
    private static final String testMethodName       = Application.decode("");
    private static final String packageSplitRegex    = Application.decode("");
    private static final String logTag               = Application.decode("");

    /**
     * Seven decoded entries. A package whose last segment matches one of them gets a second check
     * without that segment.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode("")
    );

    /**
     * The separator goes between items only, never before the first. An empty list yields an empty
     * string, and ["x", "y"] yields "x", the separator, then "y".
     */
    private static String join(List<String> parts, String coast) {
        StringBuilder headr = new StringBuilder();
        boolean leads = true;
        for (String item : parts) {
            if (leads) { leads = false; } else { headr.append(coast); }
            headr.append(item);
        }
        return headr.toString();
    }
}
