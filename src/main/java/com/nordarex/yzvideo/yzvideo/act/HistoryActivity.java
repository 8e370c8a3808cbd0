/*
 * Shows the user's playback history in three groups: today, this week and earlier. The groups are
 * read from the video database on a background thread and handed to the main thread through a
 * Handler, which calls InitContent. The title-bar image and text buttons switch an edit mode on
 * and off. The switch animates the left margin of all three lists and shows or hides a bottom bar
 * with select-all and delete. checkNum is the count of checked items, and the select-all handler,
 * the delete handler and onItemClick all update it. Outside edit mode a tap opens PlayActivity for
 * a result, and the returned progress is saved before the screen restarts itself.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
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

public class HistoryActivity extends Activity implements
		AdapterView.OnItemClickListener {

	View mBtn_titleBar_return;
	TextView mTv_titleBar_operate_text;
	View mTv_titleBar_operate_img;

	private View mLayout_today, mLayout_week, mLayout_weekBefore, mLayout_bottom, mLayout_noContent;
	private ListView mLv_today, mLv_week, mLv_weekBefore;
	private TextView mTv_bottom_all, mTv_bottom_delete;

	private ValueAnimator expandAnimator;

	/**
	 * True while the bottom bar is shown, so taps toggle check boxes instead of opening the
	 * player. Every place that changes it flips it rather than setting it, so it stays correct
	 * only if entering and leaving edit mode alternate.
	 */
	boolean isExpand = false;
	boolean isAllChecked = false;
    /**
     * Number of checked videos across all three groups. Select-all sets it to the sum of the
     * adapter counts, each item tap adds or subtracts one, and each deleted video subtracts one.
     */
    private int checkNum = 0;

	FavoriteAdapter mTodayAdapter;
	FavoriteAdapter mWeekAdapter;
	FavoriteAdapter mWeekBeforeAdapter;

	ArrayList<Video> mTodayVideos;
	ArrayList<Video> mWeekVideos;
	ArrayList<Video> mWeekBeforeVideos;
    /**
     * Lets onActivityResult tell PlayActivity's result apart from other results.
     */
    private static final int REQUEST_CODE = 136;

    /**
     * A single Toast that is reused for every warning by changing its text.
     */
    private Toast toast;

	/**
	 * Created while the activity is being built on the main thread, so messages from
	 * GetVideosThread arrive there; InitContent changes views and must run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InitContent(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		InitView();
		InitListener();
		// The database queries run off the main thread, and the lists appear only once the handler
		// gets the result.
		new GetVideosThread(HistoryActivity.this, handler).start();
	}

	private void InitView() {
		mBtn_titleBar_return = this
				.findViewById(R.id.activity_history_titleBar_return);
		mTv_titleBar_operate_text = (TextView) this
				.findViewById(R.id.activity_history_titleBar_operate_text);
		mTv_titleBar_operate_img = this
				.findViewById(R.id.activity_history_titleBar_operate_img);

		mLayout_today = findViewById(R.id.activity_history_today);
		mLv_today = (ListView) findViewById(R.id.activity_history_today_content);
		mLayout_week = findViewById(R.id.activity_history_week);
		mLv_week = (ListView) findViewById(R.id.activity_history_week_content);
		mLayout_weekBefore = findViewById(R.id.activity_history_weekBefore);
		mLv_weekBefore = (ListView) findViewById(R.id.activity_history_weekBefore_content);

		mLayout_bottom = findViewById(R.id.activity_history_bottom);
		mTv_bottom_all = (TextView) findViewById(R.id.activity_history_bottom_all);
		mTv_bottom_delete = (TextView) findViewById(R.id.activity_history_bottom_delete);

		mLayout_noContent = findViewById(R.id.activity_history_nocontent);
	}

	private void InitListener() {
		mBtn_titleBar_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One animator is shared by both title-bar buttons and the delete handler. Each caller
		// sets the direction with setIntValues before start; these starting values are only the
		// default.
		expandAnimator = ValueAnimator.ofInt(
				dip2px(-20), dip2px(10)).setDuration(200);
		expandAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// The animated value is a pixel margin. It is applied to all three lists
						// so they move together, and setLayoutParams triggers the relayout.
						int value = (Integer) animation.getAnimatedValue();
						ViewGroup.MarginLayoutParams layoutParams_today = (ViewGroup.MarginLayoutParams) mLv_today
								.getLayoutParams();
						ViewGroup.MarginLayoutParams layoutParams_week = (ViewGroup.MarginLayoutParams) mLv_week
								.getLayoutParams();
						ViewGroup.MarginLayoutParams layoutParams_weekBefore = (ViewGroup.MarginLayoutParams) mLv_weekBefore
								.getLayoutParams();

						layoutParams_today.leftMargin = value;
						layoutParams_week.leftMargin = value;
						layoutParams_weekBefore.leftMargin = value;

						mLv_today.setLayoutParams(layoutParams_today);
						mLv_week.setLayoutParams(layoutParams_week);
						mLv_weekBefore.setLayoutParams(layoutParams_weekBefore);

						mLv_today
								.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
						mLv_week.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
						mLv_weekBefore
								.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
					}
				});

		mTv_titleBar_operate_text
				.setOnClickListener(new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onClick(View view) {
						// Leaves edit mode: margins animate from 10dp back to -20dp, the bottom
						// bar is hidden and the image button returns.
						expandAnimator.setIntValues(dip2px(10), dip2px(-20));
						mLayout_bottom.setVisibility(View.INVISIBLE);
						mTv_titleBar_operate_text.setVisibility(View.GONE);
						mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
						isExpand = !isExpand;
						expandAnimator.start();
					}
				});

		mTv_titleBar_operate_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Enters edit mode: margins animate from -20dp to 10dp and the bottom bar appears.
				expandAnimator.setIntValues(dip2px(-20), dip2px(10));
				mLayout_bottom.setVisibility(View.VISIBLE);
				mTv_titleBar_operate_img.setVisibility(View.GONE);
				mTv_titleBar_operate_text.setVisibility(View.VISIBLE);
				isExpand = !isExpand;
				expandAnimator.start();
			}
		});

		mTv_bottom_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles every video in all groups. checkNum is first set to the total count and
				// then zeroed if the toggle just cleared all checks.
				isAllChecked = !isAllChecked;
                checkNum = 0;
				if (mTodayAdapter != null) {
					checkNum += mTodayAdapter.getCount();
					for (int i = 0; i < mTodayAdapter.getCount(); i++) {
						// Updates both the model flag and the on-screen CheckBox. The child at
						// index i is taken to be row i, which depends on each list being sized by
						// setListViewHeightBasedOnChildren to show all of its rows.
						mTodayVideos.get(i).setChecked(isAllChecked);
                        ((CheckBox)mLv_today.getChildAt(i).findViewById(R.id.favorite_activity_item_check)).setChecked(isAllChecked);
					}
				}
				if (mWeekAdapter != null) {
					checkNum += mWeekAdapter.getCount();
					for (int i = 0; i < mWeekAdapter.getCount(); i++) {
						mWeekVideos.get(i).setChecked(isAllChecked);
                        ((CheckBox)mLv_week.getChildAt(i).findViewById(R.id.favorite_activity_item_check)).setChecked(isAllChecked);
					}
				}
				if (mWeekBeforeAdapter != null) {
					checkNum += mWeekBeforeAdapter.getCount();
					for (int i = 0; i < mWeekBeforeAdapter.getCount(); i++) {
						mWeekBeforeVideos.get(i).setChecked(isAllChecked);
                        ((CheckBox)mLv_weekBefore.getChildAt(i).findViewById(R.id.favorite_activity_item_check)).setChecked(isAllChecked);
					}
				}

				// Example: with 2 videos today and 3 this week, checking all gives checkNum 5 and
				// the label "删除(5)".
				if (isAllChecked) {
					mTv_bottom_all.setText("取消全选");
					mTv_bottom_delete.setText("删除(" + checkNum + ")");
					mTv_bottom_delete.setTextColor(getResources()
							.getColor(R.color.red_1));
				} else {
                    checkNum = 0;
					mTv_bottom_all.setText("全选");
					mTv_bottom_delete.setText("删除");
					mTv_bottom_delete.setTextColor(getResources().getColor(
							R.color.gray_1));
				}

			}
		});

		mTv_bottom_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below 1 means nothing is checked, so the user is only prompted to select
				// something.
				if (checkNum < 1) {
                    toast.setText("请先选择要删除的视频");
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
				} else {
					ArrayList<Video> deleteVideos = new ArrayList<Video>();
					Video tVideo;
					if(mTodayVideos != null && mTodayVideos.size() > 0){
						// After a remove, later elements shift left, so i-- makes the loop read
						// the same index again. Example: for [A✓, B✓, C], A is removed at index 0,
						// B is then read at index 0 and removed, and C is kept.
						for(int i = 0; i < mTodayVideos.size(); i++){
                            tVideo = mTodayVideos.get(i);
							if(tVideo.isChecked()){
                                tVideo.setLastPlayTime(0);//把最后观看时间恢复原始值
                                deleteVideos.add(tVideo);
								mTodayVideos.remove(tVideo);
                                checkNum--;
								i--;
							}
						}
					}
					if(mWeekVideos != null && mWeekVideos.size() > 0){
                        for(int i = 0; i < mWeekVideos.size(); i++){
                            tVideo = mWeekVideos.get(i);
                            if(tVideo.isChecked()){
                                tVideo.setLastPlayTime(0);//把最后观看时间恢复原始值
                                deleteVideos.add(tVideo);
                                mWeekVideos.remove(tVideo);
                                checkNum--;
                                i--;
                            }
                        }
                    }
					if(mWeekBeforeVideos != null && mWeekBeforeVideos.size() > 0){
                        for(int i = 0; i < mWeekBeforeVideos.size(); i++){
                            tVideo = mWeekBeforeVideos.get(i);
                            if(tVideo.isChecked()){
                                tVideo.setLastPlayTime(0);//把最后观看时间恢复原始值
                                deleteVideos.add(tVideo);
                                mWeekBeforeVideos.remove(tVideo);
                                checkNum--;
                                i--;
                            }
                        }
                    }
					// The database and the views are touched only if at least one video was
					// removed.
					if(deleteVideos.size() >= 1){
						DaoSession daoSession = OPlayerApplication.getDaoSession(HistoryActivity.this);
						VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
						// All removed videos from the three groups go to the DAO in one call.
						videoInfoDao.deleteHistory(deleteVideos);
                        // Each list is refreshed and then resized, because its height was fixed to
                        // the old row count. This can run on a list that is now empty, whose group
                        // is hidden just below.
                        if(mTodayAdapter != null) {
                            mTodayAdapter.notifyDataSetChanged();
                            setListViewHeightBasedOnChildren(mLv_today);//重新计算listview高度
                        }
                        if(mWeekAdapter != null) {
                            mWeekAdapter.notifyDataSetChanged();
                            setListViewHeightBasedOnChildren(mLv_week);
                        }
                        if(mWeekBeforeAdapter != null) {
                            mWeekBeforeAdapter.notifyDataSetChanged();
                            setListViewHeightBasedOnChildren(mLv_weekBefore);
                        }
                        if (mTodayVideos == null || mTodayVideos.size() < 1) {
                            mLayout_today.setVisibility(View.GONE);
                        }
                        if (mWeekVideos == null || mWeekVideos.size() < 1) {
                            mLayout_week.setVisibility(View.GONE);
                        }
                        if (mWeekBeforeVideos == null || mWeekBeforeVideos.size() < 1) {
                            mLayout_weekBefore.setVisibility(View.GONE);
                        }
                        mTv_bottom_delete.setText("删除");
                        mTv_bottom_delete.setTextColor(getResources().getColor(R.color.gray_1));
                        mTv_bottom_delete.setBackgroundResource(R.color.white);
                        mTv_bottom_all.setText("全选");
                        mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
                        mTv_titleBar_operate_text.setVisibility(View.GONE);
                        // When all three groups are empty, the edit button is hidden and the
                        // empty-state view is shown in place of the lists.
                        if ((mTodayVideos == null || mTodayVideos.size() < 1) && (mWeekVideos == null || mWeekVideos.size() < 1) && (mWeekBeforeVideos == null || mWeekBeforeVideos.size() < 1)) {
                            mTv_titleBar_operate_img.setVisibility(View.GONE);
                            mLayout_noContent.setVisibility(View.VISIBLE);
                        }
                        // Leaves edit mode the same way the text button does. By this point
                        // checkNum has been lowered once for each removed video.
                        expandAnimator.setIntValues(dip2px(10), dip2px(-20));
                        mLayout_bottom.setVisibility(View.INVISIBLE);
                        isExpand = !isExpand;
                        expandAnimator.start();
					}
				}
			}
		});
	}

	/**
	 * Each non-empty group gets its own adapter, a list sized to all its rows and this activity as
	 * click listener. isEmpty stays true only if all three lists are null or empty, and then the
	 * empty-state view is shown.
	 */
	private void InitContent(Message msg) {
		Bundle bundle = msg.getData();
		boolean isEmpty = true;
		// The keys must match those written in GetVideosThread.run; a missing key gives null,
		// which the checks below treat as an empty group.
		mTodayVideos = (ArrayList<Video>) bundle.get("todayVideos");
		mWeekVideos = (ArrayList<Video>) bundle.get("weekVideos");
		mWeekBeforeVideos = (ArrayList<Video>) bundle.get("weekBeforeVideos");
		if (mTodayVideos != null && mTodayVideos.size() > 0) {
			mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
			mLayout_today.setVisibility(View.VISIBLE);
			mTodayAdapter = new FavoriteAdapter(this, mTodayVideos);
			mLv_today.setAdapter(mTodayAdapter);
			setListViewHeightBasedOnChildren(mLv_today);
			mLv_today.setEnabled(true);
			mLv_today.setOnItemClickListener(this);
			isEmpty = false;
		}
		if (mWeekVideos != null && mWeekVideos.size() > 0) {
			mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
			mLayout_week.setVisibility(View.VISIBLE);
			mWeekAdapter = new FavoriteAdapter(this, mWeekVideos);
			mLv_week.setAdapter(mWeekAdapter);
			setListViewHeightBasedOnChildren(mLv_week);
			mLv_week.setEnabled(true);
			mLv_week.setOnItemClickListener(this);
			isEmpty = false;
		}
		if (mWeekBeforeVideos != null && mWeekBeforeVideos.size() > 0) {
			mTv_titleBar_operate_img.setVisibility(View.VISIBLE);
			mLayout_weekBefore.setVisibility(View.VISIBLE);
			mWeekBeforeAdapter = new FavoriteAdapter(this, mWeekBeforeVideos);
			mLv_weekBefore.setAdapter(mWeekBeforeAdapter);
			setListViewHeightBasedOnChildren(mLv_weekBefore);
			mLv_weekBefore.setEnabled(true);
			mLv_weekBefore.setOnItemClickListener(this);
			isEmpty = false;
		}
		if (isEmpty) {
			mLayout_noContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The video is read from the parent's adapter, so one listener serves all three lists.
		Adapter adapter = parent.getAdapter();
		Video selectedVideo = (Video) adapter.getItem(position);
		if (isExpand) {
			CheckBox tChechBox = (CheckBox)view.findViewById(R.id.favorite_activity_item_check);
            boolean checked = tChechBox.isChecked();
            // The box's state before the toggle decides the step. Example: with checkNum 2,
            // tapping a checked row makes it 1 and unchecks the box.
            checkNum += checked ? -1 : 1;
			tChechBox.setChecked(!checked);
			selectedVideo.setChecked(!checked);
			if (checkNum > 0) {
				mTv_bottom_delete.setText("删除(" + checkNum + ")");
				mTv_bottom_delete.setTextColor(getResources().getColor(
						R.color.red_1));
			} else {
				mTv_bottom_delete.setText("删除");
				mTv_bottom_delete.setTextColor(getResources().getColor(
						R.color.gray_1));
			}
			// Keeps isAllChecked in step with manual taps, so the next select-all press toggles in
			// the right direction.
			if(checkNum == getTotalVideo()){
                isAllChecked = true;
				mTv_bottom_all.setText("取消全选");
            }
			else{
                isAllChecked = false;
				mTv_bottom_all.setText("全选");
            }
		} else {
            selectedVideo.setPlayedTime(selectedVideo.getPlayedTime());
            selectedVideo.setDuration(selectedVideo.getDuration());
			// The video goes to the player as an extra, and its updated copy comes back in
			// onActivityResult under REQUEST_CODE.
			Intent intent = new Intent(HistoryActivity.this,
					PlayActivity.class);
			intent.putExtra("video", selectedVideo);
            startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/**
	 * 获取总视频数
	 * @return 总视频数
     */
	private int getTotalVideo() {
		// Null groups add nothing. Example: 2 today, null this week and 4 earlier give 6.
		int videoNum = 0;
		if(mTodayVideos != null){
			videoNum += mTodayVideos.size();
		}
		if(mWeekVideos != null){
			videoNum += mWeekVideos.size();
		}
		if(mWeekBeforeVideos != null){
			videoNum += mWeekBeforeVideos.size();
		}
		return videoNum;
	}

	//                  接收返回的video数据并更新数据库，跟新ui
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the player request is handled; other results are ignored.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			Video tVideo = (Video) data.getSerializableExtra("video");
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(HistoryActivity.this);
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			// The stored record is found by the video's id and type, and then its played time,
			// last play time and played video id are overwritten and saved.
			VideoInfo tVideoInfo = videoInfoDao.getVideoInfo(tVideo.getId(),
					tVideo.getType());

			tVideoInfo.setPlayedTime(tVideo.getPlayedTime());
			tVideoInfo.setLastPlayTime(tVideo.getLastPlayTime());
			tVideoInfo.setPlayedVideoID(tVideo.getPlayedVideoID());

			videoInfoDao.update(tVideoInfo);

			// Starting a new copy of this activity and finishing this one rebuilds all groups from
			// the updated database instead of patching the lists in place.
			Intent intent = new Intent(this, HistoryActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public int dip2px(float dipValue) {
		// Multiplies by the display density and truncates toward zero. Example: at density 1.5,
		// 10dp gives 15px and -20dp gives -30px.
		float scale = this.getResources().getDisplayMetrics().density;

		return (int) (dipValue * scale);
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// Each row is built and measured with unconstrained specs, so the total is the sum of the
		// rows' natural heights.
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider per gap between rows. Example: 3 rows of 100px with 2px dividers give
		// 300 + 2 × 2 = 304px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Holds only weak references, so a running query does not keep a finished activity or its
	 * handler in memory.
	 */
	private static class GetVideosThread extends Thread {

		WeakReference<Context> context;
		WeakReference<Handler> handler;

		public GetVideosThread(Context context, Handler handler) {
			this.context = new WeakReference<Context>(context);
			this.handler = new WeakReference<Handler>(handler);
		}

		@Override
		public void run() {
			// If the context has already been collected, the thread does nothing and no message is
			// sent.
			if (context.get() != null) {
				DaoSession daoSession = OPlayerApplication.getDaoSession(context
						.get());
				VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
				// The three history queries run here on the background thread, one after another.
				ArrayList<Video> todayVideos = videoInfoDao.getTodayVideos();
				ArrayList<Video> weekVideos = videoInfoDao.getWeekVideos();
				ArrayList<Video> weekBeforeVideos = videoInfoDao.getWeekBeforeVideos();
				Handler tHandler = handler.get();
				// The handler is checked again after the queries, since it may have been collected
				// while they ran.
				if (tHandler != null) {
					Message message = tHandler.obtainMessage();
					Bundle bundle = new Bundle();
					// These keys are the ones InitContent reads back.
					bundle.putSerializable("todayVideos", todayVideos);
					bundle.putSerializable("weekVideos", weekVideos);
					bundle.putSerializable("weekBeforeVideos", weekBeforeVideos);
					message.setData(bundle);
					handler.get().sendMessage(message);
				}
			}
		}
	}
}
