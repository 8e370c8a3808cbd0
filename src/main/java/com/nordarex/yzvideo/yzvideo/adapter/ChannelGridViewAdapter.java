/*
 * Feeds a grid of Video cells, each with a picture, a title and a caption that depends on the
 * video type: a duration for plain and playback videos, and a video count for albums. While the
 * owner reports scrolling through setScrollState, cells show the list_default placeholder instead
 * of asking the ImageLoader for the picture. Real pictures therefore appear only once the owner
 * clears the flag and the grid binds its cells again. The list is swapped through setVideos or
 * changeData, with null replaced by an empty list.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.util.TimeTools;

import java.util.ArrayList;

/**
 * gridview 适配器
 * 
 */
public class ChannelGridViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	DisplayImageOptions options;
	private boolean scrollState;
	// 记录所有的视频列表
	private ArrayList<Video> videos;

	/**
	 * Keeps the given list by reference, and turns null into an empty list so that getCount stays
	 * valid.
	 */
	public void setVideos(ArrayList<Video> videos) {
		if (videos != null) {
			this.videos = videos;
		} else {
			this.videos = new ArrayList<Video>();
		}
	}

	// 返回所有数据
	public ArrayList<Video> getVideos() {
		return videos;
	}

	// 通知变化
	public void changeUI() {
		this.notifyDataSetChanged();
	}

	// 修改所有信息
	public void changeData(ArrayList<Video> videos) {
		setVideos(videos);
		notifyDataSetChanged();
	}

	public ChannelGridViewAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		// Shared by all cells, the options show list_default while loading and for a missing URI,
		// and cache pictures in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.list_default).cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.showImageForEmptyUri(R.drawable.list_default).cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.build();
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
		return position;
	}

	public static class ViewHolder {
		public ImageView imgVd;
		public TextView title;
		public TextView xiabiao;
		public RelativeLayout contains;
	}

	ViewHolder holder = null;

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 判断是否进行更换
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.channel_gridview_item, null);
			RelativeLayout contains = (RelativeLayout) convertView
					.findViewById(R.id.channel_gridview_item_fl_channel_item);
			holder = new ViewHolder();
			holder.imgVd = (ImageView) convertView
					.findViewById(R.id.channel_gridview_item_ItemImage);
			holder.title = (TextView) convertView
					.findViewById(R.id.channel_gridview_item_title);
			holder.xiabiao = (TextView) convertView
					.findViewById(R.id.channel_gridview_item_xiaobiao);
			holder.contains = contains;
			convertView.setTag(holder);
		} else {
			// Recycled cells reuse the holder stored in the tag when they were inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		// 判断列表是否有信息
		if (videos.size() != 0) {
			// 取信息
			Video video = videos.get(position);
			holder.title.setText(video.getTitle());
			holder.title.setBackgroundResource(R.color.beijing);

			// 类型 1、4 显示时长，2 显示包含的视频个数
			if (video.getType() == TypeInfo.TYPE_VIDEO || video.getType() == TypeInfo.TYPE_PLAYBACK) {
				holder.contains.setBackgroundResource(0);
				// The raw duration goes to secToTime unchanged, unlike the list adapters here,
				// which multiply it by 1000 for generateTime.
				holder.xiabiao
						.setText(TimeTools.secToTime(video.getDuration()));
			} else if (video.getType() == TypeInfo.TYPE_ALBUM) {
				// Albums get a background drawable behind the cell, and the video branch clears it
				// with resource 0 so that recycled cells drop it.
				holder.contains
						.setBackgroundResource(R.drawable.list_default_background);
				holder.xiabiao.setText("共 " + video.getCount() + " 个");
			}

			String path = video.getPic();
			// The flag is read only at bind time, so changing it does not touch cells already on
			// screen.
			if (!scrollState) {
				ImageLoader.getInstance().displayImage(path, holder.imgVd,
						options);
			} else {
				holder.imgVd.setImageResource(R.drawable.list_default);

			}

		}
		return convertView;
	}

	/**
	 * 是否处于滚动状态，滚动时只显示默认图片
	 * 
	 * @param isScrolling 是否正在滚动
	 */
	public void setScrollState(boolean isScrolling) {
		// Does not notify the grid, so the new state applies only to cells bound afterwards.
		scrollState = isScrolling;
	}

}
