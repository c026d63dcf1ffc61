/*
 * Abstract image view that draws its image into a bitmap sized to the content area minus border
 * and background widths. It wraps that bitmap in a BitmapShader and paints it through a
 * ShapeDrawable whose shape a subclass sets in initShape. The shader is rebuilt on a new image, on
 * layout size changes and on width or tile-mode changes. getDrawable returns the ShapeDrawable, so
 * the inherited press filter applies to it. onDraw here draws only the view background.
 */
package com.cc.ccplayer.game.installer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;

import com.cc.ccplayer.game.installer.ResourceIds;

public abstract class ShaderImageView extends PressFilterImageView {

	private Drawable imageDrawable;
	private int imageResId;
	private BitmapShader shader;
	private Shader.TileMode tileModeX;
	private Shader.TileMode tileModeY;
	protected Paint borderPaint;
	private int borderColor = Color.BLACK;
	/**
	 * Overwritten by the XML constructor, which defaults to 0 when the attribute is absent.
	 */
	protected int borderWidth = 2;
	protected Paint bgPaint;
	private int bgColor = Color.BLACK;
	protected int bgWidth = 2;
	protected Shape shape;
	protected ShapeDrawable shapeDrawable;

	public ShaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.ShaderImageView);
		borderColor = a.getColor(ResourceIds.StyleableRes.ShaderImageView_ShaderImageView_BorderColor, Color.BLACK);
		borderWidth = a.getDimensionPixelSize(ResourceIds.StyleableRes.ShaderImageView_ShaderImageView_BorderWidth, 0);
		bgColor = a.getColor(ResourceIds.StyleableRes.ShaderImageView_ShaderImageView_BgColor, Color.BLACK);
		bgWidth = a.getDimensionPixelSize(ResourceIds.StyleableRes.ShaderImageView_ShaderImageView_BgWidth, 0);
		a.recycle();
		initPaints();
	}

	/**
	 * Opaque drawables use RGB_565 at 2 bytes per pixel instead of 4.
	 */
	public static Bitmap.Config getBitmapConfig(Drawable drawable) {
		if (drawable.getOpacity() != PixelFormat.OPAQUE)
			return Bitmap.Config.ARGB_8888;
		else
			return Bitmap.Config.RGB_565;
	}

	private void initPaints() {
		// MIRROR reflects the bitmap if the shape extends beyond it.
		tileModeX = Shader.TileMode.MIRROR;
		tileModeY = Shader.TileMode.MIRROR;

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(bgColor);
	}

	/**
	 * Builds only when no shader exists. It skips the layout-editor preview and views without an
	 * image.
	 */
	private void updateShader() {
		if (shader == null) {
			if (isInEditMode()) {
				return;
			}
			if (imageDrawable == null)
				return;
			buildShader();
		}
	}

	// 尺寸、边框或渲染方式变化后按新的值重新生成
	private void rebuildShader() {
		shader = null;
		updateShader();
	}

	private void buildShader() {
		// Border is subtracted once and background twice, plus padding. For example, width 200,
		// border 4, bg 2 and padding 10 each side give 200-4-4-20 = 172.
		int width = getWidth() - borderWidth - bgWidth * 2 - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - borderWidth - bgWidth * 2 - getPaddingTop() - getPaddingBottom();
		// 没有可画图片的空间时不生成
		if (width <= 0 || height <= 0) {
			// Also hit before the first layout, when getWidth() is 0; onLayout then builds the
			// shader. shapeDrawable keeps its previous value.
			return;
		}
		Bitmap bm = Bitmap.createBitmap(width, height, getBitmapConfig(imageDrawable));
		Canvas bmCanvas = new Canvas(bm);
		// Stretches the drawable to fill the bitmap, without keeping its aspect ratio.
		imageDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
		imageDrawable.draw(bmCanvas);
		shader = new BitmapShader(bm, tileModeX, tileModeY);
		// Must set shape, because the ShapeDrawable below is created from it.
		initShape();
		shapeDrawable = new ShapeDrawable(shape);
		shapeDrawable.getPaint().setShader(shader);
	}

	protected abstract void initShape();

	@Override
	public Drawable getDrawable() {
		// Null until the first successful build.
		return shapeDrawable;
	}

	public int getImageResource() {
		return imageResId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips super.onDraw, so ImageView's own drawable drawing does not happen here.
		if (getBackground() != null) {
			getBackground().setBounds(0, 0, getWidth(), getHeight());
			getBackground().draw(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// A new size needs a new bitmap; otherwise updateShader does nothing when a shader
			// already exists.
			shader = null;
		}
		updateShader();
	}

	@Override
	public void refreshDrawableState() {
		super.refreshDrawableState();
		// Redraws so the press filter change becomes visible.
		invalidate();
	}

	/**
	 * 设置背景颜色.
	 */
	public void setBgColor(int bgColor) {
		if (this.bgColor == bgColor)
			return;
		this.bgColor = bgColor;
		// Alpha is forced opaque, so 0x80FF0000 is stored as 0xFFFF0000.
		this.bgColor |= 0xff000000;
		bgPaint.setColor(this.bgColor);
		invalidate();
	}

	/**
	 * 设置背景边框宽度.
	 */
	public void setBgWidth(int bgWidth) {
		this.bgWidth = bgWidth;
		// The content area depends on this width, so the bitmap is rebuilt.
		rebuildShader();
		invalidate();
	}

	/**
	 * 设置边框颜色.
	 */
	public void setBorderColor(int borderColor) {
		if (borderColor == this.borderColor)
			return;
		this.borderColor = borderColor;
		this.borderColor |= 0xff000000;
		borderPaint.setColor(this.borderColor);
		invalidate();
	}

	/**
	 * 设置边框宽度
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		rebuildShader();
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap b) {
		setImageDrawable(new BitmapDrawable(getResources(), b));
	}

	/**
	 * Sets a drawable as the content of this ImageView.
	 * 要修改此方法, 要注意调用系统ImageView的地方.
	 *
	 * @param drawable
	 *            The drawable to set
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable is ignored and the previous image stays.
		if (drawable == null) {
			return;
		}
		// Zeroed here, so setImageResource sets it again only after this returns.
		imageResId = 0;
		imageDrawable = drawable;
		// Called directly rather than through updateShader, so it rebuilds even when a shader
		// already exists.
		buildShader();
		invalidate();
	}

	/**
	 * 设置图片的资源
	 *
	 * @param resId
	 *            The resource identifier of the drawable
	 */
	@Override
	public void setImageResource(int resId) {
		if (imageResId != resId) {
			setImageDrawable(getResources().getDrawable(resId));
			imageResId = resId;
		}
	}

	/**
	 * 设置X轴渲染方式.
	 * 
	 * @param tileModeX
	 *            渲染方式.
	 */
	public void setTileModeX(Shader.TileMode tileModeX) {
		// The existing shader keeps its tile mode, so it is rebuilt with the new one.
		this.tileModeX = tileModeX;
		rebuildShader();
		invalidate();
	}

	/**
	 * 设置Y轴渲染方式.
	 * 
	 * @param tileModeY
	 *            渲染方式.
	 */
	public void setTileModeY(Shader.TileMode tileModeY) {
		this.tileModeY = tileModeY;
		rebuildShader();
		invalidate();
	}
}
