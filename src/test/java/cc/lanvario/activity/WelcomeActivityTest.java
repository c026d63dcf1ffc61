package cc.lanvario.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.Host;
import com.cc.ui.CountdownView;
import com.cc.util.DataDecoder;
import com.cc.util.ImageUtils;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cc.lanvario.download.ObbPreferences;
import gameserver.PackServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs WelcomeActivity under Robolectric against a PackServer on port 18765. Its handler logs each
 * request with its Range header and, when a test sets the matching field, fails requests, holds a
 * response part way, or answers two requests together. Tests set the network, free space and
 * storage permission, launch in an orientation, then pump host.deliver until a text appears. They
 * then check the screen texts, the requests, the files in the pack folder and the activity
 * started. Sizes show in K of 1024 bytes, so 40000 of 160000 bytes reads as 39K/156K and 25.00%.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Pack folder and pack names as the description lists them; the two packs are 70000 and 90000
     * bytes, 160000 in all.
     */
    private static final String DIR = "Android/obb/com.example.sample.game/";
    private static final String MAIN = "main.100.com.example.sample.game.obb";
    private static final String PATCH = "patch.100.com.example.sample.game.obb";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File obbDir = new File(Environment.getExternalStorageDirectory(), DIR);
    private final byte[] mainPlain = plain(70000, 1);
    private final byte[] patchPlain = plain(90000, 2);
    private final List<String> requests = new ArrayList<>();
    private final Host host = new Host();
    /**
     * Number of upcoming requests to answer with status 500; each failure uses one up.
     */
    private int failures = 0;
    /**
     * When set, the first request gets 40000 bytes and then waits on this latch for the rest.
     */
    private CountDownLatch hold;
    /**
     * When set, requests are answered only once two have arrived, so two downloads run at the same
     * time.
     */
    private CountDownLatch together;
    /**
     * Counted down once the held response has ended.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private PackServer server;
    private WelcomeActivity activity;

    private static byte[] plain(int size, int seed) {
        byte[] data = new byte[size];
        // Fixed content per seed, so files can be compared byte for byte: for seed 1, byte 300 is
        // 2100 + 1 = 2101, which truncates to 53.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * seed * 7 + (i >> 8));
        return data;
    }

    // as the server stores a pack: its first 64 KiB encoded
    private static byte[] stored(byte[] plain) {
        byte[] data = plain.clone();
        // Only the first 65536 bytes go through DataDecoder.xor, and the rest is copied as is;
        // both packs are longer than that. Downloads are compared with the plain bytes, so the app
        // must turn this form back into them.
        System.arraycopy(DataDecoder.xor(Arrays.copyOf(plain, 65536)), 0, data, 0, 65536);
        return data;
    }

    @Before
    public void setUp() throws Exception {
        // ObbPreferences keeps its preferences in a static field; clearing that field by
        // reflection stops a test from reusing an object created for an earlier test's
        // application.
        Field preferences = ObbPreferences.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        network(ConnectivityManager.TYPE_WIFI);
        // Plenty of free space for the 160000 bytes; tooLittleSpaceStopsDownload lowers it to a
        // single block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The server folder holds the stored form, while the packs on the device must end up
        // plain.
        Files.write(folder.getRoot().toPath().resolve(MAIN), stored(mainPlain));
        Files.write(folder.getRoot().toPath().resolve(PATCH), stored(patchPlain));
        server = new PackServer(folder.getRoot(), 18765) {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // Logged as the path without its leading slash plus the Range header, such as the
                // main pack with bytes=1000-.
                requests.add(exchange.getRequestURI().getPath().substring(1) + " " + exchange.getRequestHeaders().getFirst("Range"));
                // Pending failures take priority over the together mode.
                if (together != null && failures == 0) {
                    // answers once two requests have come, both at the same time
                    together.countDown();
                    // Waiting on a new thread lets this call return, so the second request can
                    // arrive even if the server handles one exchange at a time; after five seconds
                    // a lone request is answered anyway.
                    new Thread(() -> {
                        try {
                            together.await(5, TimeUnit.SECONDS);
                            super.handle(exchange);
                        } catch (InterruptedException | IOException ignored) {
                        }
                    }).start();
                } else if (failures > 0) {
                    // A 500 with no body, so the pack fails for the app.
                    failures--;
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                } else if (hold != null && requests.size() == 1) {
                    // sends 40000 bytes, then the rest once the test lets it
                    byte[] data = stored(mainPlain);
                    exchange.sendResponseHeaders(200, data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data, 0, 40000);
                        out.flush();
                        // The client now holds 40000 bytes of a still-open response, which lets
                        // the test pause part way.
                        hold.await(5, TimeUnit.SECONDS);
                        out.write(data, 40000, data.length - 40000);
                    } catch (InterruptedException | IOException ignored) {
                    }
                    // Reached whether or not the writes worked, since their exceptions are
                    // swallowed.
                    held.countDown();
                } else {
                    super.handle(exchange);
                }
            }
        };
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        // A negative type removes the active network; any other value becomes a connected network
        // of that type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void grant() {
        // Grants both storage permissions up front; tests that skip this see the permission
        // request and answer it through Host.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void launch(int orientation) {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
        // Set before setup, so onCreate already sees the orientation the manifest would give.
        controller.get().setRequestedOrientation(orientation);
        activity = controller.setup().get();
    }

    private String texts() {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private void runUntil(String shown) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. It returns once the text shows or the
        // activity finishes, and never fails on its own, leaving that to the asserts that follow.
        for (int i = 0; i < 500 && !activity.isFinishing() && !texts().contains(shown); i++) {
            host.deliver();
            Thread.sleep(10);
        }
    }

    private void packsPresent() throws IOException {
        obbDir.mkdirs();
        Files.write(new File(obbDir, MAIN).toPath(), mainPlain);
        Files.write(new File(obbDir, PATCH).toPath(), patchPlain);
    }

    private void broadcast(String action, long progress) {
        // Mimics a service broadcast with a total of 160000 bytes; idling the main looper lets the
        // receiver run before this returns.
        app.sendBroadcast(new Intent(action).putExtra("action_down_load_total", 160000L).putExtra("action_down_load_progress", progress));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private void tap(String label) {
        Host.find(activity.getWindow().getDecorView(), label).performClick();
    }

    private int dp(float value) {
        return ImageUtils.dpToPx(app, value);
    }

    private void failUntilRetryOffered() throws InterruptedException {
        // Two failures use up the first request and its automatic second try, after which the
        // screen offers the retry button.
        failures = 2;
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runUntil("[重试]");
    }

    private String startedGame() {
        // Takes the next started activity off the queue, so each start is seen once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** A game whose package has no OBB description among its assets. */
    public static class GameWithoutDescription extends Application {
        @Override
        public Resources getResources() {
            return Resources.getSystem();
        }
    }

    @Test
    @Config(application = GameWithoutDescription.class)
    public void noDescriptionFinishes() {
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(activity.isFinishing());
        assertNull(startedGame());
    }

    @Test
    public void presentPacksStartTheGameAtOnce() throws Exception {
        packsPresent();
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(activity.isFinishing());
        // With both packs present and permission granted, the game opens at once and no request
        // reaches the server.
        assertEquals("com.example.sample.game.GameActivity", startedGame());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void storagePermissionStartsDownloadOrFinishes() {
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Without a grant, launch asks for permission. Allowing it starts two services in turn,
        // the first with no ACTION extra and the second with ACTION_DOWN, while denying it
        // finishes the activity.
        Host.answerPermissions(activity, true);
        assertNull(shadowOf(app).getNextStartedService().getStringExtra("ACTION"));
        assertEquals("ACTION_DOWN", shadowOf(app).getNextStartedService().getStringExtra("ACTION"));

        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Host.answerPermissions(activity, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsEveryPackResumingAndDecodingThenStartsGame() throws Exception {
        obbDir.mkdirs();
        // A 1000-byte partial file of the stored main pack makes the main pack resume from byte
        // 1000, while the patch starts from 0. The decoded results must equal the plain bytes and
        // leave no temporary file behind.
        Files.write(new File(obbDir, MAIN + ".download").toPath(), Arrays.copyOf(stored(mainPlain), 1000));
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runUntil("数据包下载成功~");
        assertTrue(texts(), texts().contains("[数据包下载成功~][156K/156K][100.00%]"));
        // One more round after the success text, before checking the finish, the saved obb_all
        // flag and the game start.
        host.deliver();
        assertEquals(Arrays.asList(MAIN + " bytes=1000-", PATCH + " bytes=0-"), requests);
        assertArrayEquals(mainPlain, Files.readAllBytes(new File(obbDir, MAIN).toPath()));
        assertArrayEquals(patchPlain, Files.readAllBytes(new File(obbDir, PATCH).toPath()));
        assertFalse(new File(obbDir, MAIN + ".download").exists());
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("keep_save", 0).getBoolean("obb_all", false));
        assertEquals("com.example.sample.game.GameActivity", startedGame());
    }

    @Test
    public void continueButtonPausesThenContinuesWhereItStopped() throws Exception {
        hold = new CountDownLatch(1);
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        File temp = new File(obbDir, MAIN + ".download");
        // Waits until the held 40000 bytes are in the temporary file.
        for (int i = 0; i < 500 && temp.length() < 40000; i++) {
            host.deliver();
            Thread.sleep(10);
        }
        assertTrue(texts(), texts().startsWith("[数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~]"));
        tap("暂停");
        host.deliver();
        assertTrue(texts(), texts().contains("[数据包下载暂停中，请点击继续下载~][39K/156K][25.00%][继续]"));
        // Releasing the rest of the held response must not grow the file, since the download is
        // paused.
        hold.countDown();
        held.await(5, TimeUnit.SECONDS);
        Thread.sleep(1000); // the button takes one tap a second
        assertEquals(40000, temp.length());

        tap("继续");
        runUntil("数据包下载成功~");
        // The second request resumes from byte 40000.
        assertEquals(MAIN + " bytes=40000-", requests.get(1));
        assertArrayEquals(mainPlain, Files.readAllBytes(new File(obbDir, MAIN).toPath()));
    }

    @Test
    public void noNetworkToastsAndOffersContinue() {
        // Without a network, launch shows the toast and a continue button; once the first started
        // service is taken off the queue, no other follows.
        network(-1);
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals("网络连接失败，请检查网络试试~", ShadowToast.getTextOfLatestToast());
        assertTrue(texts().endsWith("[继续]"));
        shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failingPackIsRetriedThenOffersRetryWhichStartsItAgain() throws Exception {
        obbDir.mkdirs();
        // A partial file of 1000 zero bytes; it counts in the progress, since 1000 of 160000 is
        // 0.625%, shown as 0.63%.
        Files.write(new File(obbDir, MAIN + ".download").toPath(), new byte[1000]);
        failUntilRetryOffered();
        assertTrue(texts(), texts().contains("[数据包下载失败，请点击继续下载~][1000B/156K][0.63%][重试][继续][若多次下载失败，请重试（重新下载）~]"));
        // The first request and its automatic second try, both failed.
        assertEquals(2, requests.size());

        tap("重试");
        runUntil("数据包下载成功~");
        // Retry starts the main pack over from byte 0 instead of resuming.
        assertEquals(MAIN + " bytes=0-", requests.get(2));
        assertArrayEquals(mainPlain, Files.readAllBytes(new File(obbDir, MAIN).toPath()));
    }

    @Test
    public void retryReachingARestartedServiceDownloadsAgain() throws Exception {
        failUntilRetryOffered();
        host.service.destroy(); // the system stopped the idle service
        // Cleared, so the retry tap has to bring the download up again without the old service.
        host.service = null;
        tap("重试");
        runUntil("数据包下载成功~");
        assertArrayEquals(mainPlain, Files.readAllBytes(new File(obbDir, MAIN).toPath()));
        assertEquals("com.example.sample.game.GameActivity", startedGame());
    }

    @Test
    public void retryTappedAsContinueStartsLeavesOneDownload() throws Exception {
        failUntilRetryOffered();
        // Tapping continue and then retry produces two main requests, which the server answers at
        // the same time.
        together = new CountDownLatch(2);
        tap("继续");
        tap("重试");
        runUntil("数据包下载成功~");
        Thread.sleep(500); // time for a second download to write over the first
        // Both main requests start at 0, yet the patch is requested once and both files end up
        // plain, so a single download carries on.
        assertEquals(Arrays.asList(MAIN + " bytes=0-", MAIN + " bytes=0-", PATCH + " bytes=0-"), requests.subList(2, requests.size()));
        assertArrayEquals(mainPlain, Files.readAllBytes(new File(obbDir, MAIN).toPath()));
        assertArrayEquals(patchPlain, Files.readAllBytes(new File(obbDir, PATCH).toPath()));
    }

    @Test
    public void packThatFailsOnceDownloadsOnRetry() throws Exception {
        // The first request uses up the single failure, and the automatic second try succeeds, so
        // no retry button is needed.
        failures = 1;
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runUntil("数据包下载成功~");
        assertEquals(Arrays.asList(MAIN + " bytes=0-", MAIN + " bytes=0-", PATCH + " bytes=0-"), requests);
    }

    @Test
    public void tooLittleSpaceStopsDownload() throws Exception {
        // A single free block, fewer than the 160000 bytes the packs need.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runUntil("空间不足");
        // The message names the 156K needed, and no request is made.
        assertTrue(texts(), texts().startsWith("[空间不足156K，无法下载数据包，请先清理手机~]"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void mobileNetworkAsksFirst() {
        network(ConnectivityManager.TYPE_MOBILE);
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Drops the first started service, as in the no-network case, so the next check sees only
        // a download start.
        shadowOf(app).getNextStartedService();
        // Cancelling the mobile-data question starts nothing; continue asks again, and confirming
        // starts ACTION_DOWN.
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        assertNull(shadowOf(app).getNextStartedService());

        tap("继续");
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals("ACTION_DOWN", shadowOf(app).getNextStartedService().getStringExtra("ACTION"));
    }

    @Test
    public void layoutsFollowOrientationWithOneOrTwoButtons() {
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View logo = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        while (!(logo instanceof ImageView)) logo = ((ViewGroup) logo).getChildAt(0);
        // Landscape: a 308 dp wide logo and a 276 dp continue button on its own, until a repeated
        // failure adds retry and both become 173 dp.
        assertEquals(dp(308), logo.getLayoutParams().width);
        View next = Host.find(activity.getWindow().getDecorView(), "继续");
        assertEquals(dp(276), next.getLayoutParams().width);
        broadcast("action_down_load_fail_more", 0);
        assertEquals(dp(173), next.getLayoutParams().width);
        assertEquals(dp(173), Host.find(activity.getWindow().getDecorView(), "重试").getLayoutParams().width);

        // Portrait: the logo is 217 dp high, and retry stays at zero height until a repeated
        // failure gives it 42 dp with a 24 dp top margin; a downloading broadcast hides it again.
        launch(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        logo = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        while (!(logo instanceof ImageView)) logo = ((ViewGroup) logo).getChildAt(0);
        assertEquals(dp(217), logo.getLayoutParams().height);
        View retry = Host.find(activity.getWindow().getDecorView(), "重试");
        assertEquals(0, retry.getLayoutParams().height);
        broadcast("action_down_load_fail_more", 0);
        assertEquals(dp(42), retry.getLayoutParams().height);
        assertEquals(dp(24), ((ViewGroup.MarginLayoutParams) retry.getLayoutParams()).topMargin);
        broadcast("action_down_load_ing", 0);
        assertEquals(0, retry.getLayoutParams().height);
    }

    @Test
    public void presentPacksShowCountdownThatFinishesAfterThreeSecondsOrTap() throws Exception {
        packsPresent();
        // Here the packs are present but no permission is granted, and the screen shows a
        // countdown starting at 3s.
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(texts(), texts().contains("[3s]"));
        // Not finished at 2900 ms, finished by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());

        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // A tap on the countdown finishes the activity without waiting; the tapped view is the
        // CountdownView.
        Host.find(activity.getWindow().getDecorView(), "3s").performClick();
        assertTrue(activity.isFinishing());
        assertTrue(Host.find(activity.getWindow().getDecorView(), "3s") instanceof CountdownView);
    }

    @Test
    public void marketAppAddedFinishes() {
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Removing the market package or adding any other package leaves the screen open; only
        // adding the market package finishes it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.lion.market")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lion.market")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void receiverShowsEachStateOfTheService() {
        grant();
        launch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Each service broadcast maps to a screen state: downloading with pause, failed with
        // continue plus the network toast, and success at 156K of 156K.
        broadcast("action_down_load_ing", 40000);
        assertEquals("[数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~][39K/156K][25.00%][暂停]", texts());
        broadcast("ACTION_NET_UNAVAILABLE", 40000);
        assertEquals("[数据包下载失败，请点击继续下载~][39K/156K][25.00%][继续]", texts());
        assertEquals("网络连接失败，请检查网络试试~", ShadowToast.getTextOfLatestToast());
        broadcast("action_down_load_success", 160000);
        assertEquals("[数据包下载成功~][156K/156K][100.00%]", texts());
        // The retry broadcast then removes the obb_all flag saved just before it.
        ObbPreferences.saveObbAllFlag(app, true);
        broadcast("action_down_load_retry", 0);
        assertFalse(app.getSharedPreferences("keep_save", 0).contains("obb_all"));
    }
}
