/*
 * Shows the contents of one directory level. It first fills the screen from the local database
 * cache for this path and user, then asks the server for the first page of folders and the first
 * page of videos, and once both replies are in it rewrites the cache and picks a layout. A
 * directory holding only folders or only videos is shown in a pull-to-refresh grid that pages on
 * pull-up; one holding both is shown as a two-group expandable list whose groups grow through
 * their "more" items. Error and empty states reach the UI through a main-thread Handler, and the
 * current sizes of the shared lists videoList (folders) and videos (videos) are the offsets for
 * the next page. onCreate must run before the views are built, because building them uses the
 * handler and the server id of the path.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nordarex.wfsimope.net.ConnectionDetector;
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.act.VideosStepIntoActivity;
import com.nordarex.yzvideo.yzvideo.adapter.ChannelGridViewAdapter;
import com.nordarex.yzvideo.yzvideo.adapter.ExAdapter;
import com.nordarex.yzvideo.yzvideo.adapter.VideoListGridViewAdapter;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;
import dao.nordarex.wsview.VideoCache;
import dao.nordarex.wsview.VideoCacheDao;
import dao.nordarex.wsview.VideoInfo;
import dao.nordarex.wsview.VideoInfoDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级视频列表界面的Fragment实现主界面的功能。 Use the
 * {@link VideosFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
@SuppressWarnings("deprecation")
public class VideosFragment extends Fragment implements AdapterView.OnItemClickListener,
		ExAdapter.OnMoreClickListener {
	/**
	 * Message codes for the Handler in initHandler; each maps to one dealWith method or, for
	 * SEARCH_MORE_COMPLETE, to resetting a group's "more" item.
	 */
	private static final int LOGIN_FAIL = 0x90;
	private static final int SEARCH_MORE_COMPLETE = 0x93;
	private static final int NO_INTERNET = 0x94;
	private static final int NO_CONTENT = 0x96;
	private static final int NO_MORE_DATA = 0x97;
	private static final int TIMEOUT = 0x98;
	/**
	 * Argument key that carries the local directory id from newInstance to onCreate.
	 */
	private static final String ARG_PARAM1 = "pathID";

	private static final String TAG = "VideosFragment";
	// 查询成功之后的下拉刷新显示
	private PullToRefreshGridView listView;
	// 显示主页（父目录）内容的GridView
	private GridView mLv_one;
	// 显示子目录的ExpandableListView
	private ExpandableListView lvVideos;
	// 下拉刷新
	private PullToRefreshExpandableListView expandableListView;

	/**
	 * Video entries of this directory (video and playback types when read from the cache), shown
	 * by ChannelGridViewAdapter or as the second tree group; its size is the offset for the next
	 * video page.
	 */
	private ArrayList<Video> videos = new ArrayList<Video>();
	/**
	 * Folder entries of this directory, shown by VideoListGridViewAdapter or as the first tree
	 * group; its size is the offset for the next folder page.
	 */
	private ArrayList<Video> videoList = new ArrayList<Video>();
	private ExAdapter exAdapter;
	private ChannelGridViewAdapter channelGridViewAdapter;
	private VideoListGridViewAdapter videoListGridViewAdapter;
	// 视频队列总长度
	private int mVideoListTotalSize = 0;
	/**
	 * Video total from the server, or the cached count until the server replies; it becomes the
	 * video group's totalNum.
	 */
	private int mVideoTotalSize = 0;
	// 当前Fragment所显示的目录ID
	private int mPathID = -1;
	// 当前Fragment所显示的目录对应的网络ID
	private int mPathVideoID = 0;
	// 主线程的handler，用来处理各种需要在ui线程处理的情况
	private Handler handler;
	private RelativeLayout yzvideo_dialog_rl;
	private RelativeLayout yzvideo_not_first;
	private View yzvideo_main_pull_refresh_view;
	private ImageView yzvideo_main_nowifi;
	private RelativeLayout yzvideo_nocontent;
	private TextView yzvideo_main_noContent_tv1;
	// 视频文件或者文件夹的listview或者listview对应的数据存储子类
	private ArrayList<ExAdapter.TreeNode> treeNodes = new ArrayList<ExAdapter.TreeNode>();
	private Toast mToast;
	private static final int REQUEST_CODE = 136;

	// The content of the whole fragment view
	private View mViewLayout;
	/**
	 * Listener for the latest "more" request from the expandable list; onMoreClick replaces it
	 * each time.
	 */
	private OnGetVideoCompleteListener mMoreGetVideoCompleteListener;
	/**
	 * Listener for the latest pull-up page request from the grid.
	 */
	private OnGetVideoCompleteListener mSingleOnGetVideoCompleteListener;
	/**
	 * Joins the folder and video replies of the latest full reload; freshUI makes a new one each
	 * time, so its partial results start empty.
	 */
	private GetAllListener getAllListener;

	/**
	 * 二级目录继承Fragment后，统一的设置这个二级目录所显示内容的目录id
	 * 
	 * @param pathID
	 *            二级目录所对应的本地目录id
	 * @return
	 */
	public static VideosFragment newInstance(int pathID) {
		// Arguments are kept across fragment re-creation, so onCreate reads the id back from them.
		VideosFragment fragment = new VideosFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, pathID);
		fragment.setArguments(args);
		return fragment;
	}

	public VideosFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mViewLayout = inflater
				.inflate(R.layout.fragment_videos, container, false);
		initViews();
		return mViewLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because initViews, which runs later from onCreateView, posts to it and
		// sends messages through it.
		initHandler();// 初始化主线程的handler

		// 设置当前Fragment的home的id，用来获取内容
		if (getArguments() != null) {
			mPathID = getArguments().getInt(ARG_PARAM1);
		}
		// -1 means no argument was given, and then mPathVideoID stays 0. Otherwise the local
		// VideoInfo row whose key is the path id supplies the server id that every WsViewHelper
		// request here uses.
		if (mPathID != -1) {
			Log.e(TAG, mPathID + "");
			mPathVideoID = OPlayerApplication.getDaoSession(getActivity())
					.getVideoInfoDao().load((long) mPathID).getVideoID();
		}
		// A single Toast is kept, and each handler changes its text before showing it.
		mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

	}

	/**
	 * 初始化主线程的handler，用来处理各种需要主线程的请求
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Created on the thread that runs onCreate, the main thread, so handleMessage runs there
		// and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NO_MORE_DATA:
					dealWithNoMoreData();
					break;
				case NO_CONTENT:
					dealWithNoContent();
					break;
				case SEARCH_MORE_COMPLETE:
					// msg.obj is the group's "more" view passed by onMoreClick; its label is reset
					// and its spinner hidden once the request ends, whatever the outcome.
					View view = (View) msg.obj;
					TextView moreText = (TextView) view
							.findViewById(R.id.fragment_videos_gridView_item_text_more);
					moreText.setText("显示更多");
					view.findViewById(
							R.id.fragment_videos_gridView_item_progress)
							.setVisibility(View.GONE);
					break;
				case NO_INTERNET:
					dealWithNoInternet();
					break;
				case LOGIN_FAIL:
					dealWithLoginFail();
					break;
				case TIMEOUT:
					dealWithTimeOut();
					break;
				}
			}
		};
	}

	/**
	 * 处理登录失效的消息，会跳转到重新登录界面，并且显示toast
	 */
	private void dealWithLoginFail() {
		// Messages can arrive after the fragment is detached, or after an earlier one closed the activity;
		// then there is nothing to update or finish.
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Both pull-to-refresh views are stopped because either one may have started the
			// request.
			expandableListView.onRefreshComplete();
			listView.onRefreshComplete();
			mToast.setText(R.string.login_fail);
			mToast.show();
			// The active user row is kept; only its status is set to 0 before the Login screen
			// opens.
			UserDao userDao = OPlayerApplication.getDaoSession(getActivity())
					.getUserDao();
			User user = userDao.getActiveUser();
			user.setStatus(0);
			userDao.update(user);
			Intent intent = new Intent(getActivity(), Login.class);
			startActivity(intent);
			// Finishing the host activity means going back from Login does not return to this
			// screen.
			getActivity().finish();
		}
	}

	/**
	 * 如果在翻页等操作时，没有查询到更多的内容，那么就提示“没有更多内容”
	 */
	private void dealWithNoMoreData() {
		if (getActivity() != null) {
			expandableListView.onRefreshComplete();
			listView.onRefreshComplete();
			mToast.setText(R.string.no_more_data);
			mToast.show();
		}
	}

	private void dealWithChangData(ArrayList<Video> moreVideos, int groupID) {
		// Appends to the group's child list and writes the rows to the database before the UI
		// refreshes. That list is the same object as videos or videoList, so their sizes grow too,
		// which moves the offset of the next "more" request.
		addVideoToTreeNode(moreVideos, groupID);
		yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
		yzvideo_nocontent.setVisibility(View.INVISIBLE);
		// ******已经加载完毕，刷新UI********////
		expandableListView.onRefreshComplete();
		exAdapter.notifyDataSetChanged();
	}

	private void dealWithMoreContent(final ArrayList<Video> moreVideos) {
		listView.onRefreshComplete();
		// A non-empty videos list means the grid is showing videos, so the page goes there;
		// otherwise the grid shows folders. This matches the type that onPullUpToRefresh chose for
		// the request.
		if (videos.size() > 0) {
			videos.addAll(moreVideos);
			channelGridViewAdapter.notifyDataSetChanged();
		} else {
			videoList.addAll(moreVideos);
			videoListGridViewAdapter.notifyDataSetChanged();
		}
		{
			// The page is stored in one transaction. Each item's VideoInfo is found by server id
			// and type, then updated or created, and a new VideoCache row links it to this path
			// and user; the next full load deletes and rewrites this path's cache rows.
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getActivity());
			final VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
			final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			daoSession.runInTx(new Runnable() {
				@Override
				public void run() {
					for (Video video : moreVideos) {

						VideoInfo videoInfo = videoInfoDao
								.queryBuilder()
								.where(VideoInfoDao.Properties.VideoID.eq(video.getId()),
										VideoInfoDao.Properties.Type.eq(video.getType()))
								.unique();
						if (null == videoInfo) {
							videoInfo = new VideoInfo(video.getVideo());
						} else {
							videoInfo.updateFromServer(video.getVideo());
						}
						videoInfo.setUserID(OPlayerApplication.getUserID());
						videoInfoDao.insertOrReplace(videoInfo);

						VideoCache videoCache = new VideoCache();
						videoCache.setPathID(mPathID);
						videoCache.setType(video.getType());
						videoCache.setUserID(OPlayerApplication.getUserID());
						videoCache.setVideoInfoID(videoInfo.getId());
						videoCacheDao.insert(videoCache);
					}
				}
			});
		}
	}

	/**
	 * 把列表中接收到的视频重新往数据关联中刷新一次，原先的就删除，这样即可保证第二级目录中只有有限制的数据在前台显示，内容也和服务器保持一致。
	 */
	private void dealWithInitData() {
		if (getActivity() != null) {
			listView.onRefreshComplete();
			expandableListView.onRefreshComplete();
			yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
			yzvideo_nocontent.setVisibility(View.INVISIBLE);
			// When the server returns nothing for both lists, the cached rows of this path and
			// user are cleared, so the next visit does not show items from the cache.
			if (videoList.size() <= 0 && videos.size() <= 0) {
				DaoSession daoSession = OPlayerApplication
						.getDaoSession(getActivity());
				final VideoCacheDao videoCacheDao = daoSession
						.getVideoCacheDao();
				daoSession.runInTx(new Runnable() {

					@Override
					public void run() {
						videoCacheDao
								.queryBuilder()
								.where(VideoCacheDao.Properties.Type.in(
										TypeInfo.TYPE_VIDEO, TypeInfo.TYPE_FOLDER, TypeInfo.TYPE_PLAYBACK),
										VideoCacheDao.Properties.PathID
												.eq(mPathID),
										VideoCacheDao.Properties.UserID
												.eq(OPlayerApplication
														.getUserID()))
								.buildDelete()
								.executeDeleteWithoutDetachingEntities();
					}
				});
			} else {
				// With content present the pull-refresh container is shown again, because
				// dealWithNoContent, dealWithTimeOut or dealWithNoInternet may have hidden it.
				yzvideo_main_pull_refresh_view.setVisibility(View.VISIBLE);

				DaoSession daoSession = OPlayerApplication
						.getDaoSession(getActivity());
				final VideoCacheDao videoCacheDao = daoSession
						.getVideoCacheDao();
				final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
				daoSession.runInTx(new Runnable() {
					@Override
					public void run() {
						// Delete-then-insert replaces this user's whole cached membership of the
						// path, so items the server no longer lists drop out. VideoInfo rows are
						// not deleted; they are updated in place.
						videoCacheDao
								.queryBuilder()
								.where(VideoCacheDao.Properties.Type.in(
										TypeInfo.TYPE_VIDEO, TypeInfo.TYPE_FOLDER, TypeInfo.TYPE_PLAYBACK),
										VideoCacheDao.Properties.PathID
												.eq(mPathID),
										VideoCacheDao.Properties.UserID
												.eq(OPlayerApplication
														.getUserID()))
								.buildDelete()
								.executeDeleteWithoutDetachingEntities();

						// Both lists are written in full here, before the display truncation
						// below, so the cache can hold more items than the tree shows.
						for (Video video : videoList) {
							VideoInfo videoInfo = videoInfoDao
									.queryBuilder()
									.where(VideoInfoDao.Properties.VideoID.eq(video.getId()),
											VideoInfoDao.Properties.Type.eq(video.getType()))
									.unique();
							if (null == videoInfo) {
								videoInfo = new VideoInfo(video.getVideo());
							} else {
								videoInfo
										.updateFromServer(video.getVideo());
							}
							videoInfo.setUserID(OPlayerApplication
									.getUserID());
							videoInfoDao.insertOrReplace(videoInfo);

							VideoCache videoCache = new VideoCache();
							videoCache.setPathID(mPathID);
							videoCache.setType(video.getType());
							videoCache.setUserID(OPlayerApplication.getUserID());
							videoCache.setVideoInfoID(videoInfo.getId());
							videoCacheDao.insert(videoCache);
						}

						for (Video video : videos) {
							VideoInfo videoInfo = videoInfoDao
									.queryBuilder()
									.where(VideoInfoDao.Properties.VideoID.eq(video.getId()),
											VideoInfoDao.Properties.Type.eq(video.getType()))
									.unique();
							if (null == videoInfo) {
								videoInfo = new VideoInfo(video.getVideo());
							} else {
								videoInfo
										.updateFromServer(video.getVideo());
							}
							videoInfo.setUserID(OPlayerApplication
									.getUserID());
							videoInfoDao.insertOrReplace(videoInfo);

							VideoCache videoCache = new VideoCache();
							videoCache.setPathID(mPathID);
							videoCache.setType(video.getType());
							videoCache.setUserID(OPlayerApplication.getUserID());
							videoCache.setVideoInfoID(videoInfo.getId());
							videoCacheDao.insert(videoCache);
						}
					}
				});
			}
			// Four layouts: nothing gives the no-content page, folders only give a grid of
			// folders, videos only give a grid of videos, and both give the two-group expandable
			// list.
			if (videoList.size() < 1 && videos.size() < 1) {
				dealWithNoContent();
			} else if (videoList.size() > 0 && videos.size() < 1) {
				expandableListView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				videoListGridViewAdapter = new VideoListGridViewAdapter(
						getActivity(), videoList);
				mLv_one.setAdapter(videoListGridViewAdapter);
				videoListGridViewAdapter.notifyDataSetChanged();
			} else if (videos.size() > 0 && videoList.size() < 1) {
				expandableListView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				channelGridViewAdapter = new ChannelGridViewAdapter(
						getActivity(), videos);
				mLv_one.setAdapter(channelGridViewAdapter);
				channelGridViewAdapter.notifyDataSetChanged();
			} else {
				// Each group shows at most Constant.VIDEOS_DEFAULT_NUM items. With a limit of 6,
				// lists of 10 folders and 3 videos become 6 and 3, while totalNum still gets the
				// full count from the totals.
				int listSize = 0;
				if (videoList.size() > Constant.VIDEOS_DEFAULT_NUM) {
					listSize = Constant.VIDEOS_DEFAULT_NUM;
				} else {
					listSize = videoList.size();
				}
				int videosSize = 0;
				if (videos.size() > Constant.VIDEOS_DEFAULT_NUM) {
					videosSize = Constant.VIDEOS_DEFAULT_NUM;
				} else {
					videosSize = videos.size();
				}
				// Copies are made because subList only views the old list. The truncated lists
				// replace the fields, so later "more" requests use the shown count as their
				// offset.
				videoList = new ArrayList<Video>(videoList.subList(0, listSize));
				videos = new ArrayList<Video>(videos.subList(0, videosSize));
				expandableListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				treeNodes.clear();

				// Group 0 holds folders and group 1 holds videos; onMoreClick tests these type
				// values to pick which list to request.
				ExAdapter.TreeNode folderNode = new ExAdapter.TreeNode();
				folderNode.parent = "文件夹";
				folderNode.parentImg = R.drawable.folder;
				// childList is the field's own list, so appending to this group in
				// addVideoToTreeNode also grows videoList.
				folderNode.childList = videoList;
				folderNode.type = 0;
				folderNode.totalNum = mVideoListTotalSize;
				treeNodes.add(folderNode);

				ExAdapter.TreeNode videoNode = new ExAdapter.TreeNode();
				videoNode.parent = "文件";
				videoNode.parentImg = R.drawable.video;
				videoNode.childList = videos;
				videoNode.type = 1;
				videoNode.totalNum = mVideoTotalSize;
				treeNodes.add(videoNode);

				exAdapter.notifyDataSetChanged();
				// Groups are expanded only after the adapter is notified of the new treeNodes
				// contents.
				expandAllGroup();
			}
		}
	}

	/**
	 * Full-page empty state: stops both refresh spinners, hides the loading layer and the lists,
	 * and shows the no-video image and text.
	 */
	private void dealWithNoContent() {
		expandableListView.onRefreshComplete();
		listView.onRefreshComplete();
		yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
		yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
		yzvideo_main_nowifi.setImageResource(R.drawable.no_video);
		yzvideo_main_noContent_tv1.setText(R.string.no_videos);
		yzvideo_nocontent.setVisibility(View.VISIBLE);
	}

	/**
	 * 网络超时：如果还没有显示任何数据，则在整个页面显示超时的提示，否则toast提示错误
	 */
	private void dealWithTimeOut() {
		expandableListView.onRefreshComplete();
		listView.onRefreshComplete();
		yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
		// If both lists are null or empty, nothing is on screen and the full-page message replaces
		// the lists; otherwise the lists stay and only a toast appears.
		if ((videoList == null || videoList.size() < 1)
				&& (videos == null || videos.size() < 1)) {
			yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
			yzvideo_main_nowifi.setImageResource(R.drawable.no_server);
			yzvideo_main_noContent_tv1.setText(R.string.time_out);
			yzvideo_nocontent.setVisibility(View.VISIBLE);
		} else {
			if (getActivity() != null) {
				mToast.setText(R.string.time_out_toast);
				mToast.show();
			}
		}
	}

	/**
	 * 没有网络：如果有数据展示出来，就toast提示，否则在整个页面提示没有网络的情况
	 */
	private void dealWithNoInternet() {
		expandableListView.onRefreshComplete();
		listView.onRefreshComplete();
		yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
		// Mirrors dealWithTimeOut with the no-network image and texts; tapping that full page
		// later retries through the yzvideo_nocontent click listener.
		if ((videoList == null || videoList.size() < 1)
				&& (videos == null || videos.size() < 1)) {
			yzvideo_main_nowifi.setImageResource(R.drawable.no_wifi);
			yzvideo_main_noContent_tv1.setText(R.string.no_internet_content);
			yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
			yzvideo_nocontent.setVisibility(View.VISIBLE);
		} else {
			mToast.setText(R.string.no_internet);
			mToast.show();
		}
	}

	/**
	 * 加载更多的时候，把每一个数据插入到这个分组中对应的集合中，并写回数据库
	 * 
	 * @param moreVideos
	 * @param groupID
	 */
	private void addVideoToTreeNode(ArrayList<Video> moreVideos, int groupID) {
		// groupID is the tree index, 0 for folders or 1 for videos, as set in dealWithInitData.
		treeNodes.get(groupID).childList.addAll(moreVideos);

		{
			// 写回数据库
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getActivity());
			VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			// This loop runs outside a transaction. Before writing, it looks up an existing
			// VideoCache row for the same user, type, item and path and reuses it, so an item
			// loaded twice keeps one row.
			for (Video video : moreVideos) {
				// 更新缓存
				VideoInfo videoInfo = videoInfoDao
						.queryBuilder()
						.where(VideoInfoDao.Properties.VideoID.eq(video.getId()),
								VideoInfoDao.Properties.Type.eq(video.getType())).unique();
				if (null == videoInfo) {
					videoInfo = new VideoInfo(video.getVideo());
				} else {
					videoInfo.updateFromServer(video.getVideo());
				}
				videoInfo.setUserID(OPlayerApplication.getUserID());
				videoInfoDao.insertOrReplace(videoInfo);

				// 更新关系
				VideoCache videoCache = videoCacheDao
						.queryBuilder()
						.where(VideoCacheDao.Properties.UserID
								.eq(OPlayerApplication.getUserID()),
								VideoCacheDao.Properties.Type.eq(video
										.getType()),
								VideoCacheDao.Properties.VideoInfoID
										.eq(videoInfo.getId()),
								VideoCacheDao.Properties.PathID.eq(mPathID))
						.unique();
				if (videoCache == null) {
					videoCache = new VideoCache();
				}
				videoCache.setPathID(mPathID);
				videoCache.setType(video.getType());
				videoCache.setUserID(OPlayerApplication.getUserID());
				videoCache.setVideoInfoID(videoInfo.getId());
				videoCacheDao.insertOrReplace(videoCache);
			}
		}
	}

	private void expandAllGroup() {
		// Expands every group now in treeNodes; in the two-group layout that means groups 0 and 1.
		int num = treeNodes.size();
		for (int i = 0; i < num; i++) {
			lvVideos.expandGroup(i);
		}
	}

	/**
	 * Binds the views of fragment_videos and wires the two list widgets; the retry page, the
	 * expandable list and the grid all send full reloads to freshUI.
	 */
	private void initViews() {
		yzvideo_dialog_rl = (RelativeLayout) mViewLayout
				.findViewById(R.id.yzvideo_main_dialog_rl);
		yzvideo_not_first = (RelativeLayout) mViewLayout
				.findViewById(R.id.yzvideo_main_not_first);
		yzvideo_main_pull_refresh_view = mViewLayout
				.findViewById(R.id.yzvideo_main_pull_refresh_view);

		yzvideo_nocontent = (RelativeLayout) mViewLayout
				.findViewById(R.id.yzvideo_main_nocontent);
		yzvideo_main_nowifi = (ImageView) mViewLayout
				.findViewById(R.id.yzvideo_main_nowifi);
		yzvideo_main_noContent_tv1 = (TextView) mViewLayout
				.findViewById(R.id.yzvideo_tvshow_tv1);
		yzvideo_nocontent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry page acts as a button only while visible. Offline it sends NO_INTERNET
				// again, which keeps the page up; online it hides the page, shows the loading
				// layer and reloads the first pages.
				if (yzvideo_nocontent.isShown()) {
					// 无法联网的情况下不允许刷新
					if (!ConnectionDetector.getConnectionDetector(
							getActivity()).isConnectingToInternet()) {
						handler.sendEmptyMessage(NO_INTERNET);
					} else {
						yzvideo_nocontent.setVisibility(View.INVISIBLE);
						yzvideo_dialog_rl.setVisibility(View.VISIBLE);
						yzvideo_not_first.setVisibility(View.VISIBLE);
						freshUI();
					}
				}
			}

		});

		// ********可折叠的列表**************//
		expandableListView = (PullToRefreshExpandableListView) mViewLayout
				.findViewById(R.id.exlistview);
		// Scrolling stays enabled while a reload runs.
		expandableListView.setScrollingWhileRefreshingEnabled(true);
		lvVideos = expandableListView.getRefreshableView();

		// treeNodes is emptied and handed to the adapter before any data arrives; dealWithInitData
		// fills it and then notifies the adapter.
		treeNodes.clear();
		exAdapter = new ExAdapter(getActivity());
		exAdapter.updateTreeNode(treeNodes);
		exAdapter.setOnItemClickListener(this);
		exAdapter.setOnMoreClickListener(this);
		lvVideos.setAdapter(exAdapter);
		// A transparent selector removes the default highlight on pressed rows.
		lvVideos.setSelector(new ColorDrawable(0));

		expandableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						freshUI();
					}
				});
		// ******************刷新结束*******************************//
		listView = (PullToRefreshGridView) mViewLayout
				.findViewById(R.id.listView);
		mLv_one = listView.getRefreshableView();
		mLv_one.setOnItemClickListener(this);

		// BOTH enables pull-down for a full reload and pull-up for the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				freshUI();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				if (!ConnectionDetector.getConnectionDetector(getActivity())
						.isConnectingToInternet()) {
					handler.sendEmptyMessage(NO_INTERNET);
				} else {
					// The grid shows either folders or videos, so a non-empty videos list means
					// the next page is videos; otherwise it is folders.
					int type = TypeInfo.TYPE_FOLDER;
					if (videos.size() > 0) {
						type = TypeInfo.TYPE_VIDEO;
					} else {
						type = TypeInfo.TYPE_FOLDER;
					}
					final WsViewHelper wsViewHelper = WsViewHelper
							.getInstance();

					// The offset is the number of items already loaded: with 12 videos on screen
					// the request starts at 12 and asks for Constant.DEFAULT_NUM more. An empty
					// page produces the no-more-data toast.
					mSingleOnGetVideoCompleteListener = new OnGetVideoCompleteListener() {

						@Override
						public void onSuccess(ResponseInfo result) {
							int size = result.getResult().size();
							if (size < 1) {
								handler.sendEmptyMessage(NO_MORE_DATA);
							} else {
								ArrayList<Video> video = new ArrayList<Video>();
								for (int i = 0; i < size; i++) {
									video.add(new Video(result
											.getResult().get(i)));
								}
								dealWithMoreContent(video);
							}
						}

						@Override
						public void onFail(int errorNo, String errorMsg) {
							Log.e(TAG, errorMsg);
							// A no-user error and a wrong-password error both count as a failed
							// login; any other error is reported as a timeout.
							if (errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD) {
								handler.sendEmptyMessage(LOGIN_FAIL);
							} else {
								handler.sendEmptyMessage(TIMEOUT);
							}
						}

					};

					if (type == TypeInfo.TYPE_VIDEO) {
						wsViewHelper.getVideoList(mPathVideoID,
								videos.size(), Constant.DEFAULT_NUM,
								mSingleOnGetVideoCompleteListener);
					} else if (type == TypeInfo.TYPE_FOLDER) {
						wsViewHelper.getFolderList(mPathVideoID,
								videoList.size(), Constant.DEFAULT_NUM,
								mSingleOnGetVideoCompleteListener);
					}
				}
			}
		});

		// Runs last because it may post dealWithInitData, which needs every view found above.
		showProgressDialog();
	}

	/**
	 * 刚进入第二级目录时先显示本地缓存的数据，再从服务器刷新
	 */
	private void showProgressDialog() {
		ArrayList<Video> cachedVideos = new ArrayList<Video>();
		ArrayList<Video> cachedVideoList = new ArrayList<Video>();

		{
			// 查询本地缓存的文件夹和视频
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getActivity());
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			QueryBuilder<VideoInfo> qb = videoInfoDao.queryBuilder();
			// Cached items of this path and user are read through the VideoCache join, with
			// folders in one query and video and playback items in another.
			qb.join(VideoCache.class, VideoCacheDao.Properties.VideoInfoID)
					.where(VideoCacheDao.Properties.PathID.eq(mPathID),
							VideoCacheDao.Properties.UserID
									.eq(OPlayerApplication.getUserID()),
							VideoCacheDao.Properties.Type
									.eq(TypeInfo.TYPE_FOLDER));
			List<VideoInfo> folderInfos = qb.list();
			qb = videoInfoDao.queryBuilder();
			qb.join(VideoCache.class, VideoCacheDao.Properties.VideoInfoID)
					.where(VideoCacheDao.Properties.PathID.eq(mPathID),
							VideoCacheDao.Properties.UserID
									.eq(OPlayerApplication.getUserID()),
							VideoCacheDao.Properties.Type.in(
									TypeInfo.TYPE_VIDEO, TypeInfo.TYPE_PLAYBACK));
			List<VideoInfo> videoInfos = qb.list();

			for (VideoInfo videoInfo : folderInfos) {
				cachedVideoList.add(videoInfo.toVideo());
			}
			for (VideoInfo videoInfo : videoInfos) {
				cachedVideos.add(videoInfo.toVideo());
			}
		}
		// Until the server answers, the totals are the cached counts.
		mVideoTotalSize = cachedVideos.size();
		mVideoListTotalSize = cachedVideoList.size();
		// Cached items are shown only if at least one exists. The post makes dealWithInitData run
		// after onCreateView has returned, not inside it.
		if (!(mVideoTotalSize <= 0 && mVideoListTotalSize <= 0)) {
			videoList = cachedVideoList;
			videos = cachedVideos;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dealWithInitData();
				}
			}, 10);
		}
		// The server is asked in every case, so cached content is replaced once both replies
		// arrive.
		freshUI();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		// Registered on the grid and passed to ExAdapter, so clicks from both layouts arrive here.
		Video video = (Video) parent.getItemAtPosition(position);

		if (video.getType() == TypeInfo.TYPE_FOLDER) {
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getActivity());
			// A folder opens the next level. Its local VideoInfo id is passed as videoPath, the
			// same kind of id that newInstance takes as pathID.
			VideoInfo folderInfo = daoSession
					.getVideoInfoDao()
					.queryBuilder()
					.where(VideoInfoDao.Properties.VideoID.eq(video.getId()),
							VideoInfoDao.Properties.Type.eq(video.getType())).unique();
			Intent intent = new Intent(getActivity(),
					VideosStepIntoActivity.class);

			intent.putExtra("videoPath", folderInfo.getId().intValue());
			intent.putExtra("title", video.getTitle());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else {
			/*
			 * 每次都把点击播放的视频从数据库重新查一遍，保证播放时使用最新的播放记录
			 */
			DaoSession daoSession = OPlayerApplication
					.getDaoSession(getActivity());
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			// The row is re-read from the database so the player gets the latest saved position,
			// including one written by onActivityResult.
			VideoInfo videoInfo = videoInfoDao.getVideoInfo(video.getId(),
					video.getType());
			videoInfoDao.refresh(videoInfo);

			video = videoInfo.toVideo();
			video.setShowChangeBreakpointTips(1);
			Bundle b = new Bundle();
			b.putSerializable("video", video);
			Intent intent = new Intent(getActivity(), PlayActivity.class);
			intent.putExtras(b);
			// Started for a result so onActivityResult can store the playback progress.
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	@Override
	public void onMoreClick(View view, final int groupID) {
		// Offline, the "more" view is reset first and the no-network state follows; both messages
		// go through the handler in that order.
		if (!ConnectionDetector.getConnectionDetector(getActivity())
				.isConnectingToInternet()) {
			Message message = new Message();
			message.obj = view;
			message.what = SEARCH_MORE_COMPLETE;
			handler.sendMessage(message);
			handler.sendEmptyMessage(NO_INTERNET);
		} else {
			// The reset message is built here and sent by whichever callback runs, so the label
			// returns to its normal text on success and on failure.
			final Message message = new Message();
			message.obj = view;
			message.what = SEARCH_MORE_COMPLETE;
			WsViewHelper wsViewHelper = WsViewHelper.getInstance();

			mMoreGetVideoCompleteListener = new OnGetVideoCompleteListener() {

				@Override
				public void onSuccess(ResponseInfo result) {
					// The footer is reset before the new rows are added.
					handler.sendMessage(message);
					// 加载更多完成，则更新ui并且通知列表刷新
					int size = result.getResult().size();
					if (size < 1) {
						handler.sendEmptyMessage(NO_MORE_DATA);
					} else {
						ArrayList<Video> video = new ArrayList<Video>();
						for (int i = 0; i < size; i++) {
							video.add(new Video(result
									.getResult().get(i)));
						}
						dealWithChangData(video, groupID);
					}
				}

				@Override
				public void onFail(int errorNo, String errorMsg) {
					handler.sendMessage(message);
					if (errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD) {
						handler.sendEmptyMessage(LOGIN_FAIL);
					} else {
						handler.sendEmptyMessage(TIMEOUT);
					}
				}
			};
			// The group type picks the request. The offset is the size of the list that group
			// shows, which includes pages added earlier through addVideoToTreeNode.
			if (treeNodes.get(groupID).type == 1) {
				wsViewHelper.getVideoList(mPathVideoID, videos.size(),
						Constant.DEFAULT_NUM,
						mMoreGetVideoCompleteListener);

			} else if (treeNodes.get(groupID).type == 0) {
				wsViewHelper.getFolderList(mPathVideoID, videoList.size(),
						Constant.DEFAULT_NUM,
						mMoreGetVideoCompleteListener);

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult","onActivityResult");
		
		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// The player returns the video with its progress; only the played time and last
				// play time are copied onto the stored VideoInfo.
				Video tVideo = (Video) data.getSerializableExtra("video");
				DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
				VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
				VideoInfo tVideoInfo = videoInfoDao.getVideoInfo(tVideo.getId(), tVideo.getType());
				tVideoInfo.setPlayedTime(tVideo.getPlayedTime());
				tVideoInfo.setLastPlayTime(tVideo.getLastPlayTime());
				videoInfoDao.update(tVideoInfo);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 刷新视频列表
	 */
	private void freshUI() {
		// A full reload starts two requests at once, folders and videos from offset 0, sharing one
		// GetAllListener; offline it only sends NO_INTERNET.
		if (!ConnectionDetector.getConnectionDetector(getActivity())
				.isConnectingToInternet()) {
			handler.sendEmptyMessage(NO_INTERNET);
		} else {
			WsViewHelper wsViewHelper = WsViewHelper.getInstance();

			getAllListener = new GetAllListener();
			wsViewHelper.getFolderList(mPathVideoID, 0,
					Constant.DEFAULT_NUM, getAllListener);
			wsViewHelper.getVideoList(mPathVideoID, 0,
					Constant.DEFAULT_NUM, getAllListener);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Each reply records its own list and total. Whichever of the two replies arrives second
	 * publishes both lists and calls dealWithInitData, so the layout is chosen with both known. If
	 * one request fails, the other's list stays only in this listener.
	 */
	private class GetAllListener implements OnGetVideoCompleteListener {

		private ArrayList<Video> videoList_local;
		private ArrayList<Video> folderList_local;

		@Override
		public void onSuccess(ResponseInfo result) {
			// result.getType tells which request a reply belongs to; any other type falls through
			// the switch unused.
			int tType = result.getType();
			switch (tType) {
			case TypeInfo.TYPE_VIDEO:
				videoList_local = new ArrayList<Video>();
				int size = result.getResult().size();
				for (int i = 0; i < size; i++) {
					videoList_local
							.add(new Video(
									result
											.getResult().get(i)));
				}
				mVideoTotalSize = result.getTotalSize();
				// Until the folder reply is in, only the total is updated, and the list waits in
				// videoList_local.
				if (null == folderList_local) {
					return;
				} else {
					videos = videoList_local;
					videoList = folderList_local;
					dealWithInitData();
				}
				break;
			case TypeInfo.TYPE_FOLDER:
				folderList_local = new ArrayList<Video>();
				int foldSize = result.getResult().size();
				for (int i = 0; i < foldSize; i++) {
					folderList_local.add(new Video(result
							.getResult().get(i)));
				}
				mVideoListTotalSize = result.getTotalSize();
				// Same rule from the folder side: the folders wait here until the video reply has
				// arrived.
				if (null == videoList_local) {
					return;
				} else {
					videos = videoList_local;
					videoList = folderList_local;
					dealWithInitData();
				}
				break;
			}
		}

		@Override
		public void onFail(int errorNo, String errorMsg) {
			if (errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD) {
				handler.sendEmptyMessage(LOGIN_FAIL);
			} else {
				handler.sendEmptyMessage(TIMEOUT);
			}
		}
	}
}
