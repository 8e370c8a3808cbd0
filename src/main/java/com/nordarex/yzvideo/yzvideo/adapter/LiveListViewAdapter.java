/*
 * Binds a list of Video objects to the rows of a live-broadcast list: each row shows a title, a
 * coloured status badge, a countdown before start, and a cover image loaded through Universal
 * Image Loader. The list is replaced through setVideos or changeData; only changeData and changeUI
 * call notifyDataSetChanged, so a bare setVideos needs a later changeUI before the rows change.
 * The scrollState flag is shared with getView: while it is true, rows get only the default
 * picture. Once the flag is cleared, a changeUI rebinds the visible rows and starts the real image
 * loads.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.util.ScreenUtils;
import com.nordarex.yzvideo.yzvideo.util.TimeTools;

import java.util.ArrayList;

/**
 * 直播视频适配器
 * 
 */
public class LiveListViewAdapter extends BaseAdapter {
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	ViewHolder holder = null;
	private LayoutInflater inflater;
	private ArrayList<Video> videos;
	private Context mContext;

	private boolean scrollState;

	/**
	 * Keeps the caller's list object itself, not a copy; null becomes an empty list so getCount
	 * and getView never touch a null list.
	 */
	public void setVideos(ArrayList<Video> videos) {
		if (videos != null) {
			this.videos = videos;
		} else {
			this.videos = new ArrayList<Video>();
		}

	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

	public void changeUI(){
		
		notifyDataSetChanged();
		
	}
	
	public void changeData(ArrayList<Video> videos){
		
		setVideos(videos);
		notifyDataSetChanged();
		
	}
	
	DisplayImageOptions options;

	public LiveListViewAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		mContext = context;

		// Built once per adapter and shared by every row: the live_default drawable shows while
		// loading and for an empty URI, and results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		// 设置图片下载期间显示的图片
				.showImageOnLoading(R.drawable.live_default)
				// 设置下载的图片缓存在内存中，设置图片Uri为空的时候显示的图片
				.cacheInMemory(true).showImageForEmptyUri(R.drawable.live_default)
				// 设置下载的图片缓存在SD卡中
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list contents change.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// The holder is created only on first inflation and stored as the view's tag, so
			// recycled rows skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.live_listview_item, null);
			RelativeLayout contains = (RelativeLayout) convertView
					.findViewById(R.id.live_listview_item_ItemContainer);
			holder = new ViewHolder();

			holder.imgVd = (ImageView) convertView
					.findViewById(R.id.live_listview_item_ItemImage);// 中间图片
			holder.mohu_image = (ImageView) convertView
					.findViewById(R.id.mohu_image);
			holder.title = (TextView) convertView
					.findViewById(R.id.live_listview_item_ItemTitle);// 标题
			holder.status = (TextView) convertView
					.findViewById(R.id.live_listview_item_ItemStatus);// 状态
			holder.signal = (TextView) convertView
					.findViewById(R.id.live_listview_item_ItemSignal);// 无信号
			holder.timeStart = (TextView) convertView
					.findViewById(R.id.live_listview_item_ItemTimeStart);// 距离时间
			holder.view = convertView
					.findViewById(R.id.channel_listview_item_press_view);
			holder.contains = contains;

			// Casts the constructor's context to Activity, so the adapter must be built with an
			// Activity. The tablet layout change runs once per inflated view and then stays with
			// it through reuse.
			if (ScreenUtils.isTablet((Activity) mContext)) {

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				contains.setLayoutParams(params);
				holder.view.setVisibility(android.view.View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// With an empty list the row is returned without being bound.
		if (videos.size() != 0) {
			Video video = videos.get(position);

			holder.title.setText(video.getTitle());
			holder.title.setBackgroundColor(Color.argb(100, 0, 0, 0));
			holder.timeStart.setBackgroundColor(Color.argb(100, 0, 0, 0));
			int status = video.getStatus();

			// Each of the four status branches sets the status text, the countdown, mohu_image and
			// signal, so a recycled row keeps none of these from its last position; a status
			// matching no branch leaves them as they were.
			if (status == Constant.STATUS_LIVE_BEFORE) {
				holder.status.setText("未开始");
				holder.mohu_image.setVisibility(android.view.View.INVISIBLE);
				holder.signal.setVisibility(android.view.View.GONE);
				holder.status.setBackgroundResource(R.color.my_orange);

				// The countdown appears only when the start time is non-blank and
				// TimeTools.TimeChange does not return "0"; otherwise the text is cleared.
				if (video.getLiveStartTime() != null
						&& !video.getLiveStartTime().trim().equals("")
						&& !TimeTools.TimeChange(video.getLiveStartTime())
								.equals("0")) {

					holder.timeStart.setText("距离开始  "
							+ TimeTools.TimeChange(video.getLiveStartTime()));
				} else {
					holder.timeStart.setText(null);

				}

			} else if (status == Constant.STATUS_LIVE_LIVING) {
				holder.status.setText("直播中");
				holder.timeStart.setText(null);
				holder.mohu_image.setVisibility(android.view.View.INVISIBLE);
				holder.signal.setVisibility(android.view.View.GONE);
				holder.status.setBackgroundResource(R.color.lightgreen);
			} else if (status == Constant.STATUS_LIVE_FINISH) {
				holder.status.setText("已结束");
				holder.timeStart.setText(null);
				holder.status.setBackgroundResource(R.color.my_blue);
				holder.mohu_image.setVisibility(android.view.View.VISIBLE);
				holder.signal.setVisibility(android.view.View.GONE);
				// Alpha 150 out of 255 makes the background of mohu_image partly transparent on
				// finished broadcasts.
				holder.mohu_image.getBackground().setAlpha(150);
			} else if (status == Constant.STATUS_LIVE_NOSIGNAL) {
                holder.status.setText(null);
				holder.timeStart.setText(null);
				// Resource id 0 removes the status background, leaving only the signal view
				// visible.
				holder.status.setBackgroundResource(0);
				holder.signal.setVisibility(android.view.View.VISIBLE);
				holder.mohu_image.setVisibility(android.view.View.INVISIBLE);
			}

			String path = video.getPic();
			
			Log.d("LiveListViewAdapter", "" + path);

			// 滚动时只显示默认图片
			if (scrollState) {
				 // Cancelling the pending load keeps an image requested for this ImageView's
				 // earlier position from replacing the placeholder when it arrives.
				 ImageLoader.getInstance().cancelDisplayTask(holder.imgVd);
				 holder.imgVd.setImageResource(R.drawable.live_default);
			} else {
				ImageLoader.getInstance().displayImage(path, holder.imgVd, options);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		private ImageView imgVd;
		private ImageView mohu_image;
		private TextView title;
		private TextView status;
		private TextView signal;
		private TextView timeStart;
		private View view;
		private RelativeLayout contains;
	}

	public void setScrollState(boolean scrollState) {
		this.scrollState = scrollState;
	}
}
