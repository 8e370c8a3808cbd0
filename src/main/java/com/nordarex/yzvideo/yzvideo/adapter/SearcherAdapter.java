/*
 * Binds search-result videos to rows showing a title, a one-line description and a cover image.
 * The description depends on the video type: a formatted duration for ordinary and playback
 * videos, a video count for albums, and a coloured status word for live items. The play button and
 * the image background are set in every type branch, so a recycled row does not keep an album's
 * look. Unlike the live list, images always load immediately. setVideos keeps the given list and
 * does not refresh the view.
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
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.ArrayList;

/**
 * 搜索结果适配器
 * 
 * 
 */
public class SearcherAdapter extends BaseAdapter

{
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	ViewHolder holder = null;
	private LayoutInflater inflater;
	private ArrayList<Video> videos;
	private Context mContext;
	private DisplayImageOptions options;

	/**
	 * A null list becomes an empty one, so getCount returns 0 instead of failing.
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

	public SearcherAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		mContext = context;
		// One option set for all rows: list_default shows while loading or when the URI is empty,
		// and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.list_default)
				.showImageForEmptyUri(R.drawable.list_default)
				.cacheInMemory(true).cacheOnDisk(true).build();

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
		// Positions serve as ids, so they are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.searcher_activity_item,
					null);
			holder = new ViewHolder();

			holder.imgVd = (ImageView) convertView
					.findViewById(R.id.searcher_activity_item_img);
			holder.videoName = (TextView) convertView
					.findViewById(R.id.searcher_activity_item_videoTitle);
			holder.imgVd_button = (ImageView) convertView
					.findViewById(R.id.searcher_activity_item_button);
			holder.videoDescrible = (TextView) convertView
					.findViewById(R.id.searcher_activity_item_videoDescrible);
			holder.itemImgBg = convertView
					.findViewById(R.id.searcher_activity_item_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty list leaves the inflated row unbound.
		if (videos.size() != 0) {
			Video video = videos.get(position);

			holder.videoName.setText(video.getTitle());
			// A new builder per bind, so text from another row never carries over.
			StringBuilder stringBuilder = new StringBuilder();
			// The description starts grey, so a recycled row drops a live status colour.
			holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.dark_gray));

			if (video.getType() == TypeInfo.TYPE_VIDEO || video.getType() == TypeInfo.TYPE_PLAYBACK) {
				// Clears the album background that a recycled row may still carry.
				holder.itemImgBg.setBackgroundResource(0);
				stringBuilder.append("时长：").append(
						StringUtils.generateTime(video.getDuration() * 1000));
				holder.videoDescrible.setText(stringBuilder);
				// Made visible again because album rows hide the play button.
				holder.imgVd_button.setVisibility(View.VISIBLE);
			} else if (video.getType() == TypeInfo.TYPE_ALBUM) {
				stringBuilder.append("共").append(video.getCount()).append("个视频");
				holder.itemImgBg
						.setBackgroundResource(R.drawable.list_default_background);
				holder.imgVd_button.setVisibility(android.view.View.GONE);
				holder.videoDescrible.setText(stringBuilder);
			} else if (video.getType() == TypeInfo.TYPE_LIVE) {
				holder.imgVd_button.setVisibility(View.VISIBLE);
				holder.itemImgBg.setBackgroundResource(0);
				// A status outside 0 to 3, or a type outside 1 to 4, leaves the previous row's
				// description.
				if (video.getStatus() == Constant.STATUS_LIVE_BEFORE) {
					holder.videoDescrible.setText("未开始");
					holder.videoDescrible.setTextColor(mContext.getResources()
							.getColor(R.color.my_orange));
				} else if (video.getStatus() == Constant.STATUS_LIVE_LIVING) {
					holder.videoDescrible.setText("直播中");
					holder.videoDescrible.setTextColor(mContext.getResources()
							.getColor(R.color.lightgreen));
				} else if (video.getStatus() == Constant.STATUS_LIVE_FINISH) {
					holder.videoDescrible.setText("已结束");
					holder.videoDescrible.setTextColor(mContext.getResources()
							.getColor(R.color.my_blue));
				} else if (video.getStatus() == Constant.STATUS_LIVE_NOSIGNAL) {
					holder.videoDescrible.setText("无信号");
					holder.videoDescrible.setTextColor(mContext.getResources()
							.getColor(R.color.light_red));

				}
			}

			String path = video.getPic();

			// Loads run on every bind, including during scrolls, with pending work managed by the
			// shared ImageLoader instance.
			ImageLoader.getInstance().displayImage(path, holder.imgVd, options);

		}

		return convertView;
	}

	static class ViewHolder {
		private ImageView imgVd;
		private TextView videoName;// 视频标题
		private TextView videoDescrible;// 视频描述
		private ImageView imgVd_button;// 播放按钮
		private View itemImgBg;// 图片背景
	}

}
