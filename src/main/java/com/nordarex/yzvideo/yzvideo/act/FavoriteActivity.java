/*
 * Shows the user's favorite videos and lets them play or unfavorite them. GetVideosThread reads
 * the favorites through VideoInfoDao off the main thread and posts the list to handler, which
 * builds the adapter in InitContent. The title-bar image and text buttons switch edit mode by
 * animating the list's left margin and showing or hiding the bottom bar. In edit mode, row taps,
 * select-all and delete keep checkNum, each Video's checked flag and the labels in step. Otherwise
 * a tap opens PlayActivity, and its result writes play progress back to the database and reloads
 * the list.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.adapter.FavoriteAdapter;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.VideoInfo;
import dao.nordarex.wsview.VideoInfoDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoriteActivity extends Activity implements OnItemClickListener{
	/**
	 * Matched in onActivityResult so only results from the PlayActivity launched here are handled.
	 */
	private static final int REQUEST_CODE = 136;
	View mBtn_titleBar_return;
	TextView mTv_titleBar_operate_text;
	View mTv_titleBar_operate_img;
	ListView mLv_content;
	FavoriteAdapter mAdapter;
	ArrayList<Video> mVideos;
	ValueAnimator expandAnimator;
	boolean isExpand = false;//记录是否处于伸展（编辑）状态，true是伸展，false是收缩
	boolean isAllChecked = false;
	private View mLayout_bottom;
	private TextView mTv_bottom_delete;
	private TextView mTv_bottom_all;
	/**
	 * Number of videos currently checked; delete is refused while it is below 1, and it is
	 * compared with the adapter count to decide the select-all label.
	 */
	private int checkNum = 0;
	/**
	 * One Toast is kept and its text replaced, so repeated warnings reuse the same toast.
	 */
	private Toast toast;
	private CheckBox tChechBox;
	private View mLayout_noContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_favorite);
		// The initial empty text is replaced before every show.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		InitView();
		InitListener() ;
		InitData();
	}
	
	/**
	 * Also called after returning from playback, which builds a fresh list and adapter from the
	 * database.
	 */
	private void InitData() {
		new GetVideosThread(FavoriteActivity.this,handler).start();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views; it receives the list sent by GetVideosThread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {	
			InitContent((ArrayList<Video>) msg.getData().getSerializable("videos"));
		};
	};
	
	private void InitView() {
		mBtn_titleBar_return = findViewById(R.id.activity_favorite_titleBar_return);
		mTv_titleBar_operate_text = (TextView) findViewById(R.id.activity_favorite_titleBar_operate_text);
		mTv_titleBar_operate_img = findViewById(R.id.activity_favorite_titleBar_operate_img);
		mLv_content = (ListView) findViewById(R.id.activity_favorite_content);
		mLayout_bottom = findViewById(R.id.activity_favorite_bottom);
		mTv_bottom_all = (TextView) findViewById(R.id.activity_favorite_bottom_all);
		mTv_bottom_delete = (TextView) findViewById(R.id.activity_favorite_bottom_delete);
		mLayout_noContent = findViewById(R.id.activity_favorite_nocontent);
		TextView mTv_titleBar_title = (TextView) findViewById(R.id.activity_videos_step_into_titleBar_title);
		mTv_titleBar_title.setText("收藏视频");
	}
	
	private void InitListener() {
		mBtn_titleBar_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Starts with the expanding direction; each button click resets the start and end values
		// before running it.
		expandAnimator = ValueAnimator.ofInt(dip2px(-20), dip2px(10)).setDuration(200);
		expandAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)animation.getAnimatedValue();//获得当前动画的取值，用作列表的左边距
				MarginLayoutParams marginLayoutParams = (MarginLayoutParams) mLv_content.getLayoutParams();
				marginLayoutParams.leftMargin = value;
				mLv_content.setLayoutParams(marginLayoutParams);
			}
		});
		
		mTv_titleBar_operate_text.setOnClickListener(new OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				// Leaving edit mode: margin goes from 10dp back to -20dp and the bottom bar is
				// hidden.
				expandAnimator.setIntValues(dip2px(10),dip2px(-20));
				mLayout_bottom.setVisibility(View.INVISIBLE);
				mTv_titleBar_operate_text.setVisibility(View.GONE);
				mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
				isExpand = !isExpand;
				expandAnimator.start();
			}
		});
		
		mTv_titleBar_operate_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entering edit mode: margin goes from -20dp to 10dp and the delete/select-all bar
				// appears.
				expandAnimator.setIntValues(dip2px(-20),dip2px(10));
				mLayout_bottom.setVisibility(View.VISIBLE);
				mTv_titleBar_operate_text.setVisibility(View.VISIBLE);
				mTv_titleBar_operate_img.setVisibility(View.GONE);
				isExpand = !isExpand;
				expandAnimator.start();
			}
		});
		
		mTv_bottom_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isAllChecked = !isAllChecked;
				CheckBox tChechBox;
				int count = mLv_content.getChildCount();
				if (mAdapter != null) {
					// Sets the checked flag on every model item, but only updates checkbox views
					// for child indices below the current child count.
					for (int i = 0;i < mAdapter.getCount();i++) {
						mVideos.get(i).setChecked(isAllChecked);
						if (i<count) {
							tChechBox = (CheckBox) mLv_content.getChildAt(i).findViewById(R.id.favorite_activity_item_check);
							tChechBox.setChecked(isAllChecked);
						}
					}
				}
				if (isAllChecked) {
					checkNum = mAdapter.getCount();
					mTv_bottom_all.setText("取消全选");
					mTv_bottom_delete.setText("删除(" + checkNum+ ")");
					mTv_bottom_delete.setTextColor(getResources().getColor(R.color.red_1));
				}	else{
					checkNum = 0;
					mTv_bottom_all.setText("全选");
					mTv_bottom_delete.setText("删除");
					mTv_bottom_delete.setTextColor(getResources().getColor(R.color.gray_1));
				}
			}
		});
		
		mTv_bottom_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNum < 1) {
					toast.setText("请先选择要删除的视频");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}	else {
					Video tVideo;
					ArrayList<Video> deleteVideos = new ArrayList<Video>();
					// Removing shifts later items down one index, so i is stepped back to check
					// the item that moved in. Example: with A and B checked, removing A at 0 makes
					// i -1, the loop raises it to 0 and B is checked next.
					for (int i = 0; i < mVideos.size(); i++) {
						tVideo = mVideos.get(i);
						if (tVideo.isChecked()) {
							deleteVideos.add(tVideo);
							mVideos.remove(tVideo);
							checkNum--;
							i--;
						}
					}
					if (deleteVideos.size() >= 1) {
						DaoSession daoSession = OPlayerApplication.getDaoSession(FavoriteActivity.this);
						VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
						// Only the removed videos are passed, after they are already out of
						// mVideos so the adapter refresh below drops them.
						videoInfoDao.cancelFavorite(deleteVideos);
						mAdapter.notifyDataSetChanged();
						mTv_bottom_delete.setText("删除");
						mTv_bottom_delete.setTextColor(getResources().getColor(R.color.gray_1));
						mTv_bottom_delete.setBackgroundResource(R.color.white);
						mTv_bottom_all.setText("全选");
						mTv_titleBar_operate_text.setVisibility(View.GONE);
						mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
						// When nothing remains, the edit button is hidden and the empty view is
						// shown.
						if (mVideos.size() < 1) {
							mTv_titleBar_operate_img.setVisibility(View.GONE);
							mLayout_noContent.setVisibility(View.VISIBLE);
						}
						// Leaves edit mode the same way as the text button, collapsing the margin
						// and hiding the bottom bar.
						expandAnimator.setIntValues(dip2px(10),dip2px(-20));
						mLayout_bottom.setVisibility(View.INVISIBLE);
						isExpand = isExpand?false:true;
						expandAnimator.start();
					}
				}
			}
		});
	}
	
	/**
	 * A null or empty list hides the list and the edit button and shows the empty view instead.
	 */
	private void InitContent(ArrayList<Video> videos) {
		if (videos != null && videos.size()>0) {
			mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
			mVideos = videos;
			mAdapter = new FavoriteAdapter(this, mVideos);
			mLv_content.setAdapter(mAdapter);
			mLv_content.setEnabled(true);
			mLv_content.setOnItemClickListener(this);
		}	else {
			mLv_content.setVisibility(View.INVISIBLE);
			mLayout_noContent.setVisibility(View.VISIBLE);
			mTv_titleBar_operate_img.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Static and holding only weak references, so the running thread does not keep the activity
	 * alive; if either reference is cleared, no message is sent.
	 */
	private static class GetVideosThread extends Thread { 
		WeakReference<Context> context;
		WeakReference<Handler> handler;
		public GetVideosThread(Context context,Handler handler) {
			this.context = new WeakReference<Context>(context);
			this.handler = new WeakReference<Handler> (handler);
		}

		public void run() {
			if (context.get() != null) {
				DaoSession daoSession = OPlayerApplication.getDaoSession(context.get());
				VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
				// The list travels as a Serializable in a Bundle under the key "videos", which
				// handleMessage reads back.
				ArrayList<Video> videos = videoInfoDao.getFavoriteVideo();
				Handler tHandler = handler.get();
				if (tHandler != null) {
					Message message = tHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putSerializable("videos", videos);
					message.setData(bundle);
					handler.get().sendMessage(message);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Video tVideo = null;
		// In edit mode a tap toggles selection. The new state is read from the row's checkbox, and
		// checkNum moves by one in the matching direction.
		if (isExpand) {
			tChechBox = (CheckBox) view.findViewById(R.id.favorite_activity_item_check);
			boolean isChecked = tChechBox.isChecked();
			checkNum = isChecked?checkNum-1:checkNum + 1;
			tChechBox.setChecked(!isChecked);	
			mVideos.get(position).setChecked(!isChecked);
			if (checkNum>0) {
				mTv_bottom_delete.setText("删除(" + checkNum + ")");
				mTv_bottom_delete.setTextColor(getResources().getColor(R.color.red_1));
			}	else {
				mTv_bottom_delete.setText("删除");
				mTv_bottom_delete.setTextColor(getResources().getColor(R.color.gray_1));
			}
			// Every item checked flips the button to "cancel select all" so its next press clears
			// all.
			if (checkNum == mAdapter.getCount()) {
				isAllChecked = true;
				mTv_bottom_all.setText("取消全选");
			}	else {
				isAllChecked = false;
				mTv_bottom_all.setText("全选");
			}
		}	else {
			tVideo = mVideos.get(position);
			// Flag set on the Video passed to PlayActivity.
			tVideo.setShowChangeBreakpointTips(1);
			Intent intent=new Intent(FavoriteActivity.this,PlayActivity.class);
			intent.putExtra("video",tVideo);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			// The returned Video's id and type locate the stored record, and only its three
			// playback fields are copied before the update.
			Video tVideo = (Video) data.getSerializableExtra("video");
			DaoSession daoSession = OPlayerApplication.getDaoSession(FavoriteActivity.this);
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			VideoInfo tVideoInfo = videoInfoDao.getVideoInfo(tVideo.getId(), tVideo.getType());
			tVideoInfo.setPlayedTime(tVideo.getPlayedTime());
			tVideoInfo.setLastPlayTime(tVideo.getLastPlayTime());
			tVideoInfo.setPlayedVideoID(tVideo.getPlayedVideoID());
			videoInfoDao.update(tVideoInfo);
			InitData();
		}
	}
	
	//根据手机的分辨率dp的单位，转成成px的绝对长度
	public int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale);
	}
}
