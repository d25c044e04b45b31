/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads styled
 * attributes once: a bit mask saying which side follows which, an optional ancestor id and two
 * ratios of that ancestor's size. onMeasure removes padding from the offered size, may cap it by a
 * fraction of the named ancestor's size, then builds exact measure specs from the drawable's
 * proportions and adds the padding back. When no rule applies, ImageView measures as usual.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// dynamicSize is a bit mask: 0x01 makes height follow width and 0x02 makes width follow
		// height; the value 3 sets both, which fits the drawable inside the available box.
		this.heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_dynamicSize, 0) & 0x01) ==
			0x01;
		this.widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_dynamicSize, 0) & 0x02) ==
			0x02;
		// -1 means no ancestor cap; onMeasure checks for that value.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h_mode = MeasureSpec.getMode(heightMeasureSpec);

		int dw = getPaddingLeft() + getPaddingRight();
		int dh = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - dw;
		double height = MeasureSpec.getSize(heightMeasureSpec) - dh;
		// The ancestor walk only runs when an id is set and a ratio differs from 1; ratios of 1
		// and 1 skip it.
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The window root's parent is a ViewRootImpl, not a View, so the walk stops there.
			View v = (getParent() instanceof View) ? (View)getParent() : null;

			while (v != null) {
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout size is used first; otherwise (MATCH_PARENT or
						// WRAP_CONTENT are negative) the ancestor's measured size is used.
						// Example: layout width 400, widthRatio 0.5, padding 20 gives w = 180, and
						// width only shrinks to it, never grows.
						double w = ((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio - dw;
						double h = ((lp.height > 0) ? lp.height : v.getMeasuredHeight()) * heightRatio - dh;
						if (w > 0 && width > w)
							width = w;
						if (h > 0 && height > h)
							height = h;
					}
					// Only the nearest ancestor with the id counts; if none matches, the spec
					// sizes stay as they were.
					break;
				}
				v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (heightFollowsWidth && widthFollowsHeight) {
				double dI_w = d.getIntrinsicWidth();
				double dI_h = d.getIntrinsicHeight();
				if (dI_w > 0 && dI_h > 0) {
					// The smaller scale keeps both sides inside the box. Example: box 300x200,
					// drawable 100x100 gives ratio 2 and 200x200 plus padding. Adding 0.5 rounds
					// to the nearest pixel. An unspecified height (a vertical scroll) leaves the width
					// alone to set the scale.
					double ratio = (h_mode == MeasureSpec.UNSPECIFIED) ? Math.abs(width/dI_w)
						: Math.min(Math.abs(width/dI_w), Math.abs(height/dI_h));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(dI_w * ratio + 0.5) + dw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(dI_h * ratio + 0.5) + dh, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (heightFollowsWidth) {
				double dI_w = d.getIntrinsicWidth();
				if (dI_w > 0) {
					// The width spec passes through unchanged. Example: width 300 after padding
					// and a 150x100 drawable give ratio 2, so the height is exactly 200 plus top
					// and bottom padding.
					double ratio = width/dI_w;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicHeight() * ratio + 0.5) + dh, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (widthFollowsHeight) {
				double dI_h = d.getIntrinsicHeight();
				if (dI_h > 0) {
					// Mirror of the width-driven case: the height spec is kept and the width
					// becomes the intrinsic width times height over intrinsic height, plus
					// padding.
					double ratio = height/dI_h;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * ratio + 0.5) + dw, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
					return;
				}
			}
		}

		// Reached with no drawable, no follow flags, or a non-positive intrinsic size on the side
		// that sets the scale.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
