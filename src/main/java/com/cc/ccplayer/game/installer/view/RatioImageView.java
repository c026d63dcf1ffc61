/*
 * ImageView that derives one side from the other using a ratioX:ratioY ratio, set by constructor
 * or XML attributes, whenever one side is measured exactly.
 */
package com.cc.ccplayer.game.installer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cc.ccplayer.game.installer.ResourceIds;

public class RatioImageView extends ImageView {

    /**
     * -1 means no ratio; both must be positive for onMeasure to apply one.
     */
    protected int ratioX = -1, ratioY = -1;

    public RatioImageView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public RatioImageView(Context context, int rx, int ry) {
        super(context);
        ratioX = rx;
        ratioY = ry;
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes missing from the XML leave the ratio at -1.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.RatioImageView);
        ratioX = a.getInt(ResourceIds.StyleableRes.RatioImageView_RatioImageView_X, -1);
        ratioY = a.getInt(ResourceIds.StyleableRes.RatioImageView_RatioImageView_Y, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // For example, an exact width of 300 with ratio 16:9 gives height 300*9/16 = 168, using
        // integer division. An exact width takes priority over an exact height. If neither side is
        // exact, the default measurement is used.
        if (ratioY > 0 && ratioX > 0) {
            if (widthSpecMode == MeasureSpec.EXACTLY) {
                int w = widthSpecSize;
                int h = w * ratioY / ratioX;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                int h = heightSpecSize;
                int w = h * ratioX / ratioY;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
