/*
 * Feeds a favourites list of Video rows, each with a picture, a title, a type-dependent
 * description and a checkbox that mirrors the video's checked flag. getView recycles rows through
 * a ViewHolder in the view tag. It picks duration, video count or live status text by the video's
 * type, and shows or hides a background overlay and a play button to match. The adapter has no
 * changeData of its own, so after setVideos the owner calls notifyDataSetChanged to redraw.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

public class FavoriteAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private DisplayImageOptions options;

	private ArrayList<Video> videos;

	/**
	 * Null becomes an empty list, so getCount and getView never read null. Any other list is kept
	 * by reference.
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

	public FavoriteAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		// One options object serves every row: list_default shows while loading and for a missing
		// URI, and pictures are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.list_default)
				
				.showImageForEmptyUri(R.drawable.list_default).cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		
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

	/**
	 * Views are looked up once per inflated row and then reused through the tag.
	 */
	static class ViewHolder {
		private ImageView imgVd;
		private ImageView imgVd_button;
		private TextView videoName;
		private View itemImgBg;
		private CheckBox check;
		private TextView videoDescrible;
	}

	ViewHolder holder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 判断是否进行更换
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_favorite_item, null);
			holder = new ViewHolder();
			holder.imgVd = (ImageView) convertView.findViewById(R.id.favorite_activity_item_img);
			holder.videoName = (TextView) convertView.findViewById(R.id.favorite_activity_item_videoTitle);
			holder.imgVd_button = (ImageView) convertView.findViewById(R.id.favorite_activity_item_button);
			holder.videoDescrible = (TextView) convertView.findViewById(R.id.favorite_activity_item_videoDescrible);
			holder.check = (CheckBox) convertView.findViewById(R.id.favorite_activity_item_check);
			holder.itemImgBg = convertView.findViewById(R.id.favorite_activity_item_bg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 判断列表是否有信息
		if (videos.size() != 0) {
			// 取信息
			Video video = videos.get(position);
			holder.videoName.setText(video.getTitle());
			StringBuilder stringBuilder = new StringBuilder();
			// Types 1 and 4 show the duration and the play button. Type 2 shows a video count and
			// hides the button. Type 3 shows the status. Other types change none of these. The
			// description starts grey, so a recycled row drops a live status colour.
			holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.gray_1));
			if (video.getType() == TypeInfo.TYPE_VIDEO || video.getType() == TypeInfo.TYPE_PLAYBACK) {
				holder.itemImgBg.setBackgroundResource(0);
				holder.imgVd_button.setVisibility(View.VISIBLE);
				

				// The duration is multiplied by 1000 before formatting, so a value of 65 reaches
				// generateTime as 65000.
				stringBuilder.append("时长：").append(StringUtils.generateTime(video.getDuration() * 1000));
				holder.videoDescrible.setText(stringBuilder);
			} else if (video.getType() == TypeInfo.TYPE_ALBUM) {
				// For example, a count of 7 yields 共7个视频.
				stringBuilder.append("共").append(video.getCount()).append("个视频");
				holder.itemImgBg.setBackgroundResource(R.drawable.list_default_background);
				holder.imgVd_button.setVisibility(View.GONE);

				holder.videoDescrible.setText(stringBuilder);
			} else if (video.getType() == TypeInfo.TYPE_LIVE) {
				// Live rows show the play button and no overlay, like plain videos, but show
				// status text in place of a duration.
				holder.itemImgBg.setBackgroundResource(0);
				holder.imgVd_button.setVisibility(View.VISIBLE);
				// Status 0 to 3 each get their own text and colour; any other value leaves the
				// text unchanged.
				if (video.getStatus() == Constant.STATUS_LIVE_BEFORE) {
					holder.videoDescrible.setText("未开始");
					holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.my_orange));
				} else if (video.getStatus() == Constant.STATUS_LIVE_LIVING) {
					holder.videoDescrible.setText("直播中");
					holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.lightgreen));
				} else if (video.getStatus() == Constant.STATUS_LIVE_FINISH) {
					holder.videoDescrible.setText("已结束");
					holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.my_blue));
				} else if (video.getStatus() == Constant.STATUS_LIVE_NOSIGNAL) {
					holder.videoDescrible.setText("无信号");
					holder.videoDescrible.setTextColor(mContext.getResources().getColor(R.color.light_red));
				}

			}

			// Set on every bind, so a recycled row reflects the current video's flag rather than
			// the previous one's.
			holder.check.setChecked(video.isChecked());

			String path = video.getPic();
			// Loaded on every bind with no scroll check, unlike the placeholder mode of the
			// channel grid adapter.
			ImageLoader.getInstance().displayImage(path, holder.imgVd, options);

		}
		return convertView;
	}

}
