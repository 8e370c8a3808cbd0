/*
 * Shows a pull-to-refresh list of live videos for the current user. It loads the list first from
 * the local greenDAO cache and then from the server through WsViewHelper.getLiveList. freshUI is
 * the one entry point for fetching: a first-page result replaces the list and goes through
 * dealWithInitData, which rewrites the user's live cache rows and rebuilds the adapter, while a
 * later page is appended by dealWithChangeData. Failures and empty results go to helpers that
 * switch between three shared panels: the loading panel, the list panel and the no-content panel.
 * A handler message repeats every second to refresh the countdown text on visible rows until a new
 * first page arrives or the fragment is destroyed.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.nordarex.yzvideo.yzvideo.adapter.LiveListViewAdapter;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.launch.Login;
import com.nordarex.yzvideo.yzvideo.util.TimeTools;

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

public class LivesFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code used when opening PlayActivity; onActivityResult only acts on results that
     * carry this code.
     */
    private static final int REQUEST_CODE = 136;
    /**
     * Message "what" for the once-a-second countdown refresh; used both to post and to cancel the
     * repeating message.
     */
    private static final int REFRESH_LIVE_START_TIME = 147;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Current list data, shared by the adapter, the cache writers and updateStartTime. It is
     * replaced as a whole by a first-page result and appended to by a later page, so its size also
     * serves as the paging offset.
     */
    private ArrayList<Video> videos = new ArrayList<Video>();
    private ListView lvVideos;
    private LiveListViewAdapter adapter;
    private LinearLayout yzvideo_main_pull_refresh_view;
    private LinearLayout yzvideo_dialog_rl;
    /**
     * One toast, created in onCreate and reused, so each message changes its text and shows it
     * again instead of building a new toast.
     */
    private Toast mToast;
    private RelativeLayout yzvideo_nocontent;
    private ImageView yzvideo_main_nowifi;
    private TextView yzvideo_main_noContent_tv1;
    private OnGetVideoCompleteListener mOnGetVideoCompleteListener;
    private int mTotalSize = 0;
    private Handler handler;
    private View mViewLayout;

    public LivesFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle; onCreate reads them back under the same keys.
     */
    public static LivesFragment newInstance(String param1, String param2) {
        LivesFragment fragment = new LivesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        // The handler must exist before onCreateView, because the cached-data path in initViews
        // can already cancel and post the countdown message.
        initHandler();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * A Handler built with no looper argument binds to the calling thread's looper, which is the
     * main thread in onCreate. Each REFRESH_LIVE_START_TIME message updates the countdowns and
     * posts the next one a second later, so one message keeps a self-renewing chain alive until it
     * is removed.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_LIVE_START_TIME:
                        updateStartTime();
                        handler.sendEmptyMessageDelayed(REFRESH_LIVE_START_TIME, 1000);
                        break;
                }
            }
        };
    }

    private void dealWithLoginFail() {
        // The callback can arrive after the fragment has left its activity, or after an earlier one
        // closed it. Then nothing here is done.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mToast.setText(R.string.login_fail);
            mToast.show();

            // Marks the active user as signed out (status 0) and saves that before opening Login
            // and finishing the hosting activity.
            UserDao userDao = OPlayerApplication.getDaoSession(getActivity())
                    .getUserDao();
            User user = userDao.getActiveUser();
            user.setStatus(0);
            userDao.update(user);
            Intent intent = new Intent(getActivity(), Login.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void dealWithNoMoreData() {
        mToast.setText(R.string.live_no_more_data);
        mToast.show();
    }

    /**
     * Handles a non-empty later page by caching each new video for the user and appending it to
     * the shown list. Unlike dealWithInitData, it deletes no cache rows, so each page adds one
     * cache row per video.
     */
    private void dealWithChangeData(final ArrayList<Video> moreVideos) {
        if (getActivity() != null) {
            mPullRefreshListView.onRefreshComplete();
            DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
            final VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
            final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
            // All lookups and writes run in one database transaction, so the page's cache rows are
            // committed together or rolled back together.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    for (Video video : moreVideos) {
                        // A VideoInfo is identified by server video id plus type. An existing row
                        // is changed through updateFromServer rather than replaced by a new
                        // object; a missing one is built from the server data.
                        VideoInfo info = videoInfoDao.queryBuilder().where(
                                VideoInfoDao.Properties.VideoID.eq(video.getId()),
                                VideoInfoDao.Properties.Type.eq(video.getType())
                        ).unique();
                        if (info == null) {
                            info = new VideoInfo(video.getVideo());
                        } else {
                            info.updateFromServer(video.getVideo());
                        }
                        info.setUserID(OPlayerApplication.getUserID());
                        videoInfoDao.insertOrReplace(info);
                        VideoCache videoCache = new VideoCache();
                        videoCache.setType(video.getType());
                        videoCache.setUserID(OPlayerApplication.getUserID());
                        // getId is read after insertOrReplace, so a newly inserted row's generated
                        // key is what links the cache entry to it.
                        videoCache.setVideoInfoID(info.getId());
                        videoCacheDao.insert(videoCache);
                    }
                }
            });
            // The adapter is notified after the list grows; dealWithInitData handed this same list
            // object to the adapter.
            videos.addAll(moreVideos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the current videos list as a fresh first page. It runs both with the cached list at
     * startup and with a server first page, and in both cases rewrites the user's live cache to
     * match the list exactly.
     */
    private void dealWithInitData() {
        if (getActivity() != null) {
            mPullRefreshListView.onRefreshComplete();
            // Cancels any pending countdown tick, so restarting it at the end leaves only one
            // repeating chain.
            handler.removeMessages(REFRESH_LIVE_START_TIME);
            DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
            final VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
            final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    // Clears all of this user's live cache rows before adding one back per current
                    // video, so entries from earlier pages drop out. VideoInfo rows themselves are
                    // kept and only updated.
                    videoCacheDao.queryBuilder().where(
                            VideoCacheDao.Properties.Type.eq(TypeInfo.TYPE_LIVE),
                            VideoCacheDao.Properties.UserID.eq(OPlayerApplication.getUserID())
                    ).buildDelete().executeDeleteWithoutDetachingEntities();
                    for (Video video : videos) {
                        VideoInfo info = videoInfoDao.queryBuilder().where(
                                VideoInfoDao.Properties.VideoID.eq(video.getId()),
                                VideoInfoDao.Properties.Type.eq(video.getType())
                        ).unique();
                        if (info == null) {
                            info = new VideoInfo(video.getVideo());
                        } else {
                            info.updateFromServer(video.getVideo());
                        }
                        info.setUserID(OPlayerApplication.getUserID());
                        videoInfoDao.insertOrReplace(info);
                        VideoCache videoCache = new VideoCache();
                        videoCache.setType(video.getType());
                        videoCache.setUserID(OPlayerApplication.getUserID());
                        videoCache.setVideoInfoID(info.getId());
                        videoCacheDao.insert(videoCache);
                    }
                }
            });

            // A new adapter is built for each first page, because the videos field may now be a
            // different list object than the one a previous adapter received.
            adapter = new LiveListViewAdapter(getActivity(), videos);
            lvVideos.setAdapter(adapter);
            adapter.changeData(videos);
            lvVideos.requestFocus();
            yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
            yzvideo_nocontent.setVisibility(View.INVISIBLE);
            yzvideo_main_pull_refresh_view.setVisibility(View.VISIBLE);
            dismissProgressDialog();
            // Starts the countdown chain one second from now.
            handler.sendEmptyMessageDelayed(REFRESH_LIVE_START_TIME, 1000);
        }

    }

    /**
     * Refreshes the start-countdown text on the rows now on screen, but only for videos whose
     * status is STATUS_LIVE_BEFORE. Rows with other statuses, or with no start time, keep whatever
     * text they already have.
     */
    private void updateStartTime() {

        // Child i maps to data index firstVisiblePosition - 1 + i, and indexes below zero or past
        // the end of the list are skipped. Example: with first visible position 0 and five
        // children, children 1 to 4 map to videos 0 to 3, and child 0 is skipped.
        int tIndexFirst = lvVideos.getFirstVisiblePosition() - 1;
        int tCount = lvVideos.getChildCount();
        for (int i = 0; i < tCount; i++) {
            int tIndex = tIndexFirst + i;
            if (tIndex >= 0 && videos.size() > tIndex) {
                if (videos.get(tIndex).getStatus() == Constant.STATUS_LIVE_BEFORE) {
                    TextView tTextView = (TextView) lvVideos.getChildAt(i).findViewById(R.id.live_listview_item_ItemTimeStart);
                    String startTime = videos.get(tIndex).getLiveStartTime();
                    // A blank or missing start time, or a converted time of null or "0", leaves
                    // the row's text unchanged.
                    if (startTime != null && !startTime.trim().equals("")) {
                        String tTime = TimeTools.TimeChange(startTime);
                        if (tTime != null && !tTime.equals("0")) {
                            tTextView.setText("距离开始  " + tTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every server failure other than the two login errors. If at least one video is
     * already shown, the list stays and only a toast appears. If none is, the no-content panel
     * shows the server image and the timeout text.
     */
    private void dealWithTimeOut() {
        mPullRefreshListView.onRefreshComplete();
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);

        if (videos != null && videos.size() >= 1) {
            mToast.setText(R.string.time_out_toast);
            mToast.show();
        } else {
            yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
            yzvideo_main_nowifi.setImageResource(R.drawable.no_server);
            yzvideo_main_noContent_tv1.setText(R.string.time_out);
            yzvideo_nocontent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when a first-page request succeeds with no videos; it swaps the list panel for the
     * no-content panel with the no-lives image and text. The videos field is already the empty
     * list at this point.
     */
    private void dealWithNoContent() {
        mPullRefreshListView.onRefreshComplete();
        yzvideo_main_nowifi.setImageResource(R.drawable.no_live);
        yzvideo_main_noContent_tv1.setText(R.string.no_lives);
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
        yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
        yzvideo_nocontent.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from freshUI before any request is sent, which can be from inside a pull listener. The
     * refresh indicator is closed 100 ms later rather than at once; the rest mirrors
     * dealWithTimeOut but uses the no-network image and text.
     */
    private void dealWithNoInternet() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.onRefreshComplete();
            }
        }, 100);
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);

        if (videos != null && videos.size() >= 1) {
            mToast.setText(R.string.no_internet);
            mToast.show();
        } else {
            yzvideo_main_nowifi.setImageResource(R.drawable.no_wifi);
            yzvideo_main_noContent_tv1.setText(R.string.no_internet_content);
            yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
            yzvideo_nocontent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewLayout = inflater.inflate(R.layout.fragment_lives, container, false);
        initViews();
        return mViewLayout;
    }

    private void initViews() {
        yzvideo_dialog_rl = (LinearLayout) mViewLayout.findViewById(R.id.yzvideo_main_dialog_rl);
        yzvideo_main_pull_refresh_view = (LinearLayout) mViewLayout.findViewById(R.id.yzvideo_main_pull_refresh_view);
        yzvideo_nocontent = (RelativeLayout) mViewLayout.findViewById(R.id.yzvideo_main_nocontent);
        yzvideo_main_nowifi = (ImageView) mViewLayout.findViewById(R.id.yzvideo_main_nowifi);
        yzvideo_main_noContent_tv1 = (TextView) mViewLayout.findViewById(R.id.yzvideo_tvshow_tv1);

        // Tapping the no-content panel retries. It acts only while the panel is shown, re-checks
        // the network, and if connected swaps to the loading panel and requests the first page.
        yzvideo_nocontent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yzvideo_nocontent.isShown()) {
                    if (!ConnectionDetector.getConnectionDetector(getActivity()).isConnectingToInternet()) {
                        dealWithNoInternet();
                    } else {
                        yzvideo_nocontent.setVisibility(View.INVISIBLE);
                        yzvideo_dialog_rl.setVisibility(View.VISIBLE);
                        freshUI(true);
                    }
                }
            }
        });

        mPullRefreshListView = (PullToRefreshListView) mViewLayout.findViewById(R.id.yzvideo_main_MyGridView);
        // BOTH enables pulling at the top and at the bottom; initListener maps these to a
        // first-page reload and a next-page fetch.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        lvVideos = mPullRefreshListView.getRefreshableView();
        lvVideos.setSelector(new ColorDrawable(Color.TRANSPARENT));
        initListener();
        // Must come after the views and listeners are set, because it may fill the list at once
        // and start a request.
        showProgressDialog();
    }

    /**
     * Besides showing the loading panel, this does the first load. It fills videos from the user's
     * cached live entries, shows them at once if there are any, and then always asks the server
     * for the first page.
     */
    private void showProgressDialog() {
        yzvideo_dialog_rl.setVisibility(View.VISIBLE);
        DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
        VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
        QueryBuilder<VideoInfo> queryBuilder = videoInfoDao.queryBuilder();
        // Joins VideoInfo to VideoCache on the cache row's VideoInfoID, keeping only live-type
        // rows for the current user.
        queryBuilder.join(VideoCache.class, VideoCacheDao.Properties.VideoInfoID)
                .where(
                        VideoCacheDao.Properties.UserID.eq(OPlayerApplication.getUserID()),
                        VideoCacheDao.Properties.Type.eq(TypeInfo.TYPE_LIVE));
        List<VideoInfo> videoInfos = queryBuilder.list();
        for (VideoInfo videoInfo : videoInfos) {
            videos.add(videoInfo.toVideo());
        }
        mTotalSize = videos.size();
        // With an empty cache, the loading panel stays visible until the server answers.
        if (mTotalSize > 0) {
            dealWithInitData();
        }
        freshUI(true);
    }

    /**
     * Fetches one page of live videos. isUp true asks from offset 0 and replaces the list; false
     * asks from the current list size and appends. Example: with 20 videos shown, a pull up asks
     * for Constant.DEFAULT_NUM items starting at 20. With no connection, nothing is sent.
     */
    private void freshUI(final boolean isUp) {
        if (!ConnectionDetector.getConnectionDetector(getActivity()).isConnectingToInternet()) {
            dealWithNoInternet();
            return;
        }
        int startNo;
        if (isUp) {
            startNo = 0;
        } else {
            startNo = videos.size();
        }
        WsViewHelper wsViewHelper = WsViewHelper.getInstance();
        mOnGetVideoCompleteListener = new OnGetVideoCompleteListener() {
            @Override
            public void onSuccess(ResponseInfo result) {
                // The pull indicator is closed on every success, whatever the result holds.
                mPullRefreshListView.onRefreshComplete();
                ArrayList<Video> pageVideos = new ArrayList<Video>();
                int size = result.getResult().size();
                for (int i = 0; i < size; i++) {
                    pageVideos.add(new Video(
                            result.getResult().get(i)));
                }
                mTotalSize = result.getTotalSize();
                if (isUp) {
                    videos = pageVideos;
                    if (videos.isEmpty()) {
                        dealWithNoContent();
                    } else {
                        dealWithInitData();
                    }
                } else {
                    // An empty later page only shows a toast; the list and the cache are left
                    // unchanged.
                    if (pageVideos.isEmpty()) {
                        dealWithNoMoreData();
                    } else {
                        dealWithChangeData(pageVideos);
                    }
                }
            }

            @Override
            public void onFail(int errorNo, String errorMsg) {
                // The two account errors send the user back to login; every other error code is
                // handled as a timeout.
                if (errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD) {
                    dealWithLoginFail();
                } else {
                    dealWithTimeOut();
                }
            }
        };
        wsViewHelper.getLiveList(startNo, Constant.DEFAULT_NUM, mOnGetVideoCompleteListener);
    }

    private void dismissProgressDialog() {
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
    }

    private void initListener() {
        // Opening a row reloads the video from the database by id and type, so the status check
        // and the data passed to PlayActivity come from the stored VideoInfo rather than from the
        // list item. A finished live only shows a toast; any other video opens PlayActivity with
        // the video as a serializable extra and waits for a result.
        lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Video video = (Video) parent.getAdapter().getItem(position);
                DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
                VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
                VideoInfo videoInfo = videoInfoDao.getVideoInfo(video.getId(), video.getType());
                video = videoInfo.toVideo();
                if (video.getStatus() == Constant.STATUS_LIVE_FINISH) {
                    mToast.setText(R.string.state_finish);
                    mToast.show();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("video", video);
                Intent intent = new Intent(getActivity(), PlayActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                freshUI(true);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                freshUI(false);
            }

        });
        // Pauses Universal Image Loader requests while the list scrolls and while it flings.
        lvVideos.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true));
    }

    /**
     * Forwards a URI to the interaction listener if one is set; onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Removing the pending tick ends the countdown chain; without it, the handler would keep
     * reposting after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(REFRESH_LIVE_START_TIME);
    }

    /**
     * When playback returns with RESULT_OK, copies the played time and last play time from the
     * returned video into the stored VideoInfo with the same id and type. Other results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "onActivityResult");
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Video tVideo = (Video) data
                    .getSerializableExtra("video");
            DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
            VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
            VideoInfo tVideoInfo = videoInfoDao.getVideoInfo(tVideo.getId(), tVideo.getType());
            tVideoInfo.setPlayedTime(tVideo.getPlayedTime());
            tVideoInfo.setLastPlayTime(tVideo.getLastPlayTime());
            videoInfoDao.update(tVideoInfo);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
