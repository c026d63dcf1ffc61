/*
 * Runs InstallerActivity once on a simulated 360x640 dp xhdpi phone with native graphics and
 * prints what its screen shows at each stage. It opens the screen, lets Host grant storage, then
 * turns the main looper for up to about 5 seconds until the activity starts another activity. A
 * text watcher prints each description change along the way, and the final frame is drawn into a
 * PNG.
 */
package com.cc.ccplayer.game.installer;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.cc.Host;
import com.cc.ccplayer.game.installer.activity.InstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The installer screen's start (no test: `mvn test` skips it): `mvn -q test -Dtest=InstallerStart`.
 * Robolectric plays a phone whose external storage holds Android/obb and has 2 GB free, and whose
 * user allows storage when asked; it prints what the screen shows and writes target/installer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstallerStart {

    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Android/obb").mkdirs();
        // Arguments are total, free and available blocks; with 4096-byte blocks, 500000 available
        // blocks come to about 2 GB.
        ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        print(activity, "opened");

        ((TextView) activity.findViewById(ResourceIds.IdRes.tv_desc)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { System.out.println("desc: " + s); }
        });
        // setup() has already run the activity's checks, so its permission request is pending when
        // Host answers it.
        System.out.println("asks for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions) + " -> the user allows");
        Host.answerPermissions(activity, true);

        Intent install = null;
        // Sleeps and idles in turns so results the background copy posts to the main looper get
        // run; the loop stops at the first started activity or after 500 rounds, in which case
        // install stays null.
        for (int i = 0; i < 500 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        print(activity, "copy ended");
        System.out.println("intent fired: " + install);
        if (install != null) {
            System.out.println("  type " + install.getType() + ", data " + install.getData());
        }

        Host.writePng(activity, "target/installer.png");
    }

    private static void print(InstallerActivity activity, String when) {
        System.out.println("-- " + when);
        System.out.println("desc: " + text(activity, ResourceIds.IdRes.tv_desc));
        System.out.println(text(activity, ResourceIds.IdRes.tv_game_name) + "  " + text(activity, ResourceIds.IdRes.tv_version_size));
        System.out.println(text(activity, ResourceIds.IdRes.tv_permission_external_storage) + ": "
                + text(activity, ResourceIds.IdRes.tv_permission_external_storage_status));
        System.out.println(text(activity, ResourceIds.IdRes.tv_storage) + ": " + text(activity, ResourceIds.IdRes.tv_storage_size));
        System.out.println("button: " + text(activity, ResourceIds.IdRes.btn_install));
    }

    /**
     * Reports a hidden view as "(hidden)" instead of its text.
     */
    private static String text(InstallerActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }
}
