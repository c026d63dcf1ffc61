/*
 * Builds a button look in code. Each style setter stores its value and rebuilds the whole
 * background as a pressed shape and a normal shape that share the same corners and stroke, so the
 * setters may be called in any order.
 */
package com.cc.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.widget.TextView;

/**
 * 圆角按钮，按下时换背景色和文字颜色
 */
public class RoundButton extends TextView {
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private boolean fillet = false;
    /**
     * Eight values, an x and a y radius per corner, as GradientDrawable expects; they are used
     * only while fillet is on.
     */
    private float[] cornerRadii = new float[8];
    @ColorInt
    private int backColor;
    @ColorInt
    private int backColorSelected;
    private int strokeWidth = 0;
    @ColorInt
    private int strokeColor;

    public RoundButton(Context context) {
        super(context);
        setClickable(true);
    }

    public void setFillet(boolean fillet) {
        this.fillet = fillet;
        updateBackground();
    }

    public void setRadius(float radius) {
        for (int i = 0; i < cornerRadii.length; i++) {
            cornerRadii[i] = radius;
        }
        updateBackground();
    }

    // 顺序同GradientDrawable：左上、右上、右下、左下，每角x、y两个值
    public void setCornerRadii(float[] radii) {
        // Copied, so later edits to the caller's array leave the stored radii unchanged.
        cornerRadii = radii.clone();
        updateBackground();
    }

    public void setBackColor(@ColorInt int color) {
        backColor = color;
        updateBackground();
    }

    public void setBackColorSelected(@ColorInt int color) {
        backColorSelected = color;
        updateBackground();
    }

    public void setStroke(int width, @ColorInt int color) {
        strokeWidth = width;
        strokeColor = color;
        updateBackground();
    }

    // 按下时的文字颜色，平时保持当前颜色
    public void setTextColorSelected(@ColorInt int color) {
        // The normal colour is read once here, so setTextColor must come before this call, and a
        // later setTextColor replaces the whole list. The pressed set is listed first because the
        // list takes the first matching set, and the empty set matches every state.
        setTextColor(new ColorStateList(new int[][]{STATE_PRESSED, new int[0]},
                new int[]{color, getCurrentTextColor()}));
    }

    private GradientDrawable shape(@ColorInt int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (fillet) {
            drawable.setCornerRadii(cornerRadii);
        }
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // Pressed is added before the empty set for the same first-match reason; in the reverse
        // order the pressed shape would never show.
        background.addState(STATE_PRESSED, shape(backColorSelected));
        background.addState(new int[0], shape(backColor));
        setBackground(background);
    }
}
