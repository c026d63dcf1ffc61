/*
 * RatioImageView that darkens its drawable with a 50% black SRC_ATOP filter while pressed, unless
 * showPressed is turned off.
 */
package com.cc.ccplayer.game.installer.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public class PressFilterImageView extends RatioImageView {
	
	protected boolean showPressed = true;

	public PressFilterImageView(Context context, int rx, int ry) {
		super(context);
		ratioX = rx;
		ratioY = ry;
	}

	public PressFilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressFilterImageView(Context context) {
		super(context);
	}

	@Override
	public void refreshDrawableState() {
		// Runs on every state change. The filter goes on whatever getDrawable returns, which a
		// subclass may override; with showPressed off, a filter already set is left as it is.
		super.refreshDrawableState();
		if (getDrawable() == null)
			return;
		if(!showPressed)
			return;
		if (isPressed())
			getDrawable().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
		else
			getDrawable().clearColorFilter();
	}
	
	/**
	 * if show pressed.
	 * @param enable enable or disable.
	 */
	public void setShowPressed(boolean enable){
		showPressed = enable;
	}
	
}
