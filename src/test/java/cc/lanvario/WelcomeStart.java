package cc.lanvario;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import cc.lanvario.activity.WelcomeActivity;
import com.cc.Host;
import gameserver.PackServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The OBB download screen's start (no test: `mvn test` skips it): `mvn -q test -Dtest=WelcomeStart`.
 * The stub download server serves stubs/packs on the port that assets/obb_info.json names;
 * Robolectric plays a phone on Wi-Fi with 2 GB free whose user allows storage, starts the service
 * the screen asks for and delivers its broadcasts. It prints the screen's texts as they change and
 * the activity started at the end, and writes target/welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class WelcomeStart {

    @Test
    public void start() throws Exception {
        PackServer server = new PackServer(new File("stubs/packs"), 18765);
        server.start();
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Host host = new Host();

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
        // the manifest's screenOrientation, which Robolectric leaves to the host
        controller.get().setRequestedOrientation(app.getPackageManager().getActivityInfo(
                new ComponentName(app, WelcomeActivity.class), 0).screenOrientation);
        WelcomeActivity activity = controller.setup().get();
        System.out.println("asks for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions) + " -> the user allows");
        Host.answerPermissions(activity, true);

        String shown = Host.texts(activity.getWindow().getDecorView());
        System.out.println(shown);
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            host.deliver();
            String now = Host.texts(activity.getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(10);
        }
        host.deliver();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("finished: " + activity.isFinishing() + ", started: "
                + (started == null ? null : started.getComponent().getClassName()));
        Host.writePng(activity, "target/welcome.png");
    }
}
