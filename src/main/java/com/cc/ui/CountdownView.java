/*
 * Shows a round gray badge that counts down seconds and closes the hosting Activity at zero. addTo
 * creates it with 3 seconds and pins it to the top right of a RelativeLayout container. start
 * posts the view itself as a Runnable on its Handler, and each run reschedules itself once per
 * second. Tapping the badge or calling stop removes the pending ticks; tapping also finishes the
 * Activity at once.
 */
package com.cc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.util.ImageUtils;

/**
 * 倒计时秒数
 */
public class CountdownView extends TextView implements Runnable{
   private int remainingSeconds;
   private Handler handler = new Handler();
   private Paint paint = new Paint();

    public CountdownView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.LTGRAY);
        setGravity(Gravity.CENTER);
        setTextSize(14f);
        setTextColor(getResources().getColor(android.R.color.white));
        // Both this click handler and run cast the context to Activity, so the view must be
        // created with an Activity context or the cast throws.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing pending ticks first keeps run from firing again after the Activity is
                // already finishing.
                handler.removeCallbacksAndMessages(null);
                ((Activity) getContext()).finish();
            }
        });
    }

    public static final CountdownView addTo(Context context, ViewGroup container) {
        CountdownView view = new CountdownView(context);
        view.remainingSeconds = 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ImageUtils.dpToPx(context, 35f), ImageUtils.dpToPx(context, 35f));
        params.rightMargin = ImageUtils.dpToPx(context, 25f);
        params.topMargin = ImageUtils.dpToPx(context, 25f);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(view, params);
        return view;
    }

    private void scheduleTick(long delay) {
        if (handler != null) {
            handler.postDelayed(this, delay);
        }
    }

    public void start() {
        scheduleTick(0);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
        canvas.restore();
        super.onDraw(canvas);
    }

    @Override
    public void run() {
        // The text is set before the count goes down. Starting from 3, it shows 3s, 2s, 1s and 0s
        // at one-second steps and finishes on the 0s tick, about 3 seconds after start.
        setText(remainingSeconds + "s");
        if ( remainingSeconds > 0) {
            scheduleTick(1000);
            remainingSeconds--;
        } else {
            ((Activity) getContext()).finish();
        }
    }
}
