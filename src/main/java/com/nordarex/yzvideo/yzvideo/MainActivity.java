/*
 * Runs the app's main screen: a three-page ViewPager of video, album and live fragments, a left
 * sliding menu showing the current user's name, and the exit and logout dialogs. onCreate builds
 * the pager and tab views first, then the menu, then the handler. On each page change the title
 * and tab highlights are restyled from the previous and new page indexes kept in originalIndex.
 * Logout does its database and image cache work on a background thread, then posts a message to
 * the handler, which opens the login screen on the main thread and finishes this activity.
 */
package com.nordarex.yzvideo.yzvideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordarex.yzvideo.yzvideo.act.AboutActivity;
import com.nordarex.yzvideo.yzvideo.act.BaseUpdateAct;
import com.nordarex.yzvideo.yzvideo.act.FavoriteActivity;
import com.nordarex.yzvideo.yzvideo.act.HistoryActivity;
import com.nordarex.yzvideo.yzvideo.act.SearchActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.fragment.AlbumsFragment;
import com.nordarex.yzvideo.yzvideo.fragment.LivesFragment;
import com.nordarex.yzvideo.yzvideo.fragment.VideosFragment;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the menu and search buttons and for any other view whose id
 * onClick matches.
 */
public class MainActivity extends BaseUpdateAct implements View.OnClickListener {
	private static final String TAG = "MainActivity";

	/**
	 * Pages in pager order: index 0 videos, 1 albums, 2 lives. onPageSelected and onClick use
	 * these same indexes.
	 */
	private List<Fragment> fragments = null;
	private ViewPager vpViewPager = null;
	/**
	 * Index of the page that was selected before the current change. It starts at 0 to match the
	 * pager's first page, and onPageSelected reads it and then overwrites it.
	 */
	private int originalIndex = 0;
	private SlidingMenu slidingMenu = null;

	private TextView videoTabText;
	private TextView playlistTabText;
	private TextView liveTabText;
	private TextView text_title;

	private ImageView videoTabIcon;
	private ImageView playlistTabIcon;
	private ImageView liveTabIcon;
	/**
	 * SRC_IN keeps each icon's own shape and transparency but replaces its colours with the filter
	 * colour, so one image can be shown either highlighted or gray.
	 */
	private PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because both init methods look up views in it.
		setContentView(R.layout.activity_main);

		initViewAndListener();

		// Runs after the pager setup. The menu's views, such as the user name label, can only be
		// found through findViewById once attachToActivity has put the menu into the window.
		initMenu();

		initHandler();

	}

	/**
	 * Message code that handleMessage matches to leave for the login screen; it ignores any other
	 * code.
	 */
	private static final int CANCEL = 2184;
	private Handler mHandler;

	private void initHandler() {
		// Created in onCreate on the main thread, so this Handler binds to the main looper and
		// handleMessage runs there even when the logout thread sends the message.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CANCEL:
					Intent intent = new Intent(MainActivity.this, Login.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					// Finishing after starting Login takes this screen off the back stack, so
					// pressing back on the login screen does not return here.
					finish();
					break;

				default:
					break;
				}
			}

		};
	}

	private void initMenu() {
		slidingMenu = new SlidingMenu(this);
		// Left-side menu that, under TOUCHMODE_MARGIN, opens by dragging only from the screen's
		// edge margin. The offset resource sets how much of the content stays visible while the
		// menu is open.
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setMenu(R.layout.layout_menu);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		// Prefers the user the DAO reports as active. If there is none, it falls back to the user
		// whose id matches the one held by the application object.
		User u = OPlayerApplication.getDaoSession(MainActivity.this)
				.getUserDao().getActiveUser();
		if (null == u) {
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getApplicationContext());
			UserDao userDao = daoSession.getUserDao();
			u = userDao.queryBuilder()
					.where(UserDao.Properties.Id.eq(OPlayerApplication
							.getUserID())).unique();
		}

		TextView admin = (TextView) findViewById(R.id.admin);
		// A username of exactly "123" is shown as the test_username string resource instead of the
		// raw name.
		if (u.getUsername().equals("123")) {
			admin.setText(R.string.test_username);
		} else {
			admin.setText(u.getUsername());
		}

		int id_line[] = new int[] { R.id.view_line_1, R.id.view_line_2,
				R.id.view_line_3, R.id.view_line_4, };
		for (int i = 0; i < id_line.length; i++) {
			// An alpha of 100 out of 255 draws each separator's background at about 39 percent
			// opacity.
			findViewById(id_line[i]).getBackground().setAlpha(100);
		}
	}

	private void initViewAndListener() {
		// 初始化事件
		findViewById(R.id.button_menu).setOnClickListener(this);
		findViewById(R.id.button_search).setOnClickListener(this);

		// 添加三个页面
		fragments = new ArrayList<Fragment>();
		fragments.add(VideosFragment.newInstance(-1));
		fragments.add(AlbumsFragment.newInstance(null, null));
		fragments.add(LivesFragment.newInstance(null, null));
		vpViewPager = (ViewPager) findViewById(R.id.vpViewPager1);
		vpViewPager.setOffscreenPageLimit(0);
		vpViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),
				fragments));
		// The listener only receives the new index, so it relies on originalIndex to know which
		// page the change came from.
		vpViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// 页卡标题集合

		text_title = (TextView) findViewById(R.id.text_title);
		videoTabIcon = (ImageView) findViewById(R.id.image1);
		playlistTabIcon = (ImageView) findViewById(R.id.image2);
		liveTabIcon = (ImageView) findViewById(R.id.image3);

		videoTabText = (TextView) findViewById(R.id.tvTag1);
		playlistTabText = (TextView) findViewById(R.id.tvTag2);
		liveTabText = (TextView) findViewById(R.id.tvTag3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("UI", "" + keyCode);
		// Back is handled on the press, not the release. A key-up or any other key falls through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				RelativeLayout ll = (RelativeLayout) LayoutInflater
						.from(this).inflate(R.layout.alert_dialog_001, null);
				final Dialog dialog = new AlertDialog.Builder(this,
						R.style.myDialogTheme).create();
				// The dialog is not cancelable, so back or a touch outside cannot close it; only
				// its two buttons can.
				dialog.setCancelable(false);
				dialog.show();
				// The custom layout is set after show(), because showing an AlertDialog installs
				// its own content view, which would replace a layout set earlier.
				dialog.getWindow().setContentView(ll);

				// Dims this activity's window while the dialog is up. The dismiss listener
				// restores full opacity whichever button closes it.
				backgroundAlpha(0.3f);

				TextView title_tv = (TextView) ll.findViewById(R.id.dialog_msg);
				title_tv.setText("您确定要退出万视无忧吗？");

				Button btn_ok = (Button) ll.findViewById(R.id.dialog_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
						// Finishing and then killing this process ends the whole app, not just
						// this screen.
						MainActivity.this.finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

				Button btn_cancel = (Button) ll.findViewById(R.id.dialog_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						backgroundAlpha(1f);

					}
				});
				// Returning true consumes the back press, so the default handling does not finish
				// the activity.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restyles the title and the tabs when the page changes; the scroll callbacks are left empty.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Branches on the previous page, then on the new one. For example, going from 0 to 2
			// sets the live title, turns the live tab's text and icon light sky blue, and turns
			// the other two dark gray. A new index equal to the previous one matches no branch and
			// changes nothing.
			switch (originalIndex) {
			case 0:
				if (arg0 == 1) {
					text_title.setText("播放列表");
					playlistTabText
							.setTextColor(getResources().getColor(
									R.color.lightskyblue));
					videoTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					liveTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				if (arg0 == 2) {
					text_title.setText("直播");
					liveTabText.setTextColor(getResources().getColor(
							R.color.lightskyblue));
					playlistTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					videoTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				break;
			case 1:
				if (arg0 == 0) {
					text_title.setText("视频库");
					videoTabText.setTextColor(getResources().getColor(
							R.color.lightskyblue));
					playlistTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					liveTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				if (arg0 == 2) {
					text_title.setText("直播");
					liveTabText.setTextColor(getResources().getColor(
							R.color.lightskyblue));
					videoTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					playlistTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				break;
			case 2:
				if (arg0 == 1) {
					text_title.setText("播放列表");
					playlistTabText
							.setTextColor(getResources().getColor(
									R.color.lightskyblue));
					videoTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					liveTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				if (arg0 == 0) {
					text_title.setText("视频库");
					videoTabText.setTextColor(getResources().getColor(
							R.color.lightskyblue));
					playlistTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));
					liveTabText.setTextColor(getResources().getColor(
							R.color.dark_gray));

					videoTabIcon.setColorFilter(getResources().getColor(
							R.color.lightskyblue), mode);
					playlistTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
					liveTabIcon.setColorFilter(getResources().getColor(
							R.color.dark_gray), mode);
				}
				break;
			default:
				break;
			}
			// Stored after restyling, so the next change starts from this page.
			originalIndex = arg0;
		}
	}

	/**
	 * Keeps fragments alive across page changes by hiding and showing them through the
	 * FragmentManager, instead of letting the base class detach them.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> views;
		private FragmentManager fm;

		public MyPagerAdapter(FragmentManager fm, List<Fragment> views) {
			super(fm);
			this.fm = fm;
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Fragment getItem(int position) {
			return views.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// super is not called, so the base class never detaches the fragment. Hiding it keeps
			// its view and state for when the page comes back.
			Fragment fragment = views.get(position);
			fm.beginTransaction().hide(fragment).commit();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super finds or adds the fragment for this position. The separate show transaction
			// then undoes any earlier hide from destroyItem.
			Fragment fragment = (Fragment) super
					.instantiateItem(container, position);
			fm.beginTransaction().show(fragment).commit();
			return fragment;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_menu:
			slidingMenu.showMenu();
			break;
		case R.id.button_search:
			Intent newIntent = new Intent(this, SearchActivity.class);
			startActivity(newIntent);
			break;
		// These three ids switch the pager straight to pages 0, 1 and 2, which in turn fires
		// onPageSelected to restyle the tabs.
		case R.id.shipinku:
			vpViewPager.setCurrentItem(0);
			break;
		case R.id.bofangliebiao:
			vpViewPager.setCurrentItem(1);
			break;
		case R.id.zhibo:
			vpViewPager.setCurrentItem(2);
			break;
		case R.id.menu_history:
			Intent intent2 = new Intent(this, HistoryActivity.class);
			startActivity(intent2);
			break;
		case R.id.menu_favorite:
			Intent intent1 = new Intent(this, FavoriteActivity.class);
			startActivity(intent1);
			break;
		case R.id.chanpinjieshao:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.zhuxiaodenglu:
			// Logout asks for confirmation before anything is changed.
			showLogOutDialog();
			break;
		default:
			break;
		}
	}

	private void showLogOutDialog() {
		RelativeLayout ll = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.alert_dialog_001, null);
		final Dialog dialog = new AlertDialog.Builder(this,
				R.style.myDialogTheme).create();
		dialog.setCancelable(false);
		dialog.show();
		dialog.getWindow().setContentView(ll);

		backgroundAlpha(0.3f);

		TextView title_tv = (TextView) ll.findViewById(R.id.dialog_msg);
		title_tv.setText("确定退出登录？");

		Button btn_ok = (Button) ll.findViewById(R.id.dialog_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The database and cache work runs off the main thread. The dialog is dismissed
				// right away without waiting for that work.
				new Thread() {
					public void run() {
						DaoSession daoSession = OPlayerApplication
								.getDaoSession(MainActivity.this);
						UserDao userDao = daoSession.getUserDao();
						User user = userDao.getActiveUser();
						// With no active user there is nobody to mark inactive.
						if (user != null) {
							user.setStatus(0);
							userDao.update(user);
						}

						// 停止ImageLoader
						ImageLoader.getInstance().stop();
						// Stopping the loader first and then clearing both its memory and disk
						// caches means the next login starts without this session's cached images.
						ImageLoader.getInstance().clearMemoryCache();
						ImageLoader.getInstance().clearDiskCache();

						// Opening the login screen is UI work that belongs on the main thread, so
						// this thread only posts CANCEL to mHandler.
						mHandler.sendEmptyMessage(CANCEL);
					}
				}.start();
				dialog.dismiss();
			}
		});

		Button btn_cancel = (Button) ll.findViewById(R.id.dialog_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				backgroundAlpha(1f);

			}
		});

	}

	/**
	 * Sets the alpha of this activity's window, from 0 (transparent) to 1 (opaque). The dialogs
	 * pass 0.3 while they are shown and 1 when they are dismissed.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

}
