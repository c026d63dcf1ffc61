/*
 * Drives InstallerActivity through its states on a simulated phone: storage permissions, free
 * space from ShadowStatFs, installed packages and launcher activities from the shadow
 * PackageManager, and the installer type from the activity's meta-data. Each test sets that phone
 * up first, then calls launch, which stores the controller and activity every helper reads. It
 * checks the shown texts and colours, the intents the activity starts and the files it copies.
 * nextIntent waits out the background copy by idling the main looper between short sleeps.
 */
package com.cc.ccplayer.game.installer.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cc.ccplayer.game.installer.ResourceIds;
import com.cc.ccplayer.game.installer.view.ShaderImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.content.FileProvider;

import com.cc.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    private static final String GAME = "com.example.sample.game";
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private ActivityController<InstallerActivity> controller;
    private InstallerActivity activity;

    /**
     * Runs before every test; 50000 available blocks at 4096 bytes give the "195.3M" free space
     * the tests expect.
     */
    @Before
    public void phone() throws Exception {
        // FileProvider keeps the first test's folders in a static cache that outlives Robolectric's reset
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be opened before clearing it.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        new File(storage, "Android/obb").mkdirs();
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
    }

    /**
     * setup() takes the activity through create, start and resume, so its environment check has
     * run by the time launch returns; each call builds a new activity that reads the current
     * meta-data.
     */
    private void launch() {
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Up to 300 rounds of idle then a 10 ms sleep, about 3 seconds, so results posted by the copy
     * reach the activity; returns null if nothing was started by then.
     */
    private Intent nextIntent() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) Thread.sleep(10);
        }
        return intent;
    }

    /**
     * Returns null, not the text, for a view that isn't visible, so tests can tell hidden from
     * empty.
     */
    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Changes installer.type in the meta-data of InstallerActivity's manifest entry; a number is
     * written into the existing bundle, so a null call removes it and has to come after any
     * numeric one, as in themeFollowsInstallerType.
     */
    private void setType(Integer type) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, InstallerActivity.class), PackageManager.GET_META_DATA);
        if (type == null) {
            info.metaData = null;
        } else {
            info.metaData.putInt("installer.type", type);
        }
        shadowOf(pm).addOrUpdateActivity(info);
    }

    /**
     * A package with only its name is enough for the activity to find the game installed.
     */
    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Fails with the label as message when no view shows it.
     */
    private static void click(View root, String label) {
        TextView view = Host.find(root, label);
        assertNotNull(label, view);
        view.performClick();
    }


    /**
     * Reads the whole asset in one call sized by available(), asserting that one read filled the
     * array.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    /**
     * Every launch after setType picks up the new type: type 2 changes the group number and
     * colour, type 3 hides the bottom layout, type 7 leaves the group text empty and the header
     * without background, and missing meta-data behaves like the default.
     */
    @Test
    public void themeFollowsInstallerType() throws Exception {
        launch();
        assertEquals("示例游戏", text(ResourceIds.IdRes.tv_game_name));
        assertEquals("1.0.0 / 4.6K", text(ResourceIds.IdRes.tv_version_size));
        assertNotNull(((android.widget.ImageView) activity.findViewById(ResourceIds.IdRes.iv_game_icon)).getDrawable());
        assertEquals("玩家QQ群:100000001", text(ResourceIds.IdRes.tv_qq_group));
        assertEquals(0xFFEE654B, ((TextView) activity.findViewById(ResourceIds.IdRes.tv_desc)).getCurrentTextColor());

        setType(2);
        launch();
        assertEquals("玩家QQ群:100000002", text(ResourceIds.IdRes.tv_qq_group));
        assertEquals(0xFF7195FE, ((TextView) activity.findViewById(ResourceIds.IdRes.tv_desc)).getCurrentTextColor());

        setType(3);
        launch();
        assertEquals(View.GONE, activity.findViewById(ResourceIds.IdRes.bottom_layout).getVisibility());
        // Read directly rather than through text(), so the text is checked whatever the view's own
        // visibility.
        assertEquals("玩家QQ群:100000001", ((TextView) activity.findViewById(ResourceIds.IdRes.tv_qq_group)).getText().toString());

        setType(7);
        launch();
        assertEquals("", text(ResourceIds.IdRes.tv_qq_group));
        assertNull(activity.findViewById(ResourceIds.IdRes.iv_header_bg).getBackground());

        setType(null); // no meta-data at all
        launch();
        assertEquals("玩家QQ群:100000001", text(ResourceIds.IdRes.tv_qq_group));
    }

    /**
     * Laid out 100 wide but 0 high, the view keeps no drawable; a second layout with height 50
     * gives it one.
     */
    @Test
    public void shaderImageWaitsForRoomToDraw() {
        ShaderImageView view = new ShaderImageView(app, null) {
            protected void initShape() { shape = new RectShape(); }
        };
        view.layout(0, 0, 100, 0);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        assertNull(view.getDrawable());
        view.layout(0, 0, 100, 50);
        assertNotNull(view.getDrawable());
    }

    /**
     * No permission granted, so the activity offers the check again instead of copying.
     */
    @Test
    public void checkWithoutPermissionOffersCheckAgain() {
        launch();
        assertEquals("未开启，点击开启权限", text(ResourceIds.IdRes.tv_permission_external_storage_status));
        assertEquals("4.6K/当前剩余195.3M", text(ResourceIds.IdRes.tv_storage_size));
        assertEquals("请开启SD卡读写权限，否则无法解压安装游戏~", text(ResourceIds.IdRes.tv_desc));
        assertEquals("重新检测", text(ResourceIds.IdRes.btn_install));
    }

    /**
     * One available block is 4.0K, less than the 4.6K needed, so the check fails on space.
     */
    @Test
    public void checkWithShortSpaceOffersCheckAgain() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowStatFs.registerStats(storage, 100, 1, 1);
        launch();
        assertEquals("已开启", text(ResourceIds.IdRes.tv_permission_external_storage_status));
        assertEquals("4.6K/当前剩余4.0K", text(ResourceIds.IdRes.tv_storage_size));
        assertEquals(0xFF7195FE, ((TextView) activity.findViewById(ResourceIds.IdRes.tv_storage_size)).getCurrentTextColor());
        assertEquals("当前存储空间不足，请先清理手机空间~", text(ResourceIds.IdRes.tv_desc));
        assertEquals("重新检测", text(ResourceIds.IdRes.btn_install));

        // With space restored, tapping the button reruns the check, which copies and then starts
        // the install view intent.
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        activity.findViewById(ResourceIds.IdRes.btn_install).performClick();
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
    }

    @Test
    public void permissionAnswerRerunsCheckAndTapAsksAgain() throws Exception {
        launch();
        ShadowStatFs.registerStats(storage, 100, 1, 1);
        // The denial still reruns the check, which now reads the 1-block space.
        Host.answerPermissions(activity, false);
        assertEquals("4.6K/当前剩余4.0K", text(ResourceIds.IdRes.tv_storage_size));

        activity.findViewById(ResourceIds.IdRes.tv_permission_external_storage_status).performClick();
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        // This direct call under code 1 leaves the shown size at 4.0K although space was restored,
        // while the answer through Host below reruns the check.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("4.6K/当前剩余4.0K", text(ResourceIds.IdRes.tv_storage_size));
        Host.answerPermissions(activity, true);
        assertEquals("已开启", text(ResourceIds.IdRes.tv_permission_external_storage_status));
        // With the permission held, tapping the status starts the copy, which ends in the install
        // intent.
        activity.findViewById(ResourceIds.IdRes.tv_permission_external_storage_status).performClick();
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
    }

    @Test
    public void copiesApkAndObbThenInstalls() throws Exception {
        launch();
        final List<String> descs = new ArrayList<>();
        ((TextView) activity.findViewById(ResourceIds.IdRes.tv_desc)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { descs.add(s.toString()); }
        });
        Host.answerPermissions(activity, true);
        Intent install = nextIntent();
        assertTrue(descs.toString(), descs.contains("正在解压安装包，进度100%"));
        assertEquals("正在安装游戏中，请稍后...", text(ResourceIds.IdRes.tv_desc));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.cc.ccplayer.game.installer.fileProvider/apk/infoplay.apk", install.getData().toString());
        // Both copies must match their assets byte for byte: the APK in the external cache, the
        // OBB under the game's folder in Android/obb.
        assertArrayEquals(asset("infoplay"), Files.readAllBytes(new File(app.getExternalCacheDir(), "APK/infoplay.apk").toPath()));
        String obb = "Android/obb/" + GAME + "/main.1." + GAME + ".obb";
        assertArrayEquals(asset(obb), Files.readAllBytes(new File(storage, obb).toPath()));
    }

    @Test
    public void installedGameOffersUninstallThenManualInstall() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        installGame();
        launch();
        // With the game already installed, launch shows a dialog; choosing to uninstall dismisses
        // it and starts a delete intent for the game's package.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "卸载旧版本");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + GAME, delete.getDataString());

        // Returning to the activity after the uninstall screen offers a manual install.
        controller.pause().resume();
        assertEquals("环境检测正常，请点击下方按钮进行安装~", text(ResourceIds.IdRes.tv_desc));
        assertEquals("手动安装", text(ResourceIds.IdRes.btn_install));
    }

    @Test
    public void packageAddedOffersOpenGame() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        // Waits for the install intent so the activity is in its installing state before the
        // broadcasts.
        nextIntent();
        // A broadcast for another package leaves the installing text unchanged.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在安装游戏中，请稍后...", text(ResourceIds.IdRes.tv_desc));

        installGame();
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        // The game needs an activity with MAIN and LAUNCHER for the activity to find something to
        // open; the later tap starts exactly that component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您已成功安装游戏，祝您游戏愉快~", text(ResourceIds.IdRes.tv_desc));
        assertEquals("打开游戏", text(ResourceIds.IdRes.btn_install));

        activity.findViewById(ResourceIds.IdRes.btn_install).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void copyFailureOffersCopyAgain() throws Exception {
        // Removing Android/obb, then the now empty Android folder, makes the copy fail.
        new File(storage, "Android/obb").delete();
        new File(storage, "Android").delete();
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        // Polls until the button becomes visible, the sign the failed copy has reported back.
        for (int i = 0; i < 300 && text(ResourceIds.IdRes.btn_install) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("解压失败，请重试~若多次失败，请联系QQ客服：100000003", text(ResourceIds.IdRes.tv_desc));
        assertEquals("重新解压", text(ResourceIds.IdRes.btn_install));

        // With the folder back, the retry button copies again and reaches the install intent.
        new File(storage, "Android/obb").mkdirs();
        activity.findViewById(ResourceIds.IdRes.btn_install).performClick();
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
    }

    @Test
    public void qqGroupTapCopiesNumber() {
        launch();
        activity.findViewById(ResourceIds.IdRes.tv_qq_group).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * 1 of 3 is 33.3%, shown as the whole number 33.
     */
    @Test
    public void progressShowsWholePercent() {
        launch();
        activity.onProgress(1, 3);
        assertEquals("正在解压安装包，进度33%", text(ResourceIds.IdRes.tv_desc));
    }

    @Test
    public void resumeAfterInstallOffersManualInstallUnlessConfirmed() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        nextIntent();
        // The game is still not installed when the activity resumes, so it offers a manual
        // install, whose button starts the install view intent at once.
        controller.pause().resume();
        assertEquals("游戏安装中...您也可以手动安装~", text(ResourceIds.IdRes.tv_desc));
        activity.findViewById(ResourceIds.IdRes.btn_install).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the package exists, resuming returns to the installing text.
        installGame();
        controller.pause().resume();
        assertEquals("正在安装游戏中，请稍后...", text(ResourceIds.IdRes.tv_desc));
    }

    @Test
    public void overwriteInstallIsUnconfirmedUntilPackageAdded() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        installGame();
        launch();
        // Choosing to overwrite the installed game starts the copy and then the install intent.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "覆盖安装");
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
        // An existing package does not count as the new install, so resuming still offers a manual
        // install.
        controller.pause().resume();
        assertEquals("游戏安装中...您也可以手动安装~", text(ResourceIds.IdRes.tv_desc));

        // The manual button shows the overwrite dialog again before the install intent.
        activity.findViewById(ResourceIds.IdRes.btn_install).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "覆盖安装");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Only the package-added broadcast for the game confirms the install, after which resuming
        // offers to open the game.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertEquals("打开游戏", text(ResourceIds.IdRes.btn_install));
    }
}
