/*
 * Feeds a list of Video rows, each with a picture, a title and a formatted duration, and marks one
 * row as selected with distinct background colours. Callers hand in or replace the list through
 * the constructor, setVideos or changeData. They move the highlight with setSelectPosition and
 * then call changeUI, because setting the position alone does not redraw. getView recycles row
 * views through a ViewHolder kept in the view's tag, and pictures load through the shared
 * ImageLoader with options built once in the constructor.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordarex.wfsimope.util.StringUtils;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.ArrayList;

/**
 * 视频列表适配器，高亮显示选中项
 * 
 */
public class AlbumAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private DisplayImageOptions options;

	// 当前选中项的位置
	private int selectPosition = 0;

	/**
	 * Only stores the index, and rows repaint only after changeUI or another notifyDataSetChanged.
	 * The value starts at 0, so the first row is highlighted until it is changed.
	 */
	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
	}

	// 记录所有的视频列表
	private ArrayList<Video> videos;

	/**
	 * A null list becomes an empty one, so getCount and getView never read null. A non-null list
	 * is kept by reference, so the caller's later edits show up after a notify.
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

	public AlbumAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		// Built once and shared by every row, with list_default covering both the loading state
		// and a missing URI.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.list_default)
				.showImageForEmptyUri(R.drawable.list_default)
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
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
		public TextView videoName;
		public TextView videoDescrible;
		public ImageView itemSelect;
		public View convertView;
	}

	ViewHolder holder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 判断是否进行更换
		if (convertView == null) {
			// The row is inflated without a parent, so the holder lookups below run only for
			// freshly inflated rows.
			convertView = inflater.inflate(R.layout.searcher_activity_item, null);
			holder = new ViewHolder();
			holder.convertView = convertView;
			holder.imgVd = (ImageView) convertView
					.findViewById(R.id.searcher_activity_item_img);
			holder.videoName = (TextView) convertView
					.findViewById(R.id.searcher_activity_item_videoTitle);
			holder.videoDescrible = (TextView) convertView
					.findViewById(R.id.searcher_activity_item_videoDescrible);
			holder.itemSelect = (ImageView) convertView
					.findViewById(R.id.searcher_activity_item_select);
			convertView.setTag(holder);
		} else {
			// Reused rows carry the holder set in the tag above, which skips the findViewById
			// lookups.
			holder = (ViewHolder) convertView.getTag();
		}
		// 判断列表是否有信息
		if (videos.size() != 0) {
			// 取信息
			Video video = videos.get(position);
			holder.videoName.setText(video.getTitle());
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("时长：").append(
					StringUtils.generateTime(video.getDuration() * 1000));
			holder.videoDescrible.setText(stringBuilder);
			String path = video.getPic();
			
			// Both branches set both backgrounds, so a recycled view that was once the selected
			// row loses its highlight.
			if (selectPosition == position) {
				holder.convertView
						.setBackgroundResource(R.color.my_gainsboro);
				holder.itemSelect
						.setBackgroundResource(R.color.lightskyblue);
			} else {
				holder.convertView
						.setBackgroundResource(R.color.beijing);
				holder.itemSelect
				.setBackgroundResource(R.color.beijing);
			}

			ImageLoader.getInstance().displayImage(path, holder.imgVd, options);

		}
		return convertView;
	}

}
