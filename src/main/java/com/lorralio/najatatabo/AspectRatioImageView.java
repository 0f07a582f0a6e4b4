/*
 * Measures an ImageView so the image keeps its intrinsic aspect ratio, deriving one or both sides
 * from the drawable's intrinsic size. The available size can first be capped by a chosen ancestor
 * view's size multiplied by a ratio. Settings come from XML attributes read once in the
 * constructor, and onMeasure applies them on every layout pass.
 */
package com.lorralio.najatatabo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * View that maintains aspect ratio by scaling image. Width or height can be retricted.
 *
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the adjust attribute; on its own it keeps the width spec and derives the
	 * height from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Set from bit 2 of the adjust attribute; on its own it keeps the height spec and derives the
	 * width. With both bits set, the image scales to fit inside both limits.
	 */
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size caps this view; -1 means no ancestor is looked up.
	 */
	private final int ratioViewId;
	/**
	 * Multiplies the ancestor's width before padding is subtracted; 1 by default.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int flags = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// An adjust value of 3 sets both flags, 1 only adjustWidth and 2 only adjustHeight.
		adjustWidth = (flags&1)==1;
		adjustHeight = (flags&2)==2;
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// The TypedArray must be recycled after use, so each value is copied into a field first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Limits are for the content area, so padding is removed here and added back to the final
		// size.
		double widthMax = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double heightMax = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// With both ratios at 1 the ancestor lookup is skipped entirely.
		if ((ratioViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			// The window root's parent is not a View, so the walk ends there too.
			View parent = (getParent() instanceof View) ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double otherWidth;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead.
						if (lp.width > 0)
							otherWidth = lp.width;
						else
							otherWidth = parent.getMeasuredWidth();
						// An ancestor 400 px wide with widthRatio 0.5 and 20 px of horizontal
						// padding gives a cap of 180.
						otherWidth = (otherWidth * widthRatio) - horizontalPadding;
						double otherHeight;
						if (lp.height > 0)
							otherHeight = lp.height;
						else
							otherHeight = parent.getMeasuredHeight();
						otherHeight = (otherHeight * heightRatio) - verticalPadding;
						// The cap can only shrink the limit, and a non-positive cap is ignored.
						if (otherWidth > 0 && widthMax > otherWidth)
							widthMax = otherWidth;
						if (otherHeight > 0 && heightMax > otherHeight)
							heightMax = otherHeight;
					}
					// Only the nearest ancestor with the id is used, even when it has no layout
					// params.
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
			}
		}

		// Scale to the drawable's intrinsic aspect ratio, if there is a drawable.
		Drawable d = this.getDrawable();
		if (d != null) {
			double w = 0;
			double h = 0;
			double scale;

			if (adjustWidth && adjustHeight) {
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Fits inside both limits: a 200x100 drawable in 300x300 scales by min(1.5, 3)
					// = 1.5 to 300x150 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit on that
					// side; with neither side limited the drawable keeps its own size.
					scale = Math.min((widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(widthMax / w),
							(heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(heightMax / h));
					// Both specs unspecified leaves scale at MAX_VALUE, which is reset to 1.
					if (scale == Double.MAX_VALUE)
						scale = 1;
					w = (w * scale) + horizontalPadding;
					h = (h * scale) + verticalPadding;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h + 0.5), MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic size reports -1 and falls back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				h = d.getIntrinsicHeight();
				w = d.getIntrinsicWidth();
				if (w > 0) {
					// With widthMax 300 and a 200x100 drawable, h = 300 * 100 / 200 = 150, and
					// vertical padding is added for the exact height.
					h = (widthMax * h / w);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				h = d.getIntrinsicHeight();
				w = d.getIntrinsicWidth();
				if (h > 0) {
					// Mirror of the width case: the width is derived from heightMax, then
					// horizontal padding is added.
					w = (heightMax * w / h);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
