/*
 * A GridView meant for use inside a list row. onMeasure swaps the height spec for a very large
 * AT_MOST bound, so the grid measures itself as tall as all its rows, and the outer list does the
 * scrolling.
 */
package com.nordarex.yzvideo.yzvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在列表项中的GridView，高度展开为全部行的高度
 */
public class GridlistView extends GridView {

	public GridlistView(Context context) {
		super(context);
	}

	public GridlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridlistView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so the size must fit in the remaining
		// 30 bits; shifting Integer.MAX_VALUE right by 2 gives the largest such size.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
