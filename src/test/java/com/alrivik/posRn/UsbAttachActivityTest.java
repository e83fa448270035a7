/*
 * Checks that a USB-device-attached intent aimed at the app's own package resolves to exactly one
 * activity, and that this activity, built and set up under Robolectric with that intent, is
 * already finishing.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbAttachActivityTest {
    @Test
    public void usbAttachStartsTheActivityThatFinishesAtOnce() throws Exception {
        // Boots the app first; the harness object itself is not kept.
        new JsHarness();
        Application app = RuntimeEnvironment.getApplication();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(attach, 0);
        assertEquals(1, found.size());
        // The class is loaded by the name the package manager matched, so the test follows
        // whichever activity the manifest registers for this action rather than naming one.
        Class<? extends Activity> activity = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertTrue(Robolectric.buildActivity(activity, attach).setup().get().isFinishing());
    }
}
