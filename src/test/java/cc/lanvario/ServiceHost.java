package cc.lanvario;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import cc.lanvario.download.DownloadObbService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for DownloadObbService: the startService and stopService calls that the
 * app made are carried out on one service instance, then the main looper delivers what was posted
 * and broadcast.
 */
public class ServiceHost {
    public ServiceController<DownloadObbService> controller;
    private int startId = 0;

    public void deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(DownloadObbService.class, intent).create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while (app.getNextStoppedService() != null) {
            if (controller != null) {
                controller.destroy();
                controller = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
