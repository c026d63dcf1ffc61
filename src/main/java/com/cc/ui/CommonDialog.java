/*
 * Shows a confirmation dialog whose views are built in code rather than from a layout file.
 * Callers fill a Builder with a title, a message, two button labels, text colors and click
 * listeners, and create() copies them into the dialog. Nothing is laid out until the dialog is
 * shown and onCreate runs buildLayout. Each button click dismisses the dialog before passing the
 * click to that button's listener, if one was set.
 */
package com.cc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cc.util.ImageUtils;

public class CommonDialog extends AlertDialog {
    private GradientDrawable background;
    private TextView titleView;
    private String title;
    private TextView messageView;
    private String message;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;
    private RoundButton positiveButton;
    private RoundButton negativeButton;
    /**
     * Colors left unset stay 0, which as a color int is fully transparent, so the matching button
     * label would not be visible.
     */
    @ColorInt
    private int positiveColor;
    @ColorInt
    private int negativeColor;

    /**
     * Only copies the builder's values; the views read them in onCreate, so changing these fields
     * after the dialog was first shown does not change what is displayed.
     */
    public CommonDialog(Builder builder) {
        super(builder.context);
        this.title = builder.title;
        this.message = builder.message;
        this.positiveText = builder.positiveText;
        this.negativeText = builder.negativeText;
        this.positiveColor = builder.positiveColor;
        this.negativeColor = builder.negativeColor;
        this.negativeListener = builder.negativeListener;
        this.positiveListener = builder.positiveListener;
    }

    /**
     * Collects settings through chainable setters that each return the same Builder; any field
     * never set stays null or 0.
     */
    public static class Builder {
        public Context context;
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;
        @ColorInt
        public int positiveColor;
        @ColorInt
        public int negativeColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveColor(@ColorInt int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public Builder setNegativeColor(@ColorInt int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * Each call returns a new dialog holding the builder's current values, so one builder can
         * produce several dialogs.
         */
        public CommonDialog create() {
            return new CommonDialog(this);
        }
    }

    /**
     * Runs on each onCreate, replacing the dialog's content view and reassigning every view field.
     */
    private void buildLayout(Context context) {
        background = new GradientDrawable();
        background.setColor(Color.parseColor("#FFFFFF"));
        background.setCornerRadius(ImageUtils.dpToPx(context, 13f));
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootLayout.setBackground(background);
        } else {
            rootLayout.setBackgroundDrawable(background);
        }
        // The root is fixed at 300dp wide and grows in height with its content.
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ImageUtils.dpToPx(context, 300f), FrameLayout.LayoutParams.WRAP_CONTENT);
        setContentView(rootLayout, rootParams);

        // The title keeps its wrap-content width and is centered in the column by its layout
        // gravity.
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.CENTER;
        titleViewParams.topMargin = ImageUtils.dpToPx(context, 20f);
        rootLayout.addView(titleView, titleViewParams);
        titleView.setText(this.title);

        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The message spans the full width minus 18dp side margins, so long text wraps inside the
        // dialog instead of sizing the view to the text.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER;
        messageParams.topMargin = ImageUtils.dpToPx(context, 20f);
        messageParams.leftMargin = ImageUtils.dpToPx(context, 18f);
        messageParams.rightMargin = ImageUtils.dpToPx(context, 18f);
        rootLayout.addView(messageView, messageParams);
        messageView.setText(this.message);

        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerParams.topMargin = ImageUtils.dpToPx(context, 20f);
        rootLayout.addView(buttonContainer, buttonContainerParams);
        // Eight corner values given as x/y pairs; only the last pair gets the 11dp radius, and the
        // rest stay 0 because new float arrays start zeroed.
        final float[] fillets = new float[8];
        int radius = ImageUtils.dpToPx(context, 11f);
        positiveButton = new RoundButton(context);
        positiveButton.setTextSize(15);
        positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
        positiveButton.setTextColor(this.positiveColor);
        positiveButton.setGravity(Gravity.CENTER);
        positiveButton.setTextColorSelected(this.positiveColor);
        positiveButton.setFillet(true);
        fillets[6] = radius;
        fillets[7] = radius;
        positiveButton.setCornerRadii(fillets);
        // The normal background is fully transparent, so the white root shows through; only the
        // selected state adds a translucent tint.
        positiveButton.setBackColor(Color.parseColor("#00000000"));
        positiveButton.setBackColorSelected(Color.parseColor("#0F000000"));
        // Width 0 with weight 1 on both buttons splits the row into two equal halves; the positive
        // button is added first, so it sits on the left.
        LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(0, ImageUtils.dpToPx(context, 48f), 1);
        positiveParams.gravity = Gravity.CENTER;
        buttonContainer.addView(positiveButton, positiveParams);
        positiveButton.setText(this.positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when the listener runs, and
                // it still closes if the listener throws.
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
            }
        });

        negativeButton = new RoundButton(context);
        negativeButton.setTextSize(15);
        negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
        negativeButton.setTextColor(this.negativeColor);
        negativeButton.setGravity(Gravity.CENTER);
        negativeButton.setTextColorSelected(this.negativeColor);
        negativeButton.setFillet(true);
        final float[] negativeFillets = new float[8];
        // Uses the third corner pair instead of the last, so the two buttons round different
        // corners.
        negativeFillets[4] = radius;
        negativeFillets[5] = radius;
        negativeButton.setCornerRadii(negativeFillets);
        negativeButton.setBackColor(Color.parseColor("#00000000"));
        negativeButton.setBackColorSelected(Color.parseColor("#0F000000"));

        LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(0, ImageUtils.dpToPx(context, 48f), 1);
        negativeParams.gravity = Gravity.CENTER;
        buttonContainer.addView(negativeButton, negativeParams);
        negativeButton.setText(this.negativeText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building after super.onCreate lets the content view set in buildLayout take the place of
        // the one set up by AlertDialog's own onCreate.
        buildLayout(getContext());
    }
}
