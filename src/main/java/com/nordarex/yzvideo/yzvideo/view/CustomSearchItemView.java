/*
 * A LinearLayout whose measurement ignores the parent's constraints: it takes the full width of
 * the default display and a height of a quarter of that width, for example 1080 by 270 pixels,
 * before measuring its children with those exact sizes.
 */
package com.nordarex.yzvideo.yzvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class CustomSearchItemView extends LinearLayout {

	public CustomSearchItemView(Context context) {
		super(context);

	}

	public CustomSearchItemView(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	public CustomSearchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This provisional size is replaced when super.onMeasure measures again with the exact
		// specs built below.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		int childWidthSize = wm.getDefaultDisplay().getWidth();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize / 4,
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
