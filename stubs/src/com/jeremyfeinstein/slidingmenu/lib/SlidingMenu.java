/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): the library is not
 * served by any package registry, so this small version gives just the members MainActivity calls.
 * The menu sits at the left, behind-offset short of the screen width; showMenu moves the content
 * beside it, and a tap on the uncovered strip of content hides it again. No dragging, no animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the menu at the left, as wide as the layout less the behind offset, and the content at
 * x 0 or shifted right by that width; mMenuShowing, set by showMenu and cleared by a tap on the
 * uncovered strip, decides which.
 */
public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private View mMenu;
	private View mContent;
	private int mBehindOffset;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	// only the left menu exists here
	public void setMode(int mode) {
	}

	// the menu opens only through showMenu, so there is no touch mode to set
	public void setTouchModeAbove(int i) {
	}

	public void setMenu(int res) {
		mMenu = LayoutInflater.from(getContext()).inflate(res, this, false);
		mMenu.setVisibility(View.GONE);
		addView(mMenu);
	}

	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getResources().getDimensionPixelSize(resID);
		requestLayout();
	}

	/**
	 * Moves the activity's content view into this layout, and this layout into the content frame.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored in this stub. The activity's content view is always moved, as for
		// SLIDING_CONTENT in the library, whose SLIDING_WINDOW style moves the window's decor
		// content instead.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = contentParent.getChildAt(0);
		contentParent.removeView(mContent);
		addView(mContent, 0);
		contentParent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		mMenuShowing = true;
		mMenu.setVisibility(View.VISIBLE);
		requestLayout();
	}

	private void showContent() {
		mMenuShowing = false;
		mMenu.setVisibility(View.GONE);
		requestLayout();
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (mMenu != null) {
			mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset),
					MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - mBehindOffset);
		if (mMenu != null) {
			mMenu.layout(0, 0, menuWidth, height);
		}
		if (mContent != null) {
			int left = mMenuShowing ? menuWidth : 0;
			mContent.layout(left, 0, left + width, height);
		}
	}

	// while the menu shows, touches on the content strip are kept from the content
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && ev.getX() >= getMenuWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= getMenuWidth()) {
			showContent();
		}
		return true;
	}
}
