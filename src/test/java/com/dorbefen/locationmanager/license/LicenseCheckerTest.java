/*
 * Robolectric tests for LicenseChecker: a missing key, a wrong key value or an unknown package
 * must make isLicensed return false, log an error naming the package or key, and show a toast once
 * the main looper runs. checkLicense reports again on each call, and getVariantName returns an
 * empty string here.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.tslocationmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Counts captured ERROR-level log entries whose message contains the text.
     */
    private static long errorsLogged(String text) {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains(text)).count();
    }

    /**
     * Runs queued main-looper tasks so a posted report can show its toast before it is counted.
     */
    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingKeyIsRefusedAndReportedOnEveryCheck() {
        assertEquals("com.dorbefen.tslocationmanager", app.getPackageName());

        assertFalse(LicenseChecker.isLicensed(app));
        assertEquals(1, errorsLogged(app.getPackageName()));
        runMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());

        // A second check logs and toasts again, so both counts rise to 2.
        LicenseChecker.checkLicense(app);
        runMainLooper();
        assertEquals(2, errorsLogged(app.getPackageName()));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void wrongKeyIsRefusedAndNamedInTheReport() {
        Bundle metaData = new Bundle();
        metaData.putString(Application.decode(""), "not-a-valid-key");
        // Places the metadata on the package info that the shadow package manager returns, so the
        // checker reads the wrong key.
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        assertFalse(LicenseChecker.isLicensed(app));
        assertEquals(1, errorsLogged("not-a-valid-key"));
        runMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not-a-valid-key"));
    }

    @Test
    public void uninstalledPackageIsRefusedAndReported() {
        // Reports a package name the package manager does not know, so the package lookup fails.
        Context stranger = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.not.installed";
            }
        };

        assertFalse(LicenseChecker.isLicensed(stranger));
        assertTrue(errorsLogged("com.example.not.installed") > 0);
        runMainLooper();
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void variantNameWithoutAnyKnownTool() {
        assertEquals("", LicenseChecker.getVariantName());
    }
}
