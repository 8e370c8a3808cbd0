/*
 * Shows guide pages in a ViewPager, with a row of indicator images that follow the selected page.
 * The "type" extra chooses the mode: welcome mode shows three pages and hides the fourth
 * indicator, while about mode sets backgrounds on four pages. A click on the last page is handled
 * by onClick. On a first run it records appStatus 1 and sends the user to MainActivity if a User
 * row with status 1 exists, and to Login otherwise. On later runs it simply closes the screen.
 */
package com.nordarex.yzvideo.yzvideo.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.nordarex.yzvideo.yzvideo.MainActivity;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.constant.Constant;

import dao.nordarex.wsview.DaoMaster;
import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;
import dao.nordarex.wsview.UserDao.Properties;

import java.util.ArrayList;

public class WelCome extends Activity implements OnClickListener{
	
	private ViewPager mViewPager;
	private ArrayList<View> views;
	private ImageView mPage0;// 动画页面
	private ImageView mPage1;// 动画页面
	private ImageView mPage2;// 动画页面
	private ImageView mPage3;// 动画页面
	/**
	 * Last selected page; the indicator translation starts from it.
	 */
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Display mode read from the launching Intent; both onCreate and onClick branch on it.
	 */
	private int type_in;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra, as when Launch starts this screen, means welcome mode.
		type_in = getIntent().getIntExtra("type", Constant.TYPE_WELCOME);
		setContentView(R.layout.welcome);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);
		
		if(type_in == Constant.TYPE_WELCOME){
			mPage3.setVisibility(View.GONE);
		}
		


		LayoutInflater mLi = LayoutInflater.from(this);
		View view0 = mLi.inflate(R.layout.welcome_view0, null);
		View view1 = mLi.inflate(R.layout.welcome_view1, null);
		View view2 = mLi.inflate(R.layout.welcome_view2, null);
		View view3 = mLi.inflate(R.layout.welcome_view3, null);

		
		views = new ArrayList<View>();
		// Welcome mode uses only pages 0–2, so page 2 is the last one and receives the click
		// handler.
		if(type_in == Constant.TYPE_WELCOME){
			view2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			views.add(view0);
			views.add(view1);
			views.add(view2);
			view2.setOnClickListener(this);
		}else{
			// About mode sets the page backgrounds in code and adds page 3 as the last, clickable
			// page.
			view0.findViewById(R.id.welcome_view0).setBackgroundResource(R.drawable.welcome_view0);
			view1.findViewById(R.id.welcome_view1).setBackgroundResource(R.drawable.welcome_view1);
			view2.findViewById(R.id.welcome_view2).setBackgroundResource(R.drawable.welcome_view2);
			views.add(view0);
			views.add(view1);
			views.add(view2);
			views.add(view3);
			view3.setOnClickListener(this);
		}
		// The adapter reads the views list, so its page count is 3 or 4 depending on the branch
		// above; the list must therefore be filled before this call.
		mViewPager.setAdapter(mPagerAdapter);
		// The pager keeps one page on each side of the current one attached, so at most three
		// pages are attached at once.
		mViewPager.setOffscreenPageLimit(1);
	}
	
	/**
	 * Each page is a prebuilt view that is used as its own key. instantiateItem attaches
	 * views.get(position) and returns it, isViewFromObject compares by identity, and destroyItem
	 * detaches the same view.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter(){  
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            return arg0 == arg1; 
        }
        @Override  
        public int getCount() {  
            return views.size();  
        } 
        @Override  
        public void destroyItem(View container, int position, Object object) {  
        	((ViewPager)container).removeView(views.get(position)); 
        } 
        @Override  
        public Object instantiateItem(View container, int position) {  
        	((ViewPager)container).addView(views.get(position));  
            return views.get(position);  
        }  
      
    };  
    
	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Each case highlights the selected indicator and resets only its neighbours. Cases 2
			// and 3 touch mPage3 even when it is hidden in welcome mode.
			switch (position) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				break;
			case 1:
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				break;
			case 2:
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				break;
			case 3:
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_default));
				break;
			}
			
			// Horizontal offset is 20 per page index. For example, moving from page 1 to page 2
			// gives a translation from 20 to 40, and currIndex then becomes 2.
			Animation animation = new TranslateAnimation(currIndex * 20, position * 20, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}
	
	@Override
	public void onClick(View v) {
		if(type_in == Constant.TYPE_ABOUT){
			finish();
		}
		SharedPreferences mSP = getSharedPreferences("apptag", Context.MODE_PRIVATE);
		int appStatus = mSP.getInt("appStatus", 0);
		// First-run branch. commit() writes appStatus synchronously, so Launch reads 1 the next
		// time the app starts.
		if(appStatus == 0){
			mSP.edit().putInt("appStatus", 1).commit();
			DaoMaster daoMaster = OPlayerApplication.getDaoMaster(this);
			DaoSession daoSession = daoMaster.newSession();
			UserDao userDao = daoSession.getUserDao();
			// Looks for the user that Login's goIn marked with status 1; if there is one, the
			// login screen is skipped.
			User u = userDao.queryBuilder().where(Properties.Status.eq(1)).unique();
			if(u != null){
				Intent intent= new Intent(this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				finish();
			}else{
				Intent intent= new Intent(this, Login.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				finish();
			}
		}else{
			// On later runs the guide was opened from inside the app, so clicking only closes it.
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back on ACTION_DOWN closes the screen with the same slide transition as the last-page
		// click.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()==KeyEvent.ACTION_DOWN)) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
