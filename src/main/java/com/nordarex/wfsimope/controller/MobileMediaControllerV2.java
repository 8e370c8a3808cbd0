/*
 * Builds a set of popup windows over a video anchor view (a bottom control bar, a top bar, a
 * completion panel, a right-side button, a text entry bar and a style panel) and drives playback,
 * volume and tanmu entry from them. The constructor inflates every layout first, then binds views
 * and listeners, then creates the popups, so the bind methods need the inflated views and the
 * popup fields exist only after initFloatingWindow. show() measures the anchor on screen into
 * anchorRect, which later popup placements reuse. mHandler repeats SHOW_PROGRESS about once a
 * second while mShowing is true and hides everything on FADE_OUT. Player state comes from mPlayer
 * and item facts such as live, album and favorite come from mExtraMedia; both may be null and are
 * checked before most uses.
 */
package com.nordarex.wfsimope.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nordarex.wfsimope.R;
import com.nordarex.wfsimope.entity.MessageIo;
import com.nordarex.wfsimope.util.SoftKeyboardUtil;
import com.nordarex.wfsimope.util.StringUtils;

/**
 * Controller whose views live in PopupWindows rather than in a view hierarchy, so every visible
 * part must be shown against mAnchor and dismissed explicitly. It is also the single click
 * listener for the size and color choices in the style panel.
 */
public class MobileMediaControllerV2 extends MediaController implements
		OnClickListener {

	/**
	 * Message code that makes mHandler call hide(). It is posted with a delay after each
	 * interaction, and any earlier copy is removed first, so only the latest delay counts.
	 */
	public static final int FADE_OUT = 2177;
	
	/**
	 * Volume in STREAM_MUSIC steps. currentVolume mirrors the stream, resumeVolume is the level
	 * restored when the mute button unmutes, and maxVolume is the volume bar's max.
	 */
	private int currentVolume, resumeVolume, maxVolume;
	/**
	 * Message code that makes mHandler refresh the position and reschedule itself while the
	 * controller is showing.
	 */
	public final static int SHOW_PROGRESS = 2178;

	/**
	 * Milliseconds the controller stays up after show() or an interaction before FADE_OUT hides
	 * it.
	 */
	public static final int DEFAULT_SHOW_TIME = 6500;
	public TextView mCurrentTime, mEndTime;
	public ImageButton mPauseButton;
	public ImageView fullScreen;
	public boolean isFullScreen;
	/**
	 * State of the style toggle: true while the style panel is open beside the entry bar, false
	 * while keyboard entry is shown.
	 */
	private boolean flag_mTanmu_set_bt;

	public View mAnchor;
	/**
	 * Position and length as fed to the seek bar; mCurrent is reset to 0 when playback completes.
	 */
	public long mCurrent, mDuration;
	public MediaPlayerControl mPlayer;
	public Context mContext;
	/**
	 * Inflated content views; initFloatingWindow wraps each in a PopupWindow, apart from
	 * mTanmu_content_set_view, which is also set again as the panel's content when the panel
	 * opens.
	 */
	private View completeView, mSusspen_bt_View, mTanmu_edit_send_view;
	private View mTanmu_content_set_view, backButton;
	/**
	 * mExtraWindow holds the head view, mSusspen_bt_Window the right-side button, completeWindow
	 * the completion view, mTanmu_edit_send_Window the text entry bar and
	 * mTanmu_content_set_window the size and color panel.
	 */
	private PopupWindow mExtraWindow, mSusspen_bt_Window;
	private PopupWindow completeWindow, mTanmu_edit_send_Window;
	private PopupWindow mTanmu_content_set_window;
	/**
	 * Source of item facts and receiver of tanmu actions; it is null until setExtraMediaPlayer,
	 * and most handlers do nothing without it.
	 */
	private ExtraMedia mExtraMedia;

	private AudioManager audioManager;
	private boolean isFavorite, isNative;
	private String mTitle;

	/**
	 * PopupWindow animation style resources, assigned in initFloatingWindow and applied before
	 * showAtLocation calls.
	 */
	public int mAnimStyle;
	public int mAnimStyle2,mAnimStyle3;
	public SeekBar mProgress;
	/**
	 * Popup holding the bottom control bar, mfootView.
	 */
	private PopupWindow mWindow;
	private LinearLayout mobile_controller;
	private TextView head_play_list, mButton_stream, mDlnaButton;
	/**
	 * Screen bounds of mAnchor captured in show(); placement of the entry bar and style panel
	 * reads these bounds.
	 */
	private Rect anchorRect;
	/**
	 * Display height read when the style panel opens; the panel is given half of it.
	 */
	private int height;
	private TextView tvshow;
	private ImageView favoriteButton;
	private Button slipButton, mTanmu_send_bt, mTanmu_set_bt;
	private Button bt_tanmu_content_sizeBig, bt_tanmu_content_sizeSmall,
			bt_tanmu_content_sizeCentre;
	private SeekBar mediacontroller_volume_seekbar;
	public TextView mLind;
	private EditText mTanmu_send_text;

	/**
	 * Keyboard listener kept in a field and registered with SoftKeyboardUtil in initRightView.
	 */
	private SoftKeyboardUtil.OnSoftKeyboardChangeListener listener;
	// 横屏的底部
	private View mLayoutBottomLand, mfootView, mHead;

	/**
	 * True from a show() that found the anchor attached until the next hide(); it gates the
	 * rescheduling of SHOW_PROGRESS.
	 */
	public boolean mShowing;
	/**
	 * Set from the player's completion state. While it is true, show() displays completeWindow and
	 * skips the progress and fade timers.
	 */
	private boolean isComplete=false;
	private boolean isLandscape=false;
	private boolean isLive = false;
	private boolean isAlbum = false;
	private boolean isPlayBack = false;
	/**
	 * CheckState is the tanmu switch state toggled by slipButton. right_suspend_bt_flag records
	 * that the right-side button opened the entry bar. keyborad_content_flag turns true once a
	 * nonzero keyboard height has been seen.
	 */
	private boolean CheckState , right_suspend_bt_flag, keyborad_content_flag = false;
	private ImageButton volumeButton, right_suspend_bt;
	/**
	 * tanmu_content_size stores the chosen size button's text size in pixels and is compared later
	 * to highlight the matching button. font_size is the level sent in MessageIo: 1 small, 2
	 * centre, 3 big. font_color is the chosen color as "#" plus a hex string.
	 */
	private int tanmu_content_color, tanmu_content_size, font_size;
	private String font_color;
	private ImageView imageV_content_color_white, imageV_content_color_yellow,
			imageV_content_color_orange, imageV_content_color_red,
			imageV_content_color_pink, imageV_content_color_purple,
			imageV_content_color_blue, imageV_content_color_green;

	private InputMethodManager methodManager;
	private Toast toast;

	/**
	 * Order matters: layouts are inflated first, each init*View binds into them, and
	 * initFloatingWindow wraps them in popups last. The context must be an Activity because
	 * initRightView casts it for SoftKeyboardUtil.
	 */
	public MobileMediaControllerV2(Context context) {
		// One Toast is reused for both favorite messages, so repeated taps update a single toast
		// instead of creating new ones.
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		mContext = context;
		initController();
		initControllerView(mfootView);
		initHeadView(mHead);
		initRightView(mSusspen_bt_View);
		initTanmuBootomView(mTanmu_edit_send_view);
		inittanmuContentView(mTanmu_content_set_view);
		initFloatingWindow();
	}

	/**
	 * Binds the three size buttons and eight color swatches of the style panel to this class's
	 * onClick, and sets the defaults: big size (level 3) and white.
	 */
	private void inittanmuContentView(View v) {

		bt_tanmu_content_sizeBig = (Button) v
				.findViewById(R.id.tv_tanmu_content_size_big);
		bt_tanmu_content_sizeSmall = (Button) v
				.findViewById(R.id.tv_tanmu_content_size_small);
		bt_tanmu_content_sizeCentre = (Button) v
				.findViewById(R.id.tv_tanmu_content_size_centre);
		imageV_content_color_white = (ImageView) v
				.findViewById(R.id.imageV_content_color_white);
		imageV_content_color_yellow = (ImageView) v
				.findViewById(R.id.imageV_content_color_yellow);
		imageV_content_color_orange = (ImageView) v
				.findViewById(R.id.imageV_content_color_orange);
		imageV_content_color_red = (ImageView) v
				.findViewById(R.id.imageV_content_color_red);
		imageV_content_color_pink = (ImageView) v
				.findViewById(R.id.imageV_content_color_pink);
		imageV_content_color_purple = (ImageView) v
				.findViewById(R.id.imageV_content_color_purple);
		imageV_content_color_blue = (ImageView) v
				.findViewById(R.id.imageV_content_color_blue);
		imageV_content_color_green = (ImageView) v
				.findViewById(R.id.imageV_content_color_green);

		bt_tanmu_content_sizeBig.setOnClickListener(this);
		bt_tanmu_content_sizeSmall.setOnClickListener(this);
		bt_tanmu_content_sizeCentre.setOnClickListener(this);
		imageV_content_color_white.setOnClickListener(this);
		imageV_content_color_yellow.setOnClickListener(this);
		imageV_content_color_orange.setOnClickListener(this);
		imageV_content_color_red.setOnClickListener(this);
		imageV_content_color_pink.setOnClickListener(this);
		imageV_content_color_purple.setOnClickListener(this);
		imageV_content_color_blue.setOnClickListener(this);
		imageV_content_color_green.setOnClickListener(this);

		// The default size is recorded as the big button's text size, so the highlight logic,
		// which compares text sizes, selects the big button first.
		tanmu_content_size = (int) bt_tanmu_content_sizeBig.getTextSize();
		font_size = 3;
		tanmu_content_color = mContext.getResources().getColor(R.color.white);
		// Integer.toHexString drops leading zeros: an opaque color 0xFF112233 becomes "#ff112233",
		// while a color with zero alpha such as 0x00FFFFFF becomes the shorter "#ffffff".
		font_color = "#" + Integer.toHexString(tanmu_content_color);
	}

	/**
	 * Inflates all six layouts with a null parent, so the XML roots' layout params take effect
	 * only once a PopupWindow hosts them. This must run before any init*View call.
	 */
	public void initController() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHead = inflater.inflate(R.layout.mobile_control_head_extra_v2, null);
		mfootView = inflater.inflate(R.layout.mobile_controller_layout_v2,
				null);
		completeView = inflater.inflate(R.layout.playview_dilg, null);
		mSusspen_bt_View = inflater.inflate(
				R.layout.mobile_control_right_suspend_bt_layout, null);
		mTanmu_edit_send_view = inflater.inflate(
				R.layout.mobile_control_bottom_tanmu_layout, null);
		mTanmu_content_set_view = inflater.inflate(
				R.layout.mobile_control_tanmu_content_set_layout, null);
	}

	/**
	 * Binds the top bar's title, back, favorite, tanmu switch, playlist and mDlnaButton views,
	 * then attaches their listeners.
	 */
	public void initHeadView(View v) {
		tvshow = (TextView) v.findViewById(R.id.mobile_control_head_extral_v2_tvshow);
		backButton = v.findViewById(R.id.mobile_control_head_extral_v2_back);
		favoriteButton = (ImageView) v.findViewById(R.id.mobile_control_head_extral_v2_favorite);
		slipButton = (Button) v.findViewById(R.id.mobile_controller_head_extral_v2_slipbutton);
        head_play_list = (TextView) v.findViewById(R.id.mobile_control_head_extral_v2_play_list);
        mDlnaButton = (TextView)v.findViewById(R.id.mobile_control_head_extral_v2_play_dlna);
		initHeadListener();

		
	}

	/**
	 * Sets up the right-side button that opens the text entry bar, and the keyboard listener that
	 * closes that bar when the keyboard goes away.
	 */
	private void initRightView(View v) {

		right_suspend_bt = (ImageButton) v.findViewById(R.id.mobile_control_right_suspend_bt);
		right_suspend_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-live playback is paused while the user types, and the fade timer restarts
				// before hide() takes the controller down.
				right_suspend_bt_flag = true;
				if (mPlayer != null && mPlayer.isPlaying() && !isLive) {
					doPauseResume();
					mHandler.removeMessages(FADE_OUT);
					mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_SHOW_TIME);
					completeWindow.dismiss();
				}
				// The entry bar is placed at the bottom-left of anchorRect, as captured by the
				// last show().
				mTanmu_edit_send_Window.setAnimationStyle(mAnimStyle);
				mTanmu_edit_send_Window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mTanmu_edit_send_Window.showAtLocation(mAnchor, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.bottom);
				// After hide() the controller is already gone, so the pending fade is cancelled
				// rather than left to fire.
				hide();
				mHandler.removeMessages(FADE_OUT);
				// Focus followed by toggleSoftInput brings up the keyboard for the text field.
				mTanmu_send_text.requestFocus();
				methodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				// The IME action key sends the same way a tap on the send button does, and only
				// while that button is enabled.
				mTanmu_send_text.setOnEditorActionListener(new OnEditorActionListener() {
	                 
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						return mTanmu_send_bt.isEnabled() && mTanmu_send_bt.performClick();
					}
	            });
				// Entering this way always starts in keyboard mode, so the style toggle is reset
				// and its icon goes back to the style choice.
				flag_mTanmu_set_bt = false;
				mTanmu_set_bt.setBackgroundResource(R.drawable.play_barrage_set);
			}
		});

		// On each keyboard change, any nonzero height tells mExtraMedia the keyboard opened. A
		// zero height while only the entry bar is up dismisses the bar. Once every popup is
		// closed, with tanmu on and the entry started from the right-side button, playback resumes
		// through touch_resume.
		listener = new SoftKeyboardUtil.OnSoftKeyboardChangeListener() {

			@Override
			public void onSoftKeyBoardChange(int softKeybardHeight,
					boolean visible) {
				Log.d("kkk", "jianpan " + softKeybardHeight);
				if (softKeybardHeight > 0 && mExtraMedia != null) {
					keyborad_content_flag = true;
					mExtraMedia.openKeyBoard(keyborad_content_flag);
				}
				// The style-panel check keeps the entry bar up when the keyboard closes because
				// the user switched to the style panel rather than leaving.
				if ((mTanmu_content_set_window.isShowing() == false)
						&& (softKeybardHeight == 0 && mTanmu_edit_send_Window
								.isShowing())) {
					mTanmu_edit_send_Window.dismiss();
				}

				if (mExtraMedia != null) {
					if (CheckState && right_suspend_bt_flag && softKeybardHeight == 0
							&& mTanmu_content_set_window.isShowing() == false
							&& mTanmu_edit_send_Window.isShowing() == false) {
						mExtraMedia.touch_resume();
					}
				}
			}
		};
		SoftKeyboardUtil.observeSoftKeyboard((Activity) mContext, listener);
	}

	/**
	 * Binds the entry bar's text field and buttons; the TextWatcher enables the send button only
	 * for non-blank text.
	 */
	private void initTanmuBootomView(View v) {
		mTanmu_send_text = (EditText) v
				.findViewById(R.id.mobile_controller_bottom_tanmu_sendtext);
		mTanmu_send_bt = (Button) v
				.findViewById(R.id.mobile_controller_bottom_tanmu_sendbt);
		mTanmu_set_bt = (Button) v
				.findViewById(R.id.mobile_controller_bottom_tanmu_set);


		mTanmu_send_text.addTextChangedListener(watcher);
		methodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		initTanmuListener();

	}

	/**
	 * Wires the send button, the tap on the text field and the style toggle of the entry bar.
	 */
	private void initTanmuListener() {
		// 发送弹幕
		mTanmu_send_bt.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Empty text or a missing mExtraMedia makes the tap do nothing. Otherwise the
				// text, color string and size level go out as one MessageIo, the field is cleared,
				// both entry popups close, and the button stays disabled until new text arrives.
				if (!"".equals(mTanmu_send_text.getText().toString())
						&& mExtraMedia != null) {
					Log.d("tanmu", "发送！");
					String content = mTanmu_send_text.getText().toString();
					MessageIo messageIo = new MessageIo();
					messageIo.setContent(content);
					messageIo.setColor(font_color);
					messageIo.setFont(font_size);
					
					mExtraMedia.sendTanmu(messageIo);
					// setText("") runs the watcher with start and count both 0, which also
					// disables the button; the explicit disable below gives the same result.
					mTanmu_send_text.setText("");
					mTanmu_content_set_window.dismiss();
					mTanmu_edit_send_Window.dismiss();
					mTanmu_send_bt
							.setBackground(mContext.getResources()
									.getDrawable(
											R.drawable.mobile_controller_bottom_sendbt_bg));
					mTanmu_send_bt.setEnabled(false);
				}
			}
		});
		// 点击发弹幕的编辑栏时，变色
		mTanmu_send_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the field returns to keyboard mode and closes the style panel if the
				// keyboard has been seen.
				flag_mTanmu_set_bt = false;
				mTanmu_set_bt
						.setBackgroundResource(R.drawable.play_barrage_set);
				if (keyborad_content_flag
						&& mTanmu_content_set_window.isShowing()) {
					mTanmu_content_set_window.dismiss();
				}

			}
		});
		// 弹幕内容的设置
		mTanmu_set_bt.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				Log.d("set", "开始设置！");
				// Each tap flips between the style panel (true) and keyboard entry (false).
				flag_mTanmu_set_bt = !flag_mTanmu_set_bt;
				// With an empty field the send button is forced disabled before the mode switch.
				if ("".equals(mTanmu_send_text.getText().toString())) {
					Log.d("mmm", "1223");
					mTanmu_send_bt.setEnabled(false);
				}

				if (flag_mTanmu_set_bt) {
					// Dismissing runs the entry bar's dismiss listener, which closes the style
					// panel, so the panel is shown only after the bar is re-shown. The bar moves
					// to height/2 minus its own height: for example 1920/2 - 120 = 840 on a
					// 1920-pixel display with a 120-pixel bar, while the panel is given a height
					// of 1920/2 = 960.
					mTanmu_edit_send_Window.dismiss();
					WindowManager wm = (WindowManager) mContext
							.getSystemService(Context.WINDOW_SERVICE);
					height = wm.getDefaultDisplay().getHeight();

					mTanmu_edit_send_Window.showAtLocation(mAnchor,
							Gravity.NO_GRAVITY, anchorRect.left, height / 2
									- mTanmu_edit_send_view.getHeight());
					mTanmu_content_set_window
							.setContentView(mTanmu_content_set_view);
					mTanmu_content_set_window
							.setWidth(LayoutParams.MATCH_PARENT);
					mTanmu_content_set_window.setHeight(height / 2);
					mTanmu_content_set_window.setAnimationStyle(mAnimStyle);
					mTanmu_content_set_window
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					mTanmu_content_set_window.showAtLocation(mAnchor,
							Gravity.NO_GRAVITY, anchorRect.left,
							anchorRect.bottom);
					mTanmu_set_bt
							.setBackgroundResource(R.drawable.play_barrage_keyboard);

					// Highlights the size button whose text size equals the stored
					// tanmu_content_size; any other value falls to the centre button.
					if (tanmu_content_size == (int) bt_tanmu_content_sizeBig
							.getTextSize()) {
						bt_tanmu_content_sizeBig
								.setTextColor(mContext
										.getResources()
										.getColor(
												R.color.tanmu_content_color_size));
						bt_tanmu_content_sizeSmall.setTextColor(mContext
								.getResources().getColor(R.color.white));
						bt_tanmu_content_sizeCentre.setTextColor(mContext
								.getResources().getColor(R.color.white));
					} else if (tanmu_content_size == (int) bt_tanmu_content_sizeSmall
							.getTextSize()) {
						bt_tanmu_content_sizeSmall
								.setTextColor(mContext
										.getResources()
										.getColor(
												R.color.tanmu_content_color_size));
						bt_tanmu_content_sizeBig.setTextColor(mContext
								.getResources().getColor(R.color.white));
						bt_tanmu_content_sizeCentre.setTextColor(mContext
								.getResources().getColor(R.color.white));
					} else {
						bt_tanmu_content_sizeCentre
								.setTextColor(mContext
										.getResources()
										.getColor(
												R.color.tanmu_content_color_size));
						bt_tanmu_content_sizeBig.setTextColor(mContext
								.getResources().getColor(R.color.white));
						bt_tanmu_content_sizeSmall.setTextColor(mContext
								.getResources().getColor(R.color.white));
					}

				} else {
					// Back to keyboard mode: the panel closes, and the entry bar returns to the
					// anchor's bottom with focus and the keyboard.
					mTanmu_content_set_window.dismiss();
					mTanmu_edit_send_Window.setAnimationStyle(mAnimStyle);
					mTanmu_edit_send_Window
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					mTanmu_edit_send_Window.showAtLocation(mAnchor,
							Gravity.NO_GRAVITY, anchorRect.left,
							anchorRect.bottom);
					mTanmu_send_text.requestFocus();
					methodManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);

					mTanmu_set_bt
							.setBackgroundResource(R.drawable.play_barrage_set);
				}

			}
		});

	}

	/**
	 * Keeps the send button's enabled state and background in step with the field text.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@SuppressLint("NewApi")
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// start + count == 0 covers a change at offset 0 that inserts nothing, such as
			// setText("") after a send; the button is then disabled.
			if (start + count == 0) {
				// 输发送按钮变色
				mTanmu_send_bt.setBackground(mContext.getResources()
						.getDrawable(R.drawable.mobile_controller_bottom_sendbt_bg));
				mTanmu_send_bt.setEnabled(false);

			}
			// When text was inserted, trimming decides the state: "  " leaves the button disabled,
			// while " a" enables it.
			if (count > 0) {
				if (!mTanmu_send_text.getText().toString().trim().equals("")) {
					mTanmu_send_bt.setEnabled(true);
					mTanmu_send_bt
							.setBackground(mContext.getResources()
									.getDrawable(
											R.drawable.mobile_controller_bottom_sendbt_bg_0));

				} else {
					mTanmu_send_bt.setBackground(mContext
							.getResources().getDrawable(
									R.drawable.mobile_controller_bottom_sendbt_bg));
					mTanmu_send_bt.setEnabled(false);
				}

			}
			Log.d("tanmu", String.valueOf(mTanmu_send_text.getText().toString()
					.trim().equals("")));
			Log.d("tanmu", "s = "+s +",start = "+ start +",before = "+ before +",count = "+ count);
		}

		@SuppressLint("NewApi")
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressLint("NewApi")
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Attaches the top bar listeners; most of them act only when mExtraMedia is set.
	 */
	private void initHeadListener() {
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				closePlay();
			}
		});

		slipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch state flips first. Turning it on shows the right-side button and
				// opens tanmu at mCurrent. Turning it off asks mExtraMedia for its dialog, closes
				// tanmu and clears right_suspend_bt_flag, so the keyboard listener stops resuming
				// playback.
				CheckState = !CheckState;
				if (CheckState && mExtraMedia != null) {
					mSusspen_bt_Window.showAtLocation(mAnchor,
							Gravity.RIGHT, 0, 0);
					mExtraMedia.openTanmu(CheckState, mCurrent);
					slipButton
							.setBackgroundDrawable(mContext.getResources()
									.getDrawable(
											R.drawable.play_barrage_open));
					Log.d("slip", "" + CheckState);

				} else if (mExtraMedia != null) {
					mExtraMedia.showOpeTanmuDialog(CheckState);
					slipButton
							.setBackgroundDrawable(mContext.getResources()
									.getDrawable(
											R.drawable.play_barrage_close));
					mExtraMedia.openTanmu(CheckState, mCurrent);
					Log.d("slip", "" + CheckState);
					mSusspen_bt_Window.dismiss();
					right_suspend_bt_flag = false;

				}
			}

		});

		favoriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mExtraMedia != null) {
					mExtraMedia.changeFavorite();
					// The icon and toast follow the value read back after changeFavorite, not a
					// local flip.
					isFavorite = mExtraMedia.isFavorite();
					if (!isFavorite) {
						favoriteButton
								.setImageResource(R.drawable.play_collect_normal);
						toast.setText("取消成功");
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						isFavorite = false;
					} else {
						favoriteButton
								.setImageResource(R.drawable.play_collect_pressed);
						toast.setText("收藏成功");
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						isFavorite = true;
					}
				}
			}
		});
		
		// The playlist button, and mDlnaButton below it, hand off to mExtraMedia and then hide the
		// controller.
		head_play_list.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("mediaController", "listClick");
				if (mExtraMedia != null) {
					mExtraMedia.showOrHiddenAlbumWindow();	
					hide();
				}
			}
		});
		
		mDlnaButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("mediaController", "listClick");
				if (mExtraMedia != null) {
					mExtraMedia.showOrHiddenDlnaWindow();	
					hide();
				}
			}
		});
	}

	/**
	 * Back action: in landscape for an album item it asks mExtraMedia to change orientation;
	 * otherwise it closes playback.
	 */
	private void closePlay() {
		isLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (mExtraMedia != null) {
			if (isLandscape && mExtraMedia.isAlbum()) {
				mExtraMedia.changeOrientation();
			} else {
				mExtraMedia.close();
			}
		}
	}

	/**
	 * Binds the bottom bar and seeds the seek bar and time labels from mCurrent and mDuration,
	 * which are both 0 at construction. It then syncs the volume bar to STREAM_MUSIC and registers
	 * the audio broadcasts.
	 */
	private void initControllerView(View v) {
		mobile_controller = (LinearLayout) v
				.findViewById(R.id.mobile_controller_v2);
		fullScreen = (ImageView) v
                .findViewById(R.id.mobile_controller_layout_v2_full);
		mPauseButton = (ImageButton) v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_pause);
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mPauseListener);
		}
		mProgress = (SeekBar) v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_progress);
		mEndTime = (TextView) v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_time_total);

		mEndTime.setText(StringUtils.generateTime(mDuration));
		mCurrentTime = (TextView) v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_time_current);
		mLind = (TextView) v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_time_lind);
		mProgress.setMax((int) mDuration);
		mLayoutBottomLand = v
				.findViewById(R.id.mobile_controller_layout_v2_mediacontroller_right_land);
		mProgress.setProgress(0);
		mCurrentTime.setText(StringUtils.generateTime(mCurrent));
		mButton_stream = (TextView) v
				.findViewById(R.id.mobile_controller_layout_v2_stream);
		mediacontroller_volume_seekbar = (SeekBar) v
				.findViewById(R.id.mobile_controller_layout_v2_volume_seekbar);

		audioManager = (AudioManager) mContext.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// The volume bar's range is the stream's step count, so with 15 steps, progress 0 to 15
		// maps directly onto setStreamVolume levels.
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mediacontroller_volume_seekbar.setMax(maxVolume);

		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		mediacontroller_volume_seekbar.setProgress(currentVolume);

		mediacontroller_volume_seekbar.setMax(maxVolume);

		volumeButton = (ImageButton) v
				.findViewById(R.id.mobile_controller_layout_v2_volume);

		volumeButton
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The icon shows muted at level 0 and normal otherwise; the volume listener and
		// broadcastReceiver repeat the same rule.
		if (currentVolume == 0) {
			volumeButton
					.setImageResource(R.drawable.play_volume_close);
		} else {
			volumeButton
					.setImageResource(R.drawable.play_volume);
		}

		mProgress.setOnSeekBarChangeListener(mSeekListener);
		initAddListener();

		registerBroadCastReceiver();
	}

	private void initAddListener() {
		fullScreen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mExtraMedia != null) {
					mExtraMedia.changeOrientation();
				}
				
			}
		});
		// Mute toggle: from a nonzero level it saves that level and sets 0; from 0 it restores the
		// saved level, or 1 if none was saved. currentVolume is not changed here; it updates only
		// through the volume bar listener or broadcastReceiver.
		volumeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentVolume > 0) {
					resumeVolume = currentVolume;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							0);
				} else {
					resumeVolume = resumeVolume == 0 ? 1 : resumeVolume;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							resumeVolume, 0);
				}
			}
		});
		mediacontroller_volume_seekbar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					// Dragging the volume bar cancels the fade, and releasing it restarts the full
					// timeout.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						show(DEFAULT_SHOW_TIME);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mHandler.removeMessages(FADE_OUT);
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// A user move sets the stream, then re-reads it and snaps the bar to the
						// level the system accepted, so the bar and icon match the real volume.
						if (fromUser) {
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);

							currentVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);

							if (currentVolume == 0) {
								volumeButton
										.setImageResource(R.drawable.play_volume_close);
							} else {
								volumeButton
										.setImageResource(R.drawable.play_volume);
							}
							mediacontroller_volume_seekbar
									.setProgress(currentVolume);
						}
					}
				});
		// The quality list opens only for items that are neither playback nor live.
		mButton_stream.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("mediaController", "listClick");
				if (!isPlayBack && !isLive) {
					 if (mExtraMedia != null) {
							mExtraMedia.showOrHiddenStreamListWindow();	
							hide();
						}
				
				}
			}
		});

	}

	/**
	 * While the user drags, this listener cancels the fade and progress timers and pauses tanmu at
	 * the dragged position. On release it seeks, starts play and re-arms both timers.
	 */
	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			Log.i("UI", "子类的listener>>>>>>onStartTrackingTouch>>>>>>>>>");
			mHandler.removeMessages(FADE_OUT);
			mHandler.removeMessages(SHOW_PROGRESS);
			if(mExtraMedia!=null){
				mExtraMedia.pauseTanmu(mCurrent);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			// Only user drags, with both player and mExtraMedia set, move the label and mCurrent;
			// the timer-driven setProgress calls are filtered out by fromuser.
			if (!fromuser || mPlayer == null || mExtraMedia == null) {
				return;
			}
			mCurrentTime.setText(StringUtils.generateTime(progress));
			mCurrent = bar.getProgress();
			if(mExtraMedia!=null){
				mExtraMedia.pauseTanmu(mCurrent);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// The seek happens only if the player is in a playback state. The timers are re-armed
			// either way, so the controller still fades and progress resumes after one second.
			if (mPlayer != null && mPlayer.isInPlaybackState()
					&& mExtraMedia != null) {
				mDuration = mPlayer.getDuration();
				mCurrent = bar.getProgress();
				mPlayer.seekTo((int) mCurrent);
				mExtraMedia.pauseTanmu(mCurrent);
				Log.d("wlgbsj", "mCurrent="+mCurrent);
				mExtraMedia.seekTanmu(mCurrent);
				// start() follows the seek, so a paused player resumes after any seek.
				mPlayer.start();
			}
			mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_SHOW_TIME);
			mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
		}
	};

	/**
	 * Wraps each inflated view in a PopupWindow. Only the entry bar popup is focusable, so it
	 * alone can take keyboard input; its dismiss listener closes the style panel along with it.
	 */
	@SuppressWarnings("deprecation")
	public void initFloatingWindow() {
		mWindow = new PopupWindow(mfootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(false);
		mWindow.setBackgroundDrawable(null);
		mWindow.setOutsideTouchable(false);
		
		mAnimStyle = R.style.PopupAnimation_From_bottom;
		mAnimStyle2 = R.style.PopupAnimation_From_top;

		mExtraWindow = new PopupWindow(mHead, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mExtraWindow.setFocusable(false);
		mExtraWindow.setBackgroundDrawable(null);
		mExtraWindow.setOutsideTouchable(false);
		completeWindow = new PopupWindow(completeView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		completeWindow.setFocusable(false);
		completeWindow.setBackgroundDrawable(null);
		completeWindow.setOutsideTouchable(false);
		mSusspen_bt_Window = new PopupWindow(mSusspen_bt_View,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mSusspen_bt_Window.setFocusable(false);
		mSusspen_bt_Window.setBackgroundDrawable(null);
		mSusspen_bt_Window.setOutsideTouchable(false);

		// 底部发送弹幕栏出现方式
		mTanmu_edit_send_Window = new PopupWindow(mTanmu_edit_send_view,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mTanmu_edit_send_Window.setFocusable(true);
		mTanmu_edit_send_Window.setBackgroundDrawable(new BitmapDrawable());
		mTanmu_edit_send_Window.setOutsideTouchable(false);

		// 弹幕属性设置显示窗口
		mTanmu_content_set_window = new PopupWindow(mTanmu_content_set_view,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mTanmu_content_set_window.setFocusable(false);
		mTanmu_content_set_window.setBackgroundDrawable(null);
		mTanmu_content_set_window.setOutsideTouchable(false);

		mTanmu_edit_send_Window
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

						if (mTanmu_content_set_window.isShowing()) {
							mTanmu_content_set_window.dismiss();

						}

					}
				});
		// The styles are assigned again here with mAnimStyle3 added. show() uses mAnimStyle for
		// the bottom popups, mAnimStyle2 for the top bar and mAnimStyle3 for the right-side
		// button.
		mAnimStyle = R.style.PopupAnimation_From_bottom;
		mAnimStyle2 = R.style.PopupAnimation_From_top;
		mAnimStyle3 = R.style.PopupAnimation_From_right;
	}

	// 广入相应广播的注册
	private void registerBroadCastReceiver() {
		// Registers broadcastReceiver once per filter: wired headset plug, Bluetooth headset
		// connection, and the volume-change action matched by its string. release() unregisters
		// this receiver.
		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		mContext.registerReceiver(broadcastReceiver, receiverFilter);

		IntentFilter bluetoothFilter = new IntentFilter(
				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		mContext.registerReceiver(broadcastReceiver, bluetoothFilter);

		IntentFilter volunmeFilter = new IntentFilter(
				"android.media.VOLUME_CHANGED_ACTION");
		mContext.registerReceiver(broadcastReceiver, volunmeFilter);

	}

	/**
	 * Each of the three actions re-reads STREAM_MUSIC into currentVolume and the volume bar; only
	 * the volume-change action also updates the mute icon.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mediacontroller_volume_seekbar.setProgress(currentVolume);

			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mediacontroller_volume_seekbar.setProgress(currentVolume);

			} else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
				currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mediacontroller_volume_seekbar.setProgress(currentVolume);

				if (currentVolume == 0) {
					volumeButton
							.setImageResource(R.drawable.play_volume_close);
				} else {
					volumeButton
							.setImageResource(R.drawable.play_volume);
				}

			}
		}
	};

	@Override
	public void release() {
		// Both timers are cancelled before the receiver is unregistered so no queued message runs
		// afterwards, and then the popups are hidden.
		mHandler.removeMessages(FADE_OUT);
		mHandler.removeMessages(SHOW_PROGRESS);
		mContext.unregisterReceiver(broadcastReceiver);
		hide();
	}

	/**
	 * Stores the player and sets the pause button to match its playing state.
	 */
	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();

	}

	@Override
	public void setAnchorView(View view) {
		mAnchor = view;
	}
	
	/**
	 * Stores the item source and at once pulls its flags and title into the head views.
	 */
	@Override
	public void setExtraMediaPlayer(ExtraMedia player) {
		mExtraMedia = player;
		getMediaPlayerInfo();
	}

	@Override
	public void show() {
		show(DEFAULT_SHOW_TIME);
	}

	/**
	 * Shows the popups only when the anchor is attached to a window, that is, when it has a window
	 * token. Otherwise it still updates the pause icon and arms the timers.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void show(int timeout) {

		Log.e("UI", "<<<<<<<<<<<<<<<<<<<show(int timeout)>>>>>>>>>>>>>>");
		if (mAnchor != null && mAnchor.getWindowToken() != null) {

			// Orientation is read on each call, so a rotation between shows switches between the
			// two layouts.
			isLandscape = this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			mPauseButton.requestFocus();

			mHandler.removeMessages(FADE_OUT);
			getMediaPlayerInfo();

			// anchorRect is the anchor's screen rectangle: an anchor at (0,200) sized 1080x600
			// gives left 0, top 200, right 1080 and bottom 800.
			int[] location = new int[2];
			mAnchor.getLocationOnScreen(location);
			anchorRect = new Rect(location[0], location[1], location[0]
					+ mAnchor.getWidth(), location[1] + mAnchor.getHeight());


			freshCurrentPlayedTime();

			// Landscape: the bar fills its popup, the extra buttons appear, the bottom bar's lower
			// edge meets anchorRect.bottom and the top bar sits at anchorRect.top, both with
			// animations.
			if (isLandscape) {
				 final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
		                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				 mobile_controller.setLayoutParams(p);
				 fullScreen.setVisibility(View.GONE);
				 mButton_stream.setVisibility(View.VISIBLE);
				 mDlnaButton.setVisibility(View.VISIBLE);
				 // getMediaPlayerInfo hides the tanmu switch for native videos.
				 slipButton.setVisibility(isNative ? View.INVISIBLE : View.VISIBLE);
				 mLayoutBottomLand.setVisibility(View.VISIBLE);
				 mWindow.setAnimationStyle(mAnimStyle);
				 mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.bottom - mWindow.getContentView().getMeasuredHeight());
				
				 mExtraWindow.setAnimationStyle(mAnimStyle2);
				 mExtraWindow.showAtLocation(mAnchor, Gravity.TOP, anchorRect.left, anchorRect.top);
				 
				 mSusspen_bt_Window.setAnimationStyle(mAnimStyle3);
				 mSusspen_bt_Window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				 mTanmu_edit_send_Window.setAnimationStyle(mAnimStyle);
				 mTanmu_edit_send_Window .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				 // The right-side button returns with the controller whenever the tanmu switch is
				 // on.
				 if (CheckState) {
					 mSusspen_bt_Window.showAtLocation(mAnchor, Gravity.RIGHT,0,0);
				 }

				// On completion the completion panel appears and the entry bar is closed.
				if (isComplete) {
					completeWindow.showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
					mTanmu_edit_send_Window.dismiss();
				}
				if (isAlbum) {
					head_play_list.setVisibility(View.VISIBLE);
					if (CheckState) {
						 mSusspen_bt_Window.showAtLocation(mAnchor, Gravity.RIGHT,0,0);
					}
				}
			} else {

				// Portrait: the bar height is a quarter of anchorRect.bottom, so a bottom of 800
				// gives 200 pixels. The landscape-only buttons are hidden and animations are
				// turned off. mfootView is measured with unspecified specs so that its measured
				// height is current before the bar is placed at anchorRect.bottom minus that
				// height.
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,anchorRect.bottom / 4);
				 mobile_controller.setLayoutParams(p);
				 fullScreen.setVisibility(View.VISIBLE);
				 head_play_list.setVisibility(View.GONE);
				 mButton_stream.setVisibility(View.GONE);
				 mDlnaButton.setVisibility(View.GONE);
				 mLayoutBottomLand.setVisibility(View.GONE);
				 slipButton.setVisibility(View.GONE);
				 mWindow.setAnimationStyle(0);
				 mExtraWindow.setAnimationStyle(0);
				 mfootView.measure(0, 0);

				 mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.bottom - mWindow.getContentView().getMeasuredHeight());
				 
				 mExtraWindow.showAtLocation(mAnchor, Gravity.TOP, anchorRect.left, anchorRect.top);

			}
			mShowing = true;
		}
		updatePausePlay();

		// A timeout of 0 keeps the controller up with no progress loop. A completed item skips
		// both timers, so the completion panel stays until something hides it. Otherwise
		// SHOW_PROGRESS is sent at once and then reschedules itself.
		if (timeout != 0 && !isComplete) {
			mHandler.removeMessages(SHOW_PROGRESS);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT),
					timeout);
		}
	}

	/**
	 * Pulls flags from mExtraMedia and the completion state from mPlayer, then sets the head and
	 * bar views from them. Each flag keeps its old value when its source is null.
	 */
	private void getMediaPlayerInfo() {
		if (mExtraMedia != null) {
			isFavorite = mExtraMedia.isFavorite();
			isAlbum = mExtraMedia.isAlbum();
			isNative = mExtraMedia.isNativeVideo();
			isLive = mExtraMedia.isLive();
			mTitle = mExtraMedia.getTitle();
			isPlayBack =mExtraMedia.isPlayBack();
		}
		if (mPlayer != null) {
			// 1007: playback completed
			isComplete = mPlayer.getCurrentState() == 1007;
		}
		// Native videos hide the favorite button and the switch; only non-native items show the
		// favorite icon state.
		if (isNative) {
			favoriteButton.setVisibility(View.INVISIBLE);
			slipButton.setVisibility(View.INVISIBLE);
		} else if (isFavorite) {
			favoriteButton
					.setImageResource(R.drawable.play_collect_pressed);
		} else {
			favoriteButton
					.setImageResource(R.drawable.play_collect_normal);
		}
		tvshow.setText(mTitle);
		// Live items disable seeking and hide the total time and separator; the stream button text
		// depends on whether the item is live, playback or neither.
		if (isLive) {

			mProgress.setEnabled(false);
			mEndTime.setVisibility(View.GONE);
			mLind.setVisibility(View.GONE);
			mButton_stream.setText("直播");
			if (CheckState) {
				mSusspen_bt_Window.showAtLocation(mAnchor, Gravity.RIGHT, 0, 0);
			}
		}else if (isPlayBack) {
			mButton_stream.setText("回放");
		}else {
			mButton_stream.setText("清晰度");
		}
	}

	/**
	 * Refreshes mCurrent, mDuration, the seek bar and the labels from the player. A completed
	 * state, or a position equal to a positive duration, marks isComplete and rewinds the display
	 * to 0. For example, position 90000 with duration 90000 sets isComplete and shows 0, while a
	 * duration of 0 never passes the second check.
	 */
	private void freshCurrentPlayedTime() {
		if (mPlayer != null) {
			// 1007 is the same completed-state code that getMediaPlayerInfo tests.
			if (mPlayer.getCurrentState() == 1007) {
				isComplete = true;
				mCurrent = 0;
				mCurrentTime.setText(StringUtils.generateTime(mCurrent));
				mProgress.setProgress(0);
				mProgress.setSecondaryProgress(0);
			} else {
				mCurrent = mPlayer.getCurrentPosition();
				mDuration = mPlayer.getDuration();
				mProgress.setProgress((int) mCurrent);
				// The secondary progress shows the player's buffered amount.
				mProgress.setSecondaryProgress(mPlayer.getBufferTime());
				mCurrentTime.setText(StringUtils.generateTime(mCurrent));
				// A zero duration leaves the previous max and end label untouched.
				if (mDuration != 0) {
					mEndTime.setText(StringUtils.generateTime(mDuration));
					mProgress.setMax((int) mDuration);
				}
				if (mCurrent == mDuration && mDuration > 0) {
					isComplete = true;
					mCurrent = 0;
					mCurrentTime.setText(StringUtils.generateTime(mCurrent));
					mProgress.setProgress(0);
					mProgress.setSecondaryProgress(0);
				}
			}
			updatePausePlay();
		}
	}

	@Override
	public boolean isShowing() {
		return mShowing;
	}

	@Override
	public void hide() {
		// Dismisses the four controller popups only while showing; the entry bar and style panel
		// are left as they are.
		Log.e("UI", "<<<<<<<<<<<<<<<<<<<hide()>>>>>>>>>>>>>>");
		if (mShowing) {
			 mShowing = false;
			 mWindow.dismiss();
			 mExtraWindow.dismiss();
			 completeWindow.dismiss();
			 mSusspen_bt_Window.dismiss();
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this controller.
	 * SHOW_PROGRESS reschedules to the next whole-second boundary of the position: position 3250
	 * gives a 750 ms delay, and position 4000 gives 1000 ms.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long pos;
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS: {
				pos = setProgress();
				if (mShowing) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
					updatePausePlay();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Returns 0 without a player; otherwise it refreshes and returns mCurrent, which is 0 after
	 * completion.
	 */
	public long setProgress() {
		if (mPlayer == null)
			return 0;
		freshCurrentPlayedTime();
		return mCurrent;
	}

	/**
	 * Shows the play image when there is no player or it is not playing, and the pause image
	 * otherwise.
	 */
	public void updatePausePlay() {
		if (mPlayer == null || !mPlayer.isPlaying()) {
			mPauseButton
					.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.mobile_controller_play_btn1));
		} else {
			mPauseButton
					.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.mobile_controller_pause_btn1));
		}
	}

	/**
	 * Toggles playback. Live items, or a missing mExtraMedia, take a simple path: pause if
	 * playing, else restart when in a playback state. Otherwise it pauses only when canPause
	 * allows it. On resume it restarts after completion or continues with start, and ResumeTanmu
	 * gets mCurrent with 1 in the first case and 2 in the second.
	 */
	public void doPauseResume() {
		if (mPlayer == null) {
			updatePausePlay();
			return;
		}
		if (isLive || mExtraMedia == null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				if (mExtraMedia != null) {
					mExtraMedia.pauseTanmu(mCurrent);
				}
			} else if (mPlayer.isInPlaybackState()) {
				mPlayer.restart();
			}
		} else {
			if (mPlayer.isPlaying()) {
				if (mPlayer.canPause()) {
					mPlayer.pause();
					mExtraMedia.pauseTanmu(mCurrent);
				}
			} else if (mPlayer.isInPlaybackState()) {
				if (isComplete) {
					mPlayer.restart();
					mExtraMedia.ResumeTanmu(mCurrent, 1);
					isComplete = false;
					// After a restart from completion the progress loop is started again, since
					// show() skipped it while isComplete was set.
					mHandler.sendEmptyMessage(SHOW_PROGRESS);
				} else {
					mPlayer.start();
					mExtraMedia.ResumeTanmu(mCurrent, 2);
				}
			}
		}
		updatePausePlay();
	}

	/**
	 * The pause button toggles playback, restarts the fade, closes the completion panel, and
	 * brings back the right-side button when tanmu is on and playback is not complete.
	 */
	private OnClickListener mPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_SHOW_TIME);
			completeWindow.dismiss();
			if (mPlayer != null && CheckState && !isComplete) {
				mSusspen_bt_Window.showAtLocation(mAnchor, Gravity.RIGHT, 0, 0);
			}
		}
	};

	/**
	 * Handles the style panel's size buttons and color swatches. A size tap stores that button's
	 * text size and a level (big 3, small 1, centre 2) and highlights the button. A color tap
	 * resets all swatch backgrounds, marks the chosen one and stores its color. font_color is
	 * recomputed on every click, so a color 0xFFFF0000 becomes "#ffff0000".
	 */
	@Override
	public void onClick(View v) {
		Log.d("tag", "v.getId()"+v.getId());
		
		int viewId = v.getId();
		if (viewId == R.id.tv_tanmu_content_size_big) {
			tanmu_content_size = (int) bt_tanmu_content_sizeBig.getTextSize();
			font_size = 3;
			bt_tanmu_content_sizeBig
					.setTextColor(mContext.getResources().getColor(
							R.color.tanmu_content_color_size));
			bt_tanmu_content_sizeSmall.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			bt_tanmu_content_sizeCentre.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			
		}
		if (viewId == R.id.tv_tanmu_content_size_small) {
			tanmu_content_size = (int) bt_tanmu_content_sizeSmall.getTextSize();
			font_size = 1;
			bt_tanmu_content_sizeBig.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			bt_tanmu_content_sizeCentre.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			bt_tanmu_content_sizeSmall
					.setTextColor(mContext.getResources().getColor(
							R.color.tanmu_content_color_size));
		}
		if (viewId == R.id.tv_tanmu_content_size_centre) {
			tanmu_content_size = (int) bt_tanmu_content_sizeCentre
					.getTextSize();
			font_size = 2;
			bt_tanmu_content_sizeSmall.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			bt_tanmu_content_sizeBig.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			bt_tanmu_content_sizeCentre
					.setTextColor(mContext.getResources().getColor(
							R.color.tanmu_content_color_size));
			
		}

		if (viewId == R.id.imageV_content_color_white) {
			imageV_content_color_reset();
			imageV_content_color_white
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_white_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.white);
		}
		if (viewId == R.id.imageV_content_color_yellow) {
			imageV_content_color_reset();
			imageV_content_color_yellow
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_yellow_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_yellow);
		}
		if (viewId == R.id.imageV_content_color_orange) {
			imageV_content_color_reset();
			imageV_content_color_orange
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_orange_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_orange);
		}
		if (viewId == R.id.imageV_content_color_red) {
			imageV_content_color_reset();
			imageV_content_color_red
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_red_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_red);
		}
		if (viewId == R.id.imageV_content_color_pink) {
			imageV_content_color_reset();
			imageV_content_color_pink
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_pink_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_pink);
		}
		if (viewId == R.id.imageV_content_color_purple) {
			imageV_content_color_reset();
			imageV_content_color_purple
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_purple_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_purple);
		}
		if (viewId == R.id.imageV_content_color_blue) {
			imageV_content_color_reset();
			imageV_content_color_blue
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_skyblue_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_blue);
		}

		if (viewId == R.id.imageV_content_color_green) {
			imageV_content_color_reset();
			imageV_content_color_green
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_content_color_lightseagreen_0));
			tanmu_content_color = mContext.getResources().getColor(
					R.color.tanmu_content_color_green);
		}
		font_color = "#" + Integer.toHexString(tanmu_content_color);
		Log.d("qwe", "#" + Integer.toHexString(tanmu_content_color) + "");
		Log.d("qwe",
				Color.parseColor("#" + Integer.toHexString(tanmu_content_color))
						+ "");
	}

	/**
	 * Returns every swatch to its unselected background, so only the one set afterwards appears
	 * selected.
	 */
	public void imageV_content_color_reset() {
		imageV_content_color_white.setBackgroundDrawable(mContext
				.getResources()
				.getDrawable(R.drawable.bg_content_color_white));
		imageV_content_color_yellow.setBackgroundDrawable(mContext
				.getResources().getDrawable(R.drawable.bg_content_color_yellow));
		imageV_content_color_orange.setBackgroundDrawable(mContext
				.getResources().getDrawable(R.drawable.bg_content_color_orange));
		imageV_content_color_red
				.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.bg_content_color_red));
		imageV_content_color_pink.setBackgroundDrawable(mContext
				.getResources().getDrawable(R.drawable.bg_content_color_pink));
		imageV_content_color_purple.setBackgroundDrawable(mContext
				.getResources()
				.getDrawable(R.drawable.bg_content_color_purple));
		imageV_content_color_blue.setBackgroundDrawable(mContext
				.getResources().getDrawable(R.drawable.bg_content_color_skyblue));
		imageV_content_color_green.setBackgroundDrawable(mContext
				.getResources().getDrawable(
						R.drawable.bg_content_color_lightseagreen));
	}
}
