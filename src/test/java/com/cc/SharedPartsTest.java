/*
 * Unit tests for shared helpers, each running on a fresh Robolectric application: the two size
 * formatters, PermissionHelper's routing of answers to its callback, CommonDialog's buttons, and
 * ThrottledClickListener. Callbacks and listeners append short strings to the calls list, and each
 * test then compares the list's toString with the order it expects.
 */
package com.cc;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.cc.ccplayer.game.installer.activity.ObbHelper;
import com.cc.ui.CommonDialog;
import com.cc.util.PermissionHelper;
import com.cc.util.ThrottledClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cc.lanvario.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int G = PackageManager.PERMISSION_GRANTED;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * ObbHelper keeps one decimal (1536 / 1024 = 1.5 gives "1.5K"; 2L << 30 is 2 GiB, giving
     * "2.0G"), while WelcomeActivity drops the fraction (2047 / 1024 gives "1K").
     */
    @Test
    public void sizesAreFormattedByRange() {
        assertEquals("1023B", ObbHelper.formatSize(1023));
        assertEquals("1.5K", ObbHelper.formatSize(1536));
        assertEquals("1.5M", ObbHelper.formatSize(1024 * 1536));
        assertEquals("2.0G", ObbHelper.formatSize(2L << 30));
        assertEquals("1023B", WelcomeActivity.formatSize(1023));
        assertEquals("1K", WelcomeActivity.formatSize(2047));
        assertEquals("1M", WelcomeActivity.formatSize(1024 * 1536));
    }

    @Test
    public void permissionAnswersReachTheirCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper();
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            public void onGranted(int requestCode) { calls.add("granted " + requestCode); }
            public void onDenied(int requestCode) { calls.add("denied " + requestCode); }
        };
        // Requests the two storage permissions under code 5; the shadow records that both were
        // asked for at once.
        helper.requestPermissions(activity, STORAGE, 5, callback);
        assertEquals(STORAGE.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Code 6 matches no request, so nothing is recorded.
        helper.onRequestPermissionsResult(activity, 6, STORAGE, new int[]{G, G});
        helper.onRequestPermissionsResult(activity, 5, STORAGE, new int[]{G, PackageManager.PERMISSION_DENIED});
        // Empty arrays, as when the dialog is interrupted, count as denied; the callback for code
        // 5 stays registered and answers each later result.
        helper.onRequestPermissionsResult(activity, 5, new String[0], new int[0]); // request interrupted
        helper.onRequestPermissionsResult(activity, 5, STORAGE, new int[]{G, G});
        // With both permissions already held, the request under code 7 reports granted at once,
        // without waiting for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        helper.requestPermissions(activity, STORAGE, 7, callback);
        assertEquals("[denied 5, denied 5, granted 5, granted 7]", calls.toString());
    }

    @Test
    public void dialogButtonsDismissAndCallTheirListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (final String button : new String[]{"ok", "cancel"}) {
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) { calls.add(button); }
            };
            // Only the tapped button gets the listener, so a call can only come from that button.
            Dialog dialog = new CommonDialog.Builder(activity).setTitle("t").setMessage("m")
                    .setPositiveText("ok").setNegativeText("cancel")
                    .setPositiveListener(button.equals("ok") ? listener : null)
                    .setNegativeListener(button.equals("ok") ? null : listener).create();
            dialog.show();
            // Finds the button by its label in the dialog's window.
            Host.find(dialog.getWindow().getDecorView(), button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[ok, cancel]", calls.toString());
    }

    /**
     * Uses real time: the two immediate taps fall in one window, and the 1001 ms sleep passes it
     * so the third tap counts.
     */
    @Test
    public void throttledClickTakesOneTapASecond() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new ThrottledClickListener() {
            protected void onThrottledClick() { calls.add("tap"); }
        });
        view.performClick();
        view.performClick();
        assertEquals(1, calls.size());
        Thread.sleep(1001);
        view.performClick();
        assertEquals(2, calls.size());
    }
}
