/*
 * Shows a launch screen that checks whether the game's data files are all present and complete,
 * and if they are not, drives their download through DownloadObbService while showing its
 * progress. onCreate loads GameObbInfo and closes at once when storage permission is held and
 * every file is complete. Otherwise it builds a landscape or portrait layout, chosen by the
 * requested orientation, and holds initData back until storage permission is granted. initData
 * registers the receivers, starts the service and requests a download; after that the activity
 * only sends ACTION intents to the service and redraws from the broadcasts that DownloadReceiver
 * receives. The downloading flag is shared by the button handlers and the receiver, and it decides
 * whether the main button pauses or resumes. Every exit goes through finish, which stops the
 * service, launches the game's own activity when the files are complete, and unregisters the
 * receivers.
 */
package cc.lanvario.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.lanvario.obb.ObbInfoLoader;
import cc.lanvario.crash.CrashHandler;
import cc.lanvario.download.DownloadObbService;
import cc.lanvario.download.ObbFileHelper;
import cc.lanvario.download.ObbPreferences;
import cc.lanvario.model.GameObbInfo;
import cc.lanvario.crack.CrackReporter;

import com.cc.util.ImageUtils;
import com.cc.util.LogUtil;
import com.cc.util.NetworkUtil;
import com.cc.util.ThrottledClickListener;
import com.cc.util.PermissionHelper;
import com.cc.ui.CountdownView;
import com.cc.ui.CommonDialog;
import com.cc.ui.RoundProgressView;
import com.cc.ui.RoundButton;

public class WelcomeActivity extends Activity {


    /**
     * Loaded once in onCreate. Its obbList and obbPath feed every completeness and size check, and
     * the whole object is put into each ACTION intent sent to the service.
     */
    private GameObbInfo gameObbInfo;


    private final String logTag = "zeus";


    // 当前进度百分比
    private TextView percentText;
    // 当前进度文件大小
    private TextView progressSizeText;
    // 进度条
    private RoundProgressView progressBar;


    /**
     * Holds both buttons: a horizontal row in landscape and a vertical column in portrait. Its
     * width is rewritten by layoutLandscapeButtons.
     */
    private LinearLayout buttonLayout;
    // 继续
    private RoundButton continueButton;
    // 重试
    private RoundButton retryButton;

    /**
     * Both receivers stay null until registerReceivers runs from initData. finish nulls them after
     * unregistering, so a second call to finish skips them.
     */
    private PackageReceiver packageReceiver;
    private DownloadReceiver downloadReceiver;

    // 提示重试
    private TextView retryHintText;
    /**
     * Set by whichever layout builder ran. It is hidden while the permission request is open, and
     * initData makes it visible again.
     */
    private LinearLayout contentLayout;
    private boolean initialized = false;
    private boolean downloadPending = true;
    /**
     * True only from the first action_down_load_ing broadcast until the next fail, pause, storage,
     * success or done broadcast, or a call to refreshProgress. The continue button reads it to
     * choose between pausing and starting.
     */
    private boolean downloading = false;
    /**
     * Written by refreshProgress and by each DownloadReceiver branch except ACTION_DONE and retry.
     */
    private TextView statusText;
    private PermissionHelper permissionHelper;
    /**
     * Set only when the layout is built while every file is already complete. Because onCreate
     * finishes early when permission is held and the files are complete, this happens only when
     * the files are complete but permission is not yet held. It stays null otherwise, which is why
     * onResume and onPause check it.
     */
    private CountdownView countdownView;

    /**
     * Must run after the layout exists, because the denied branch hides contentLayout. If both
     * permissions are already held, initData runs at once; otherwise the content stays hidden
     * until the request resolves.
     */
    private void checkPermissions() {
        if (PermissionHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            LogUtil.debug(logTag, "checkPermissions initData initData");
            initData();
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
            requestStoragePermission(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, false);
        }
    }

    private void requestStoragePermission(String[] permissions, boolean rationale) {
        // Request code 2000 is the value onRequestPermissionsResult passes back to the helper,
        // which matches it to this callback.
        permissionHelper.requestPermissions(this, permissions, 2000, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                LogUtil.debug(logTag, "requestPermission onSuccess initData");
                initData();
            }

            @Override
            public void onDenied(int requestCode) {
                // A denial is checked again against the actual grant state. If both permissions
                // turn out to be held, initData still runs; otherwise the activity closes through
                // finish.
                boolean hasAllPermissions = PermissionHelper.hasPermissions(WelcomeActivity.this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                });
                if (hasAllPermissions) {
                    LogUtil.debug(logTag, "requestPermission onSuccess onFail");
                    initData();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionHelper is null when onCreate returned early, before it was created.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a white root holding a vertical column, with the logo on top and contentLayout below
     * it. Any branch may call finish early, and contentLayout must exist before checkPermissions
     * hides it.
     */
    private void buildLandscapeLayout(Context context) {
        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundResource(android.R.color.white);
        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(verticalLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        // Logo
        addLogo(context, verticalLayout);

        // 内容
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout = linearLayout;
        // Height 0 with weight 1 makes the content area take all the height left under the logo.
        verticalLayout.addView(linearLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));


        // When every file is already complete, only a countdown is added to the root and no
        // progress widgets are created, so progressBar, statusText and the buttons stay null. In
        // that case initData takes its finish branch and never touches them.
        if (ObbFileHelper.isAllComplete(gameObbInfo.obbList, gameObbInfo.obbPath)) {
            //直接启动
            countdownView = CountdownView.addTo(context, rootLayout);
        } else {
            // 文字介绍
            addStatusText(context, linearLayout);

            // 进度条
            addProgressBar(context, linearLayout);

            // 进度文字
            addProgressTexts(context, linearLayout);

            // 继续、重试按钮
            addLandscapeButtons(context, linearLayout);

            // 提示重试
            addRetryHint(context, linearLayout);
        }



        setContentView(rootLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Same structure as the landscape builder; the only difference is that it calls
     * addPortraitButtons. Keep the two builders in step when changing either one.
     */
    private void buildPortraitLayout(Context context) {
        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundResource(android.R.color.white);
        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(verticalLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Logo
        addLogo(context, verticalLayout);

        // 内容
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout = linearLayout;
        verticalLayout.addView(linearLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));

        // Same completeness branch as in landscape: when every file is complete, only the
        // countdown is shown and no progress widgets exist.
        if (ObbFileHelper.isAllComplete(gameObbInfo.obbList, gameObbInfo.obbPath)) {
            //直接启动
            countdownView = CountdownView.addTo(context, rootLayout);
        } else {

            // 文字介绍
            addStatusText(context, linearLayout);

            // 进度条
            addProgressBar(context, linearLayout);

            // 进度文字
            addProgressTexts(context, linearLayout);

            // 继续、重试按钮
            addPortraitButtons(context, linearLayout);


            // 提示重试
            addRetryHint(context, linearLayout);
        }



        setContentView(rootLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Picks the logo size from the requested orientation. Landscape uses 308x60 dp and portrait
     * uses 116x217 dp; both are centered 43 dp below the top. Only SCREEN_ORIENTATION_LANDSCAPE
     * counts as landscape here, so any other requested value uses the portrait sizes.
     */
    private void addLogo(Context context, ViewGroup viewGroup) {

        int width;
        int height;
        LinearLayout.LayoutParams layoutParams;
        ImageView logoImage = new ImageView(context);
        BitmapDrawable drawable = null;

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            width = ImageUtils.dpToPx(context, 308);
            height = ImageUtils.dpToPx(context, 60);
            layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = ImageUtils.dpToPx(context, 43);

            drawable = new BitmapDrawable(context.getResources(), ImageUtils.loadLandscapeLogo());
        } else {
            width = ImageUtils.dpToPx(context, 116);
            height = ImageUtils.dpToPx(context, 217);
            layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = ImageUtils.dpToPx(context, 43);
            drawable = new BitmapDrawable(context.getResources(), ImageUtils.loadPortraitLogo());
        }

        viewGroup.addView(logoImage, layoutParams);
        logoImage.setImageDrawable(drawable);
    }

    /**
     * In portrait the status text is fixed at two lines within 276 dp, the same width as the
     * progress bar, so long messages wrap instead of widening. In landscape it wraps its content.
     */
    private void addStatusText(Context context, ViewGroup viewGroup) {
        TextView tv = new TextView(context);
        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = null;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            tv.setLines(2);
            layoutParams = new LinearLayout.LayoutParams(
                    ImageUtils.dpToPx(context, 276), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = ImageUtils.dpToPx(this, 50);
        viewGroup.addView(tv, layoutParams);

        // The receiver and refreshProgress write every status message through this reference.
        statusText = tv;
    }

    /**
     * Does nothing for a null view and skips the call when the view already has the target
     * visibility.
     */
    private static void setVisibilityIfChanged(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * A bar of 276x11 dp starting at 0. refreshProgress and the receiver later set it to an
     * integer percent from 0 to 100.
     */
    private void addProgressBar(Context context, ViewGroup viewGroup) {
        progressBar = new RoundProgressView(context);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 276),
                ImageUtils.dpToPx(this, 11));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = ImageUtils.dpToPx(context, 29);
        viewGroup.addView(progressBar, layoutParams);
    }

    /**
     * A 276 dp row holding two text views with equal weight: the left one shows downloaded/total
     * sizes and the right one the percentage.
     */
    private void addProgressTexts(Context context, ViewGroup viewGroup) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 276),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ImageUtils.dpToPx(this, 14);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewGroup.addView(linearLayout, layoutParams);

        TextView tv = new TextView(context);
        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#EA4C43"));
        tv.setGravity(Gravity.TOP | Gravity.LEFT);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        layoutParams.gravity = Gravity.LEFT;
        linearLayout.addView(tv, layoutParams);

        // Receives strings such as "50M/200M" built with formatSize.
        progressSizeText = tv;

        tv = new TextView(context);
        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#EA4C43"));
        tv.setGravity(Gravity.TOP | Gravity.RIGHT);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        layoutParams.gravity = Gravity.RIGHT;
        linearLayout.addView(tv, layoutParams);

        // Receives the two-decimal percent string, for example "25.00%".
        percentText = tv;
    }

    /**
     * Puts retry and then continue side by side in a 373 dp row: 173 + 27 margin + 173 = 373.
     * Retry starts as GONE, and the final updateButtonLayout(false) shrinks the row to a single
     * 276 dp continue button.
     */
    private void addLandscapeButtons(Context context, ViewGroup viewGroup) {

        LinearLayout linearLayout = new LinearLayout(context);
        buttonLayout = linearLayout;
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 373),
                ImageUtils.dpToPx(this, 42));
        layoutParams.topMargin = ImageUtils.dpToPx(context, 25);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        viewGroup.addView(linearLayout, layoutParams);
        RoundButton bv = new RoundButton(context);
        bv.setTextSize(17);
        bv.setTextColor(Color.parseColor("#EA4C43"));
        bv.setGravity(Gravity.CENTER);
        bv.setTextColorSelected(Color.parseColor("#EA4C43"));
        bv.setFillet(true);
        bv.setRadius(ImageUtils.dpToPx(context, 11));
        bv.setBackColor(Color.parseColor("#FFFFFF"));
        bv.setBackColorSelected(Color.parseColor("#e5e5e5"));
        bv.setStroke(ImageUtils.dpToPx(context, 1), Color.parseColor("#EA4C43"));
        layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 173),
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        linearLayout.addView(bv, layoutParams);

        retryButton = bv;
        retryButton.setText("重试");
        retryButton.setVisibility(View.GONE);
        // Sends ACTION_RETRY through retryDownload, which first checks the network and mobile
        // data.
        retryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void onThrottledClick() {
                retryDownload();
            }
        });

        bv = new RoundButton(context);
        bv.setTextSize(17);
        bv.setTextColor(Color.parseColor("#FFFFFF"));
        bv.setGravity(Gravity.CENTER);
        bv.setTextColorSelected(Color.parseColor("#FFFFFF"));
        bv.setFillet(true);
        bv.setRadius(ImageUtils.dpToPx(context, 11));
        bv.setBackColor(Color.parseColor("#EA4C43"));
        bv.setBackColorSelected(Color.parseColor("#ce2e25"));
        bv.setStroke(ImageUtils.dpToPx(context, 1), Color.parseColor("#EA4C43"));
        layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 173),
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = ImageUtils.dpToPx(this, 27);
        linearLayout.addView(bv, layoutParams);

        continueButton = bv;
        continueButton.setText("继续");
        continueButton.setVisibility(View.VISIBLE);
        // One button toggles the download: while downloading it asks the service to pause,
        // otherwise it starts or resumes through startDownload. The text changes only when the
        // service's broadcast arrives.
        continueButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void onThrottledClick() {
                if (downloading) {
                    pauseDownload();
                } else {
                    startDownload();
                }
            }
        });


        // Must run after both buttons are added, because layoutLandscapeButtons reads the layout
        // params of both.
        updateButtonLayout(false);
    }

    /**
     * Sends ACTION_PAUSE with no network or mobile data check. The screen changes only when the
     * service answers with action_down_load_pause.
     */
    private void pauseDownload() {
        Intent intent = new Intent(this, DownloadObbService.class);
        intent.putExtra("ACTION", "ACTION_PAUSE");
        intent.putExtra("GAME_OBB_INFO", gameObbInfo);
        startService(intent);
    }

    /**
     * Uses the same orientation test as the builders, so it always picks the helper that matches
     * the buttons those builders created.
     */
    private void updateButtonLayout(boolean hasRetryButton) {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutLandscapeButtons(hasRetryButton);
        } else {
            layoutPortraitButtons(hasRetryButton);
        }
    }

    /**
     * With retry, the row is 373 dp with two 173 dp buttons and a 27 dp gap. Without retry, the
     * row and continue shrink to 276 dp, the margin is removed, and retry's width is set to 0 so
     * it takes no space whatever its visibility.
     */
    private void layoutLandscapeButtons(boolean hasRetryButton) {
        LinearLayout.LayoutParams buttonLayoutParams =
                (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        LinearLayout.LayoutParams continueLayoutParams =
                (LinearLayout.LayoutParams) continueButton.getLayoutParams();
        LinearLayout.LayoutParams retryLayoutParams =
                (LinearLayout.LayoutParams) retryButton.getLayoutParams();
        if (hasRetryButton) {
            buttonLayoutParams.width = ImageUtils.dpToPx(this, 373);
            buttonLayout.setLayoutParams(buttonLayoutParams);

            retryLayoutParams.width = ImageUtils.dpToPx(this, 173);
            retryButton.setLayoutParams(retryLayoutParams);

            continueLayoutParams.width = ImageUtils.dpToPx(this, 173);
            continueLayoutParams.leftMargin = ImageUtils.dpToPx(this, 27);
            continueButton.setLayoutParams(continueLayoutParams);
        } else {
            buttonLayoutParams.width = ImageUtils.dpToPx(this, 276);
            buttonLayout.setLayoutParams(buttonLayoutParams);

            continueLayoutParams.width = ImageUtils.dpToPx(this, 276);
            continueLayoutParams.leftMargin = 0;
            continueButton.setLayoutParams(continueLayoutParams);

            retryLayoutParams.width = 0;
            retryButton.setLayoutParams(retryLayoutParams);
        }
    }

    /**
     * Stacks continue above retry in a 276 dp column. Retry sits 24 dp lower and starts hidden.
     */
    private void addPortraitButtons(Context context, ViewGroup viewGroup) {
        LinearLayout linearLayout = new LinearLayout(context);
        buttonLayout = linearLayout;
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 276),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ImageUtils.dpToPx(context, 41);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        viewGroup.addView(linearLayout, layoutParams);

        RoundButton bv = new RoundButton(context);
        bv.setTextSize(15);
        bv.setTextColor(Color.parseColor("#FFFFFF"));
        bv.setGravity(Gravity.CENTER);
        bv.setTextColorSelected(Color.parseColor("#FFFFFF"));
        bv.setFillet(true);
        bv.setRadius(ImageUtils.dpToPx(context, 11));
        bv.setBackColor(Color.parseColor("#EA4C43"));
        bv.setBackColorSelected(Color.parseColor("#ce2e25"));
        bv.setStroke(ImageUtils.dpToPx(context, 1), Color.parseColor("#EA4C43"));
        layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 276),
                ImageUtils.dpToPx(this, 42));
        linearLayout.addView(bv, layoutParams);

        continueButton = bv;
        continueButton.setText("继续");
        continueButton.setVisibility(View.VISIBLE);
        // Same pause or start toggle as the landscape continue button, driven by the shared
        // downloading flag.
        continueButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void onThrottledClick() {
                if (downloading) {
                    pauseDownload();
                } else {
                    startDownload();
                }
            }
        });

        bv = new RoundButton(context);
        bv.setTextSize(15);
        bv.setTextColor(Color.parseColor("#EA4C43"));
        bv.setGravity(Gravity.CENTER);
        bv.setTextColorSelected(Color.parseColor("#EA4C43"));
        bv.setFillet(true);
        bv.setRadius(ImageUtils.dpToPx(context, 11));
        bv.setBackColor(Color.parseColor("#FFFFFF"));
        bv.setBackColorSelected(Color.parseColor("#e5e5e5"));
        bv.setStroke(ImageUtils.dpToPx(context, 1), Color.parseColor("#EA4C43"));
        layoutParams = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(this, 276),
                ImageUtils.dpToPx(this, 42));
        layoutParams.topMargin = ImageUtils.dpToPx(this, 24);
        linearLayout.addView(bv, layoutParams);

        retryButton = bv;
        retryButton.setText("重试");
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void onThrottledClick() {
                retryDownload();
            }
        });

        // Collapses the retry slot that was just given a 42 dp height and a 24 dp margin.
        updateButtonLayout(false);
    }

    /**
     * In the vertical column only height and top margin matter. Without retry both are zeroed, so
     * the column shrinks to the 42 dp continue button; with retry they go back to 42 dp and 24 dp.
     */
    private void layoutPortraitButtons(boolean hasRetryButton) {
        LinearLayout.LayoutParams retryLayoutParams =
                (LinearLayout.LayoutParams) retryButton.getLayoutParams();
        if (hasRetryButton) {
            retryLayoutParams.height = ImageUtils.dpToPx(this, 42);
            retryLayoutParams.topMargin = ImageUtils.dpToPx(this, 24);
        } else {
            retryLayoutParams.height = 0;
            retryLayoutParams.topMargin = 0;
        }
        retryButton.setLayoutParams(retryLayoutParams);
    }

    /**
     * The hint sits 15 dp below the buttons in landscape and 22 dp in portrait. It stays hidden
     * until an action_down_load_fail_more broadcast.
     */
    private void addRetryHint(Context context, ViewGroup viewGroup) {
        TextView tv = new TextView(context);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor("#EA4C43"));
        tv.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ImageUtils.dpToPx(context,
                getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 15 : 22);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewGroup.addView(tv, layoutParams);

        retryHintText = tv;

        retryHintText.setText("若多次下载失败，请重试（重新下载）~");
        retryHintText.setVisibility(View.GONE);
    }

    /**
     * Offline, it only shows a toast. On mobile data it asks before sending ACTION_RETRY, and
     * cancelling does nothing because onCancel is null.
     */
    private void retryDownload() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            confirmMobileDataThen(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this, DownloadObbService.class);
                    intent.putExtra("ACTION", "ACTION_RETRY");
                    intent.putExtra("GAME_OBB_INFO", gameObbInfo);
                    startService(intent);
                }
            }, null);
        } else {
            Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络试试~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works out progress from the files on disk rather than from a broadcast, then puts the screen
     * in a stopped state with continue showing. Example: 52428800 of 209715200 bytes gives
     * "25.00%", a bar value of 25, and "50M/200M". initData calls it just before startDownload,
     * and the first action_down_load_ing broadcast then replaces the status text and turns the
     * button into pause.
     */
    private void refreshProgress() {
        long fileSize = ObbFileHelper.sumDownloadedSize(gameObbInfo.obbList, gameObbInfo.obbPath);
        long totalSize = ObbFileHelper.totalSize(gameObbInfo.obbList);
        String percent = String.format("%.2f%%", (fileSize * 100f) / totalSize);
        String progress = String.format("%s/%s", formatSize(fileSize), formatSize(totalSize));
        progressBar.setProgress((int) ((fileSize * 100f) / totalSize));
        progressSizeText.setText(progress);
        percentText.setText(percent);
        statusText.setText("数据包下载失败，请点击继续下载~");

        downloading = false;
        // Reads retry's current visibility before the lines below force it to GONE.
        if (retryButton.getVisibility() == View.GONE) {
            updateButtonLayout(false);
        } else {
            updateButtonLayout(true);
        }
        setVisibilityIfChanged(continueButton, View.VISIBLE);
        setVisibilityIfChanged(retryButton, View.GONE);
        setVisibilityIfChanged(retryHintText, View.GONE);
        continueButton.setText("继续");
    }

    /**
     * Each unit truncates by integer division: 1023 gives "1023B", 1536 gives "1K", 5767168 gives
     * "5M". A negative size fails the first two ranges and reaches the M branch, so -2048 gives
     * "0M".
     */
    public static String formatSize(long size) {
        if (size >= 0 && size < 1024) {
            return String.format("%sB", size);
        }

        if (size >= 1024 && size < 1024 * 1024) {
            return String.format("%sK", size / 1024);
        }

        return String.format("%sM", size / 1024 / 1024);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadObbInfo must run before getObbInfo. A null result closes the activity at once, and
        // the null guard in finish covers that path.
        ObbInfoLoader.loadObbInfo(getApplicationContext());
        gameObbInfo = ObbInfoLoader.getObbInfo();
        if (gameObbInfo == null) {
            finish();
            return;
        }

        // With permission held and every file complete, no screen is built. finish then starts the
        // game activity straight away.
        if (PermissionHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }) && ObbFileHelper.isAllComplete(gameObbInfo.obbList, gameObbInfo.obbPath)) {
            //已有完整ob包，直接进入
            finish();
            return;
        }

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            buildLandscapeLayout(this);
        } else {
            buildPortraitLayout(this);
        }
        // Created after the layout and before checkPermissions, whose denied branch uses it.
        permissionHelper = new PermissionHelper();
        checkPermissions();
    }

    /**
     * Reached from checkPermissions or from either permission callback. Receivers are registered
     * before the service starts so its early broadcasts are caught. deleteOversizedFiles runs
     * before the completeness check, so the check sees the files as they are after that cleanup.
     */
    private void initData() {
        contentLayout.setVisibility(View.VISIBLE);
        CrackReporter.initReporters(getApplication());
        CrashHandler.getInstance().init(getApplication());

        registerReceivers();
        // A plain start with no ACTION extra. The download itself is requested by the ACTION_DOWN
        // intent that startDownload sends.
        startService(new Intent(this, DownloadObbService.class));
        ObbFileHelper.deleteOversizedFiles(gameObbInfo.obbList, gameObbInfo.obbPath);
        if (!ObbFileHelper.isAllComplete(gameObbInfo.obbList, gameObbInfo.obbPath)) {
            // Clears the saved all-complete flag while files are incomplete; the receiver sets it
            // to true again on ACTION_DONE.
            ObbPreferences.saveObbAllFlag(this, false);
            refreshProgress();
            startDownload();
            downloadPending = false;
        } else {
            //已有完整ob包，直接进入
            finish();
        }

    }


    /**
     * 用户下载请求启动下载流程，检测可用性
     */
    private void startDownload() {
        // Offline, it shows a long toast and sends nothing. Otherwise it passes through the mobile
        // data check and then sends ACTION_DOWN; cancelling the dialog runs an empty Runnable and
        // leaves the screen unchanged.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            confirmMobileDataThen(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug(logTag, "startDownload");
                    Intent intent = new Intent(WelcomeActivity.this, DownloadObbService.class);
                    intent.putExtra("ACTION", "ACTION_DOWN");
                    // A fixed string sent under the same key as the action value.
                    intent.putExtra("ACTION_DOWN", "nba");
                    intent.putExtra("GAME_OBB_INFO", gameObbInfo);
                    startService(intent);
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络试试~", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On a mobile network it shows a two-button dialog and runs onOk or onCancel from the buttons;
     * on any other network it runs onOk at once. Either Runnable may be null and is then skipped.
     * Every caller here runs on the UI thread, which the dialog needs.
     */
    private void confirmMobileDataThen(final Runnable onOk, final Runnable onCancel) {
        boolean mobileData = NetworkUtil.isMobileNetwork(getApplicationContext());
        if (mobileData) {
            new CommonDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您当前使用数据流量，请注意流量消耗，建议使用wifi下载～")
                    .setNegativeText("取消")
                    .setPositiveText("确定")
                    .setNegativeColor(Color.parseColor("#999999"))
                    .setPositiveColor(Color.parseColor("#FFD33D3E"))
                    .setNegativeListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCancel != null) {
                                onCancel.run();
                            }
                        }
                    })
                    .setPositiveListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    })
                    .create().show();
        } else {
            if (onOk != null) {
                onOk.run();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown exists only on the layout built for complete files. It runs while the
        // screen is in the foreground and stops in onPause.
        if (countdownView != null) {
            countdownView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (countdownView != null) {
            countdownView.stop();
        }
    }

    /**
     * Registered in registerReceivers and unregistered in finish. Progress texts and the bar are
     * updated before it branches on the action, so fail and pause broadcasts also refresh the
     * numbers.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        private long lastProgress = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(logTag, "DownloadReceiver action:" + action);

            // Missing extras default to 0 of 100, which shows "0.00%" and "0B/100B". The three
            // unzip actions match no branch below, so they only refresh these texts.
            long fileSize = intent.getLongExtra("action_down_load_progress", 0);
            long totalSize = intent.getLongExtra("action_down_load_total", 100);
            String percent = String.format("%.2f%%", (fileSize * 100f) / totalSize);
            String progress = String.format("%s/%s", formatSize(fileSize), formatSize(totalSize));
            progressBar.setProgress((int) ((fileSize * 100f) / totalSize));
            progressSizeText.setText(progress);
            percentText.setText(percent);

            if ("action_down_load_ing".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~");
                // Sets downloading and redoes the layout only on the first of a run of progress
                // broadcasts; later ones only update the texts. The button shows the pause label
                // while this state lasts.
                if (!downloading) {
                    downloading = true;
                    updateButtonLayout(false);
                }
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(retryHintText, View.GONE);
                continueButton.setText("暂停");
            } else if ("action_down_load_success".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载成功~");
                downloading = false;
                setVisibilityIfChanged(continueButton, View.GONE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(retryHintText, View.GONE);
            } else if ("action_down_load_fail".equalsIgnoreCase(action)
                    || "ACTION_NET_UNAVAILABLE".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载失败，请点击继续下载~");
                downloading = false;
                updateButtonLayout(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(retryHintText, View.GONE);
                continueButton.setText("继续");
                if ("ACTION_NET_UNAVAILABLE".equalsIgnoreCase(action)) {
                    Toast.makeText(context, "网络连接失败，请检查网络试试~", Toast.LENGTH_LONG).show();
                }
            } else if ("action_down_load_fail_more".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载失败，请点击继续下载~");
                downloading = false;
                updateButtonLayout(true);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.VISIBLE);
                setVisibilityIfChanged(retryHintText, View.VISIBLE);
                continueButton.setText("继续");
            } else if ("ACTION_STORAGE_NOT_ENOUGH".equalsIgnoreCase(action)) {
                // The shortfall shown is total minus downloaded. For example, a 200M total with
                // 50M done reports "150M".
                String text = String.format("空间不足%s，无法下载数据包，请先清理手机~",
                        formatSize(totalSize - fileSize));
                statusText.setText(text);
                downloading = false;
                continueButton.setText("继续");
                updateButtonLayout(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(retryHintText, View.GONE);
            } else if ("action_down_load_pause".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载暂停中，请点击继续下载~");
                downloading = false;
                continueButton.setText("继续");
                updateButtonLayout(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(retryHintText, View.GONE);
            } else if ("ACTION_DONE".equalsIgnoreCase(action)) {
                downloading = false;
                progressBar.setProgress(100);
                ObbPreferences.saveObbAllFlag(WelcomeActivity.this, true);
                downloadPending = true;
                finish();
            } else if ("action_down_load_retry".equalsIgnoreCase(action)) {
                ObbPreferences.saveObbAllFlag(WelcomeActivity.this, false);
            }
        }
    }

    /**
     * Called from initData. Package broadcasts carry a package: URI, so the filter needs the
     * "package" data scheme or none of those actions would match. The download filter matches
     * plain action strings with no data.
     */
    public void registerReceivers() {
        // 包管理相关广播
        packageReceiver = new PackageReceiver();
        IntentFilter pkgIntentFilter = new IntentFilter();
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        pkgIntentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, pkgIntentFilter);

        // 下载相关广播
        downloadReceiver = new DownloadReceiver();
        IntentFilter downLoadIntentFilter = new IntentFilter();
        downLoadIntentFilter.addAction("action_down_load_ing");
        downLoadIntentFilter.addAction("action_down_load_fail");
        downLoadIntentFilter.addAction("action_down_load_fail_more");
        downLoadIntentFilter.addAction("action_down_load_success");
        downLoadIntentFilter.addAction("action_down_load_pause");
        downLoadIntentFilter.addAction("action_down_load_retry");
        downLoadIntentFilter.addAction("ACTION_UNZIP_ING");
        downLoadIntentFilter.addAction("ACTION_UNZIP_FAIL");
        downLoadIntentFilter.addAction("ACTION_UNZIP_SUCCESS");
        downLoadIntentFilter.addAction("ACTION_STORAGE_NOT_ENOUGH");
        downLoadIntentFilter.addAction("ACTION_NET_UNAVAILABLE");
        downLoadIntentFilter.addAction("ACTION_DONE");
        registerReceiver(downloadReceiver, downLoadIntentFilter);
    }

    /**
     * finish normally unregisters both receivers and nulls the fields first. The catch absorbs the
     * exception unregisterReceiver raises for a receiver that is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(logTag, "WelcomeActivity onDestroy");
        try {
            // 注销广播
            unregisterReceiver(packageReceiver);
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * 包管理广播
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                // 安装相关
                String packageName = intent.getData().getSchemeSpecificPart();
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    return;
                }
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                        && packageName.equalsIgnoreCase("com.lion.market")) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends back presses through finish, so stopping the service, the possible game launch and
     * unregistering the receivers also happen on back.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every exit path ends here. It stops the service, then starts the activity named by
     * launchActivity in a new task only when every file is complete, ignoring
     * ActivityNotFoundException. gameObbInfo is checked for null because onCreate can finish
     * before it is set.
     */
    @Override
    public void finish() {
        LogUtil.debug(logTag, "WelcomeActivity finish");
        stopService(new Intent(WelcomeActivity.this, DownloadObbService.class));
        if (gameObbInfo != null && ObbFileHelper.isAllComplete(gameObbInfo.obbList, gameObbInfo.obbPath)) {
            try {
                // Reads the info again from ObbInfoLoader instead of using the field.
                GameObbInfo info = ObbInfoLoader.getObbInfo();
                Intent intent = new Intent();
                intent.setClassName(WelcomeActivity.this, info.launchActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        }

        // Unregisters and nulls each receiver, so a repeated finish and the later onDestroy skip
        // or absorb a second unregister.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        super.finish();
    }
}
