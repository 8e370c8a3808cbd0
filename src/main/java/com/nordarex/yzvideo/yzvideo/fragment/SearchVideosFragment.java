/*
 * Shows keyword search results as a pull-to-refresh video list and opens a chosen video for
 * playback. search() and the list's pull gestures all go through freshUI. freshUI checks the
 * network, asks WsViewHelper for one page at an offset, and turns each outcome into a message
 * code. A Handler made in onCreate acts on those codes and does most of the view updates. The
 * retry panel, pull gestures and paging share mCurrentSearchKey, mSearchType, mTotalSize and
 * videos, and search() needs the views found in onCreateView.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nordarex.wfsimope.net.ConnectionDetector;
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.adapter.SearcherAdapter;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;
import dao.nordarex.wsview.VideoInfoDao;

import java.util.ArrayList;

public class SearchVideosFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Message codes sent to mHandler. Each maps to one branch of handleMessage, so a new outcome
	 * needs both a code here and a case there.
	 */
	private static final int INIT_DATA = 0x91;
	private static final int CHANGE_DATA = 0x92;
	private static final int NO_INTERNET = 0x93;
	private static final int NO_CONTENT = 0x94;
	private static final int NO_MORE_DATA = 0x95;
	private static final int TIMEOUT = 0x96;
	private static final int LOGIN_FAIL = 0x97;
	/**
	 * Tags the PlayActivity launch so that onActivityResult only handles results from that launch.
	 */
	private static final int REQUEST_CODE = 0x88;
	private PullToRefreshListView mListView;
	private ListView mSearchlv;
	private SearcherAdapter adapter;

	private View mNoContent;
	private TextView mProgress_text;
	private ImageView mIv_noContent_image;
	private TextView mTv_noContent_text;
	private View mViewLayout;
	private View mLayout_content;
	private LinearLayout mProgress;

	/**
	 * Rows behind the list: a first-page result replaces the whole list, a later page is appended
	 * to it, and a blank keyword clears it. It is reassigned inside the search callback and read
	 * by the pull listeners.
	 */
	private volatile ArrayList<Video> videos = new ArrayList<Video>();
	private int mSearchType;
	private Handler mHandler;
	private Toast mToast;
	private OnGetVideoCompleteListener mGetVideoCompleteListener;
	/**
	 * Total hit count from the last successful response. onPullUpToRefresh compares it with
	 * videos.size(), so before any success it is 0 and pulling up only shows the no-more-data
	 * toast.
	 */
	private int mTotalSize;
	/**
	 * Keyword of the last search that passed the network check; pull-down, pull-up and the retry
	 * panel all reuse it.
	 */
	private volatile String mCurrentSearchKey; 

	public static SearchVideosFragment newInstance() {
		SearchVideosFragment fragment = new SearchVideosFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
	}

	private void initData() {
		// Built on the thread that runs onCreate, so messages are handled on that thread's looper.
		// The search callbacks reach the views only through these codes.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case INIT_DATA:
					// Skips the update if the result arrives after the fragment has left its
					// activity, since building the adapter needs a context.
					if(getActivity() != null){
					
						mProgress.setVisibility(View.INVISIBLE);

						mListView.onRefreshComplete();
						if (videos == null || videos.size() < 1) {
							mNoContent.setVisibility(View.VISIBLE);
							mLayout_content.setVisibility(View.GONE);
						} else {
							mNoContent.setVisibility(View.INVISIBLE);
							mLayout_content.setVisibility(View.VISIBLE);
						}
						// A new adapter is made because a first-page result replaced the videos
						// list object instead of changing it.
						adapter = new SearcherAdapter(getActivity(), videos);
						mSearchlv.setAdapter(adapter);
						mProgress.setVisibility(View.INVISIBLE);
	
					}
					break;
				case NO_INTERNET:
					mProgress.setVisibility(View.INVISIBLE);

					mListView.onRefreshComplete();
					mToast.setText(R.string.no_internet);
					mToast.show();
					break;
				// Page appended by a pull-up. This case only notifies the existing adapter and
				// relies on one built by an earlier INIT_DATA.
				case CHANGE_DATA:
					mProgress.setVisibility(View.INVISIBLE);

					mListView.onRefreshComplete();
					if (videos == null || videos.size() < 1) {
						mNoContent.setVisibility(View.VISIBLE);
					} else {
						mNoContent.setVisibility(View.INVISIBLE);
					}
					adapter.notifyDataSetChanged();
					break;
				case NO_CONTENT:
					dealWithNoContent();
					break;
				case NO_MORE_DATA:
					if(getActivity() != null){
					
						mListView.onRefreshComplete();
						mToast.setText(R.string.no_more_data);
						mToast.show();
					}
					break;
				case TIMEOUT:
					dealWithTimeOut();
					break;
				// The server rejected the user or password. This case sets the active stored
				// user's status to 0, opens Login and finishes the host activity.
				case LOGIN_FAIL:
					if(getActivity() != null){
					
						mToast.setText(R.string.login_fail);
						mToast.show();
	
						DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
						UserDao userDao = daoSession.getUserDao();
						User user = userDao.getActiveUser();
						user.setStatus(0);
						userDao.update(user);
						Intent intent = new Intent(getActivity(), Login.class);
						startActivity(intent);
						getActivity().finish();
					}
					break;
				default:
					break;
				}
			}

		};

	}

	/**
	 * Any failure other than a login error. Shows the server image and a tap-to-retry text in the
	 * same panel that dealWithNoContent uses.
	 */
	private void dealWithTimeOut() {
		mListView.onRefreshComplete();
		mProgress.setVisibility(View.INVISIBLE);
		mLayout_content.setVisibility(View.INVISIBLE);
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		mIv_noContent_image.setBackgroundResource(R.drawable.no_server);
		mTv_noContent_text.setText("未获取到内容\n点击屏幕重试");
		mNoContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty result or blank keyword. Uses the same panel as a timeout but with the no-result image
	 * and text, and tapping it still retries.
	 */
	private void dealWithNoContent() {
		mProgress.setVisibility(View.INVISIBLE);
		mListView.onRefreshComplete();
		mLayout_content.setVisibility(View.INVISIBLE);
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		mIv_noContent_image.setBackgroundResource(R.drawable.search_no_video);
		mTv_noContent_text.setText(R.string.search_no_result);
		mNoContent.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mViewLayout = inflater.inflate(R.layout.fragment_search_videos,
				container, false);
		initViews();
		initListener();
		return mViewLayout;
	}

	private void initViews() {
		mListView = (PullToRefreshListView) mViewLayout
				.findViewById(R.id.fragment_search_videos_listView);
		mProgress = (LinearLayout) mViewLayout
				.findViewById(R.id.fragment_search_videos_progress);
		mProgress_text = (TextView) mViewLayout
				.findViewById(R.id.fragment_search_videos_progressText);

		mLayout_content = mViewLayout.findViewById(R.id.fragment_search_videos_content);
		mNoContent = mViewLayout
				.findViewById(R.id.fragment_search_videos_noContent);
		mIv_noContent_image = (ImageView) mViewLayout
				.findViewById(R.id.fragment_search_videos_noContent_image);
		mTv_noContent_text = (TextView) mViewLayout
				.findViewById(R.id.fragment_search_videos_noContent_text);

		// BOTH enables pull-down, which reloads from the first page, and pull-up, which loads the
		// page after the current rows.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mSearchlv = mListView.getRefreshableView();
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				freshUI(true,mCurrentSearchKey);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Asks for more only while fewer rows are loaded than the server reported. For
				// example, a total of 45 with 40 loaded fetches from offset 40, while 45 loaded
				// shows the no-more-data toast.
				if(mTotalSize > videos.size()){
					freshUI(false,mCurrentSearchKey);
				}else{
					//no more data
					mHandler.sendEmptyMessage(NO_MORE_DATA);
				}
			}
			
		});
		// Tapping the empty or error panel hides it and reruns the last keyword with the last
		// search type.
		mNoContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoContent.setVisibility(View.INVISIBLE);
				search(mCurrentSearchKey,mSearchType);
			}
		});
	}

	private void initListener() {
		mSearchlv.setOnItemClickListener(this);
		// Pauses image loading while the list is scrolled or flung.
		mSearchlv.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
	}

	@Override
	public void search(String keyword, int searchType) {
		// Stored before freshUI because the request reads mSearchType, and later retries and pulls
		// reuse it.
		this.mSearchType = searchType;
		mProgress.setVisibility(View.VISIBLE);
		mNoContent.setVisibility(View.INVISIBLE);
		freshUI(true, keyword);
	}

	/**
	 * If isUp is true, the page loads from offset 0 and replaces the list, as for a new search or
	 * a pull-down. If false, the page is appended after the rows already loaded.
	 */
	private void freshUI(final boolean isUp, final String keyword) {
		ConnectionDetector cd = ConnectionDetector.getConnectionDetector(getActivity());
		// When offline, it returns before mCurrentSearchKey is set, so the earlier keyword stays
		// in use for later pulls.
		if(!cd.isConnectingToInternet()){
			mHandler.sendEmptyMessage(NO_INTERNET);
			return;
		}
		mCurrentSearchKey = keyword;
		// A null or blank keyword sends no request; it empties the list and shows the no-result
		// panel.
		if(keyword==null || keyword.trim().equals("")){
			videos.clear();
			mListView.onRefreshComplete();
			mHandler.sendEmptyMessage(NO_CONTENT);
		}else{
			//搜索
			if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE  )
				Log.i("mark", "landscape");
			
			if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT  )
				Log.i("mark", "portrait");
			WsViewHelper wsViewHelper = WsViewHelper.getInstance();
			
			// For example, with 20 rows loaded a pull-up asks for results starting at offset 20.
			int offset = isUp?0:videos.size();
			mGetVideoCompleteListener = new OnGetVideoCompleteListener() {

				@Override
				public void onSuccess(ResponseInfo result) {
					// The total is saved first so the next pull-up can tell whether more pages
					// remain; each response item is then wrapped in a Video.
					mTotalSize = result.getTotalSize();
					ArrayList<Video> pageVideos = new ArrayList<Video>();
					for(int i=0,len=result.getResult().size();i<len;i++){
						pageVideos.add(new Video(result.getResult().get(i)));
					}
					if(isUp){
						videos = pageVideos;
						if(pageVideos.isEmpty()){
							mHandler.sendEmptyMessage(NO_CONTENT);
						}else{
							mHandler.sendEmptyMessage(INIT_DATA);
						}
					}else{
						//上拉加载,追加数据
						if(pageVideos.isEmpty()){
							mHandler.sendEmptyMessage(NO_MORE_DATA);
						}else{
							videos.addAll(pageVideos);
							mHandler.sendEmptyMessage(CHANGE_DATA);
						}
					}
				}

				@Override
				public void onFail(int errorNo,String strMsg) {
					Log.e("SearchVideoFragment", strMsg);
					//处理用户失效
					if(errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD){
						mHandler.sendEmptyMessage(LOGIN_FAIL);
					}else{
						mHandler.sendEmptyMessage(TIMEOUT);
					}
				}
			};
			wsViewHelper.search(mSearchType, keyword, offset,
					Constant.DEFAULT_NUM, mGetVideoCompleteListener);
	
		}

	}

	@Override
	public void onDetach() {
		// Stops the shared ImageLoader's work before the fragment leaves its activity.
		ImageLoader.getInstance().stop();
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Video tVideo = (Video) parent.getAdapter().getItem(position);
		// An album with no videos is not opened. Anything else goes to PlayActivity with the Video
		// stored under the key "video".
		if(tVideo.getType() == TypeInfo.TYPE_ALBUM && tVideo.getCount()<1){
			mToast.setText("该列表下无视频");
			mToast.show();
		}else{
			tVideo.setShowChangeBreakpointTips(1);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("video", tVideo);
			Intent intent = new Intent(getActivity(), PlayActivity.class);             
	        intent.putExtras(bundle);
			// Started for a result so the Video can come back to onActivityResult under the same
			// key.
			startActivityForResult(intent,REQUEST_CODE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult","onActivityResult");
		// Only a RESULT_OK reply to this fragment's PlayActivity launch is handled. The returned
		// Video is passed to VideoInfoDao.updateOrInsert.
		if(requestCode==REQUEST_CODE && resultCode==Activity.RESULT_OK){
			Video tVideo = (Video) data.getSerializableExtra("video");
			DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
			VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
			videoInfoDao.updateOrInsert(tVideo);
		}
		
	}

}
