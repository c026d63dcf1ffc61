/*
 * Draws a horizontal pill-shaped progress bar: a light rounded background across the whole view
 * and a red rounded bar from the left edge. The bar's width is the progress percentage of the view
 * width. onSizeChanged sizes both rectangles, and setProgress only moves the bar's right edge.
 * onDraw then paints the background first and the bar on top.
 */
package com.cc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundProgressView extends View {
    private Paint progressPaint;
    private Paint backgroundPaint;
    private int viewWidth;
    private int viewHeight;
    private float progress = 0.0f;
    private float radius = 0.0f;
    private RectF backgroundRect = new RectF();
    private RectF progressRect = new RectF();

    public RoundProgressView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#EA4C43"));
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(Color.parseColor("#EFEFEF"));
    }

    /**
     * Both draw steps are protected, so a subclass can override how each layer is painted.
     */
    protected void drawProgress(Canvas canvas) {
        canvas.drawRoundRect(progressRect, radius, radius, progressPaint);
    }

    protected void drawBackground(Canvas canvas) {
        canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Using half the height as the corner radius makes both ends fully round.
        radius = h / 2f;
        backgroundRect.left = 0;
        backgroundRect.right = backgroundRect.left + getMeasuredWidth();
        backgroundRect.top = 0;
        backgroundRect.bottom = backgroundRect.top + getMeasuredHeight();
        progressRect.left = 0;
        progressRect.top = 0;
        // The bar is recomputed here because setProgress may run before layout, when viewWidth is
        // still 0. For example, progress 50 on a 200px view gives a right edge of 100.
        progressRect.right = this.progress / 100f * viewWidth;
        progressRect.bottom = viewHeight;
    }

    public void setProgress(int progress) {
        // Setting the same value again skips the rectangle update and the redraw.
        if (this.progress == progress) { return; }
        this.progress = progress;
        progressRect.left = 0;
        progressRect.top = 0;
        progressRect.right = this.progress / 100f * viewWidth;
        progressRect.bottom = viewHeight;
        invalidate();
    }
}
