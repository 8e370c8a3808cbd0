/*
 * Binds video folders to grid cells, each showing a title and up to three cover images. getView
 * parses the video's pic string as a JSON array and fills three URL slots in order; the first goes
 * to the large image, the other two to the small ones. Each slot has its own option set with its
 * own placeholder drawable. Slots without a URL stay null, so the loader shows that slot's
 * empty-URI placeholder.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 视频适配器
 * 
 * 
 */
public class VideoListGridViewAdapter extends BaseAdapter {
	/**
	 * Reassigned on every getView call, so it only refers to the cell currently being bound.
	 */
	ViewHolder holder = null;
	private LayoutInflater inflater;
	private ArrayList<Video> videos;
	private Context mContext;

	/**
	 * A null list becomes an empty one, so getCount and getItem work on it safely.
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

	DisplayImageOptions options_big;
	DisplayImageOptions options_smallOne;
	DisplayImageOptions options_smallTwo;

	public VideoListGridViewAdapter(Context context, ArrayList<Video> videos) {
		setVideos(videos);
		inflater = LayoutInflater.from(context);
		mContext = context;

		// The three option sets differ only in their placeholder drawable, so each slot gets its
		// own shaped placeholder; all cache in memory and on disk.
		options_big = new DisplayImageOptions.Builder()
				// 设置图片下载期间显示的图片
				.showImageOnLoading(R.drawable.folder_empty_big)
				// 设置下载的图片缓存在内存中
				.cacheInMemory(true)
				// 设置图片Uri为空的时候显示的图片
				.showImageForEmptyUri(R.drawable.folder_empty_big)
				.cacheOnDisk(true).build();// 设置下载的图片缓存在SD卡中

		options_smallOne = new DisplayImageOptions.Builder()
				// 设置图片下载期间显示的图片
				.showImageOnLoading(R.drawable.folder_empty_smallone)
				// 设置下载的图片缓存在内存中
				.cacheInMemory(true)
				// 设置图片Uri为空的时候显示的图片
				.showImageForEmptyUri(R.drawable.folder_empty_smallone)
				.cacheOnDisk(true).build();// 设置下载的图片缓存在SD卡中

		options_smallTwo = new DisplayImageOptions.Builder()
				// 设置图片下载期间显示的图片
				.showImageOnLoading(R.drawable.folder_empty_smalltwo)
				// 设置下载的图片缓存在内存中
				.cacheInMemory(true)
				// 设置图片Uri为空的时候显示的图片
				.showImageForEmptyUri(R.drawable.folder_empty_smalltwo)
				.cacheOnDisk(true).build();// 设置下载的图片缓存在SD卡中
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
		// Ids are plain positions and change whenever the list changes.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.videolist_gridview_item,
					null);
			holder = new ViewHolder();
			holder.img1 = (ImageView) convertView
					.findViewById(R.id.videolist_gridview_item_image1);// 第一个图片
			holder.img2 = (ImageView) convertView
					.findViewById(R.id.videolist_gridview_item_image2);// 第二个图片
			holder.img3 = (ImageView) convertView
					.findViewById(R.id.videolist_gridview_item_image3);// 第三个图片
			holder.title = (TextView) convertView
					.findViewById(R.id.videolist_gridview_item_title);// 标题
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty list returns the cell unbound.
		if (videos.size() != 0) {
			Video video = videos.get(position);
			holder.title.setText(video.getTitle()); // 设置标题

			// pic 是图片地址的 JSON 数组
			String [] pics = new String[3];
			// A malformed pic string throws JSONException and is only logged; slots filled before
			// the failure keep their URLs, and the rest stay null.
			try {
				if (video.getPic()!=null){
					JSONArray picArray = new JSONArray(video.getPic());
					if (picArray!=null) {
						// Bounded by both lengths: five URLs fill only the three slots, while one
						// URL leaves pics[1] and pics[2] null.
						for (int i=0;i<picArray.length() && i<pics.length;i++){
							pics[i] = picArray.getString(i);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A null slot makes the loader show the showImageForEmptyUri placeholder for that
			// image view.
			ImageLoader.getInstance().displayImage(pics[0], holder.img1, options_big);
			ImageLoader.getInstance().displayImage(pics[1], holder.img2, options_smallOne);
			ImageLoader.getInstance().displayImage(pics[2], holder.img3, options_smallTwo);

		}

		return convertView;
	}

	static class ViewHolder {
		private ImageView img1;
		private ImageView img2;
		private ImageView img3;
		private TextView title;
	}
}
