/*
 * Drives a one-screen game installer: it themes the screen from a manifest meta-data value, then
 * runs a permission and storage check through ObbHelper. It copies out an APK with ObbCopier,
 * hands the APK to ApkInstaller, and watches package broadcasts to learn when the target package
 * is added. Check results return through onPermissionChecked, onSpaceChecked and onCheckDone, and
 * copy results through onTotalSize, onProgress, onError and onSuccess. The integer state picks
 * both the button label in setState and the action in the click listener, so those two switches
 * must stay in step. The flags uninstallingOld, installingNew and overwritingOld record what was
 * started, and onResume reads and clears them to decide whether to offer a manual install.
 */
package com.cc.ccplayer.game.installer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.ccplayer.game.installer.ResourceIds;
import com.cc.ccplayer.game.installer.model.GameInfo;
import com.cc.ccplayer.game.installer.apk.ApkInstaller;
import com.cc.ccplayer.game.installer.apk.PackageUtil;
import com.cc.ui.CommonDialog;
import com.cc.util.ClipboardHelper;
import com.cc.util.LogUtil;
import com.cc.util.PermissionHelper;
import com.cc.util.PrefsReader;

import java.util.Locale;

public class InstallerActivity extends Activity implements ObbCopier.CopyCallback, ObbHelper.ObbCheckCallback {

    /**
     * Replaced in initViews by the installer.type meta-data value: 1 and 3 use the red theme (3
     * also hides the bottom layout), 2 the blue one.
     */
    private int installerType = 1;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read from the text_pkg string; the receiver ignores broadcasts for any other package.
     */
    private String targetPackage = "";
    private String apkPath = "";
    private PackageReceiver packageReceiver;

    /**
     * Set when the user picks uninstall in the overwrite dialog; onResume clears it and switches
     * to the manual install state.
     */
    private boolean uninstallingOld = false;
    /**
     * Set when onSuccess starts an install, so onResume knows to check whether the target ended up
     * installed.
     */
    private boolean installingNew = false;
    /**
     * Set when the user picks overwrite install. The old version is already installed then, so
     * isInstalled alone would report success; this flag forces the manual state in onResume unless
     * a package-added broadcast clears it first.
     */
    private boolean overwritingOld = false;
    /**
     * True once onSuccess has had a non-empty APK path; later installs reuse apkPath instead of
     * copying again.
     */
    private boolean apkReady = false;

    /**
     * This activity itself, so the anonymous listeners can pass it as both context and callback.
     */
    private InstallerActivity activityRef;
    private PermissionHelper permissionHelper;

    private ImageView headerBg;
    private ImageView circleBorder;
    private ImageView gameIcon;
    private TextView gameName;
    private TextView versionSize;
    private TextView descText;
    private TextView storagePermissionText;
    private TextView storagePermissionStatus;
    private TextView storageText;
    private TextView storageSizeText;
    private TextView qqGroupText;
    private Button installButton;
    private ImageView logo;
    private ViewGroup bottomLayout;

    /**
     * Null or empty text hides the line with INVISIBLE rather than GONE, so the layout keeps its
     * space.
     */
    private void showDesc(final String str) {
        LogUtil.debug("Installer", "showDesc desc:" + str);
        if (TextUtils.isEmpty(str))
            descText.setVisibility(View.INVISIBLE);
        else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(str);
        }
    }

    /**
     * Both outcomes rerun checkInstallEnv, so the checklist and button refresh whether or not the
     * permissions were granted.
     */
    private void requestStoragePermission(String[] permissions) {
        permissionHelper.requestPermissions(this, permissions, 2000, new PermissionHelper.PermissionCallback() {

            @Override
            public void onGranted(int requestCode) {
                LogUtil.debug("Installer", "requestPermission onSuccess checkInstallEnv");
                checkInstallEnv();
            }

            @Override
            public void onDenied(int requestCode) {
                LogUtil.debug("Installer", "requestPermission onFail checkInstallEnv");
                checkInstallEnv();
            }
        });
    }

    /**
     * Views are found before a theme is applied because both theme methods write to them. The
     * receiver is registered before any install can start.
     */
    private void initViews() {
        activityRef = this;
        permissionHelper = new PermissionHelper();
        //注册监听
        targetPackage = getString(ResourceIds.StringRes.text_pkg);

        packageReceiver = new PackageReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);

        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);

        intentFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);

        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        intentFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);

        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them,
        // and onReceive reads the package name from that URI.
        intentFilter.addDataScheme("package");

        registerReceiver(packageReceiver, intentFilter);

        headerBg = findViewById(ResourceIds.IdRes.iv_header_bg);
        circleBorder = findViewById(ResourceIds.IdRes.iv_circle_border);
        gameIcon = findViewById(ResourceIds.IdRes.iv_game_icon);
        gameName = findViewById(ResourceIds.IdRes.tv_game_name);
        versionSize = findViewById(ResourceIds.IdRes.tv_version_size);

        descText = findViewById(ResourceIds.IdRes.tv_desc);

        storagePermissionText = findViewById(ResourceIds.IdRes.tv_permission_external_storage);
        storagePermissionStatus = findViewById(ResourceIds.IdRes.tv_permission_external_storage_status);

        storageText = findViewById(ResourceIds.IdRes.tv_storage);
        storageSizeText = findViewById(ResourceIds.IdRes.tv_storage_size);

        installButton = findViewById(ResourceIds.IdRes.btn_install);

        logo = findViewById(ResourceIds.IdRes.iv_logo);
        qqGroupText = findViewById(ResourceIds.IdRes.tv_qq_group);

        bottomLayout = findViewById(ResourceIds.IdRes.bottom_layout);


        // Values other than 1, 2 or 3 apply no theme, leaving the layout's own images and colors.
        installerType = PrefsReader.readMetaDataInt(this,"installer.type");

        LogUtil.debug("Installer","value:"+ installerType);

        switch (installerType){
            case 1:
                applyRedTheme();
                break;

            case 2:
                applyBlueTheme();
                break;

            case 3:
                applyRedTheme();
                bottomLayout.setVisibility(View.GONE);
                break;
        }

        ObbHelper.initObb(activityRef);

        // If loadGameInfo calls finish(), this method still runs to its end; the activity is torn
        // down afterwards.
        loadGameInfo();
        // 检测安装环境
        checkInstallEnv();

        // 检查存储权限
        if (!PermissionHelper.hasPermissions(activityRef,
                new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }))
        {
            // Either storage permission missing: show the prompt and ask for both; the request
            // callback runs the check again.
            showDesc("请开启SD卡读写权限，否则无法解压安装游戏~");
            requestStoragePermission(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        }

        // The status line acts as a button that asks again, but only while the permissions are
        // still missing.
        storagePermissionStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!PermissionHelper.hasPermissions(activityRef,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }))
                {
                    requestStoragePermission(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE });
                }
            }
        });

        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // State 0, before any setState call, matches no case, so taps do nothing;
                // STATE_INSTALLING ignores taps as well.
                switch (state) {
                    case STATE_CHECK_AGAIN:
                        checkInstallEnv();
                        break;

                    case STATE_INSTALLING:
                        break;

                    case STATE_COMPLETE:
                        ApkInstaller.launchApp(activityRef, targetPackage);
                        break;

                    case STATE_COPY:
                        // 解压期间隐藏按钮，不再响应点击
                        installButton.setVisibility(View.GONE);
                        setState(STATE_INSTALLING);
                        ObbCopier.getInstance().setCallback(activityRef).startCopy(activityRef);
                        break;

                    case STATE_INSTALL_MANUAL:
                        // No APK copied yet: re-enter onCheckDone as if both checks passed, which
                        // shows the overwrite dialog if the target is installed and otherwise
                        // starts a copy.
                        if (!apkReady) {
                            onCheckDone(true, true);
                        } else {
                            // An APK already exists: an installed target goes through the
                            // overwrite dialog, otherwise the stored path is installed again
                            // directly.
                            boolean installed = PackageUtil.isInstalled(activityRef,
                                    targetPackage);
                            if (installed) {
                                showDesc(null);
                                showOverwriteDialog();
                            } else
                                onSuccess(apkPath);
                        }
                        break;
                }
            }
        });

        qqGroupText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the group number that matches the theme; other installer types copy
                // nothing.
                if(installerType == 1){
                    ClipboardHelper.copyToClipboard(activityRef.getApplicationContext(), "100000001");
                    Toast.makeText(activityRef.getApplicationContext(), "复制成功",
                            Toast.LENGTH_SHORT).show();
                }else
                if(installerType == 2){
                    ClipboardHelper.copyToClipboard(activityRef.getApplicationContext(), "100000002");
                    Toast.makeText(activityRef.getApplicationContext(), "复制成功",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void applyRedTheme(){
        headerBg.setBackgroundResource(ResourceIds.DrawableRes.ic_chongchong_header);
        circleBorder.setImageResource(ResourceIds.DrawableRes.ic_chongchong_circle_border);
        descText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_EE654B));
        installButton.setBackgroundResource(ResourceIds.DrawableRes.selector_btn_chongchong);
        logo.setImageResource(ResourceIds.DrawableRes.ic_chongchong_logo);
        qqGroupText.setBackgroundResource(ResourceIds.DrawableRes.shape_chongchong_rectangle_bg);
        qqGroupText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_EE654B));
        qqGroupText.setText("玩家QQ群:100000001");
    }

    /**
     * Unlike the red theme, this theme gives the group text a different shade from the description
     * text.
     */
    private void applyBlueTheme(){
        headerBg.setBackgroundResource(ResourceIds.DrawableRes.ic_balawu_header);
        circleBorder.setImageResource(ResourceIds.DrawableRes.ic_balawu_circle_border);
        descText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_7195FE));
        installButton.setBackgroundResource(ResourceIds.DrawableRes.selector_btn_balawu);
        logo.setImageResource(ResourceIds.DrawableRes.ic_balawu_logo);
        qqGroupText.setBackgroundResource(ResourceIds.DrawableRes.shape_balawu_rectangle_bg);
        qqGroupText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_8177FB));
        qqGroupText.setText("玩家QQ群:100000002");
    }

    /**
     * Reads this installer's own package via getPackageName, not the target, so the icon shown is
     * the installer's. Null info finishes the activity.
     */
    private void loadGameInfo() {
        GameInfo gameInfo = PackageUtil.getAppInfo(activityRef, getPackageName());
        if(gameInfo == null) {
            finish();
            return;
        }

        gameIcon.setImageDrawable(gameInfo.icon);
        // setText with an int loads the string resource with that ID.
        gameName.setText(ResourceIds.StringRes.text_name);

        // For example, text_version "1.2" and text_play_size "300M" give "1.2 / 300M".
        versionSize.setText(getString(ResourceIds.StringRes.text_version) + " / " + getString(ResourceIds.StringRes.text_play_size));
    }

    /**
     * Hides the button so it cannot be tapped mid-check; only setState shows it again.
     * checkStorage reports back through this activity's callbacks.
     */
    private void checkInstallEnv() {
        // 按钮隐藏，表示正在检查
        installButton.setVisibility(View.GONE);
        showDesc("正在检测安装环境，请稍后...");
        ObbHelper.checkStorage(activityRef, activityRef);
    }

    /**
     * Back and outside taps cannot dismiss the dialog, so the user must pick either uninstall,
     * after which onResume offers a manual install, or overwrite.
     */
    private void showOverwriteDialog() {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您已安装该游戏，若要保存游戏进度，可尝试覆盖安装；若覆盖安装失败，请选择卸载旧版本再安装新版（此方式将重置游戏进度）～")
                .setPositiveText("卸载旧版本")
                .setNegativeText("覆盖安装")
                .setPositiveColor(Color.parseColor("#FFD33D3E"))
                .setNegativeColor(Color.parseColor("#FFD33D3E"))
                .setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Read by onResume once the activity returns to the foreground.
                        uninstallingOld = true;
                        ApkInstaller.uninstall(activityRef, targetPackage);
                    }
                })
                .setNegativeListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Marks that isInstalled cannot prove this install worked, since the old
                        // version is already present.
                        overwritingOld = true;

                        if (!apkReady) {
                            ObbCopier.getInstance().setCallback(activityRef).startCopy(activityRef);
                        } else {
                            onSuccess(apkPath);
                        }
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Copy failure clears the overwrite flag and offers a retry copy. Only installer types 1 and 2
     * set a message; other types keep the previous description.
     */
    @Override
    public void onError() {
        LogUtil.debug("Installer", "onCopyFail");
        overwritingOld = false;
        if(installerType == 1){
            showDesc("解压失败，请重试~若多次失败，请联系QQ客服：100000003");
        }else
        if(installerType == 2){
            showDesc("解压失败，请重试~若多次失败，请联系QQ客服：100000004");
        }
        setState(STATE_COPY);
    }

    @Override
    public void onTotalSize(long total) {
        LogUtil.debug("Installer", "onCopyStart totalSize:" + total);
    }

    @Override
    public void onProgress(long current, long total) {
        // The percentage is computed in float: current 250 of total 1000 gives 25.0, shown as 25%;
        // the %% prints a literal percent sign.
        showDesc(String.format(Locale.getDefault(), "正在解压安装包，进度%d%%", (int) ((current * 100f) / total)));
    }

    /**
     * A null or empty path does nothing, leaving the state and hidden button unchanged. Otherwise
     * the path is kept for reuse, installingNew lets onResume verify the outcome, and the install
     * starts.
     */
    @Override
    public void onSuccess(String apkPath) {
        LogUtil.debug("Installer", "onCopyEnd apkPath:" + apkPath);

        if (!TextUtils.isEmpty(apkPath)) {
            this.apkPath = apkPath;
            apkReady = true;
            installingNew = true;
            showDesc("正在安装游戏中，请稍后...");
            ApkInstaller.installApk(activityRef, apkPath);
        }
    }

    /**
     * Granted shows a pass icon and grey text. Missing shows a warning icon and an arrow, inviting
     * a tap on the status line.
     */
    @Override
    public void onPermissionChecked(boolean granted) {
        if (granted) {
            storagePermissionText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.DrawableRes.ic_pass, 0, 0, 0);
            storagePermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            storagePermissionStatus.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_999999));
            storagePermissionStatus.setText("已开启");
        } else {
            storagePermissionText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.DrawableRes.ic_warning, 0, 0, 0);
            storagePermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIds.DrawableRes.ic_arrow_right, 0);
            storagePermissionStatus.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_7195FE));
            storagePermissionStatus.setText("未开启，点击开启权限");
        }
    }

    /**
     * Sets the storage row icons and colors. The size text is the needed space, a slash, then the
     * remaining space, both formatted by ObbHelper.formatSize.
     */
    @Override
    public void onSpaceChecked(boolean valid, long consumeSpace, long remainSpace) {
        if (valid) {
            storageText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.DrawableRes.ic_pass, 0, 0, 0);
            storageSizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            storageSizeText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_999999));
        } else {
            storageText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.DrawableRes.ic_warning, 0, 0, 0);
            storageSizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIds.DrawableRes.ic_arrow_right, 0);
            storageSizeText.setTextColor(ContextCompat.getColor(this, ResourceIds.ColorRes.color_7195FE));
        }

        String value = String.format("%s/当前剩余%s", ObbHelper.formatSize(consumeSpace), ObbHelper.formatSize(remainSpace));
        storageSizeText.setText(value);
    }

    /**
     * No permission shows the retry button and the permission message. Permission with too little
     * space shows the retry button and the space message. Both fine opens the overwrite dialog if
     * the target is installed, otherwise starts copying with the button still hidden.
     */
    @Override
    public void onCheckDone(boolean canCopy, boolean valid) {
        if (!canCopy || !valid) {
            setState(STATE_CHECK_AGAIN);
        }

        if (!canCopy) {
            showDesc("请开启SD卡读写权限，否则无法解压安装游戏~");
        } else if (valid) {
            PackageInfo packageInfo = PackageUtil.getPackageInfo(activityRef, targetPackage);
            if (packageInfo != null) {
                showDesc(null);
                showOverwriteDialog();
            } else {
                ObbCopier.getInstance().setCallback(activityRef).startCopy(activityRef);
            }
        } else {
            showDesc("当前存储空间不足，请先清理手机空间~");
        }
    }

    /**
     * An inner class so it can change the activity's state. The package scheme filter means only
     * intents carrying a data URI reach it, which the getData call relies on.
     */
    public class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug("Installer", "PackageReceiver action:" + action);
            // For a package:com.example.game URI this yields com.example.game, which is then
            // compared with targetPackage.
            String packageName = intent.getData().getSchemeSpecificPart();
            LogUtil.debug("Installer", "PackageReceiver packageName:" + packageName);
            if (!packageName.equals(targetPackage))
                return;
            // 安装成功
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

                // Clearing overwritingOld here lets onResume accept an overwrite install when
                // this broadcast arrives before the activity resumes.
                overwritingOld = false;
                showDesc("您已成功安装游戏，祝您游戏愉快~");
                setState(STATE_COMPLETE);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

            }
        }
    }

    /**
     * setState sets the button label for each of these values, and the click listener acts on the
     * same value.
     */
    private static final int STATE_CHECK_AGAIN = 1;
    private static final int STATE_INSTALLING = 2;
    private static final int STATE_COMPLETE = 3;
    private static final int STATE_COPY = 4;
    private static final int STATE_INSTALL_MANUAL = 5;
    int state = 0; // 1重新检测状态; 2安装时状态; 3安装成功后；4复制的状态; 5 安装失败的需要手动安装状态;

    /**
     * Every state except STATE_INSTALLING makes the button visible again after checkInstallEnv hid
     * it.
     */
    private void setState(int state) {
        this.state = state;
        switch (this.state) {
            case STATE_CHECK_AGAIN: // 重新检测
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("重新检测");
                break;
            case STATE_INSTALLING:

                break;
            case STATE_COMPLETE: // 安装成功
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("打开游戏");
                break;

            case STATE_COPY: // 复制出了问题了；再次选择复制；
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("重新解压");
                break;

            case STATE_INSTALL_MANUAL: // 手动安装；
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("手动安装");
                break;

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.activity_installer);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any copy in progress and pairs the registerReceiver call in initViews with an
        // unregister.
        ObbCopier.getInstance().stopCopy();
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.debug("Installer", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to the helper so it can match them to its own request; the helper is
        // null until initViews runs.
        if (permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("Installer", "onResume");
        // The user is back after choosing uninstall: offer the manual install button.
        if (uninstallingOld) {
            LogUtil.debug("Installer", "onResume mUninstallOld");
            uninstallingOld = false;
            showDesc("环境检测正常，请点击下方按钮进行安装~");
            setState(STATE_INSTALL_MANUAL);
        } else if (installingNew) {
            LogUtil.debug("Installer", "onResume mInstallNew");
            boolean installed = PackageUtil.isInstalled(activityRef, targetPackage);
            // The install is unconfirmed when the target is absent, or present only as the old
            // version after an overwrite attempt, so manual install is offered. Both flags are
            // then cleared so the check runs once per attempt.
            if (!installed || overwritingOld) {
                showDesc("游戏安装中...您也可以手动安装~");
                setState(STATE_INSTALL_MANUAL);
            }
            installingNew = false;
            overwritingOld = false;
        }
    }
}
