/*
 * Reports soft keyboard height changes for an Activity by checking, on every global layout pass of
 * its decor view, how much of the window lies below the visible display frame.
 */
package com.nordarex.wfsimope.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardUtil {

	public interface OnSoftKeyboardChangeListener {
		void onSoftKeyBoardChange(int softKeybardHeight, boolean visible);
	}

	/**
	 * 监听软键盘高度变化：窗口可见区域下方被遮住的高度，关闭时为0
	 */
	public static void observeSoftKeyboard(Activity activity,
			final OnSoftKeyboardChangeListener listener) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Kept per registration so the listener fires only when the height actually
					// changes, not on every layout pass.
					int previousKeyboardHeight = 0;

					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						decorView.getWindowVisibleDisplayFrame(rect);
						int height = decorView.getHeight();
						// A 1920 px window whose visible frame ends at 1100 gives 820, above
						// 1920/5 = 384, so it counts as an open keyboard; 120 would be reset to 0.
						int keyboardHeight = height - rect.bottom;
						// 导航栏等小于窗口高度1/5的遮挡不算键盘
						if (keyboardHeight < height / 5) {
							keyboardHeight = 0;
						}
						if (keyboardHeight != previousKeyboardHeight) {
							previousKeyboardHeight = keyboardHeight;
							listener.onSoftKeyBoardChange(keyboardHeight, keyboardHeight > 0);
						}
					}
				});
	}
}
