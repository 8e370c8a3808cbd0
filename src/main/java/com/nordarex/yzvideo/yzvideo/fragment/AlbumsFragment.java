/*
 * Shows the signed-in user's album list in a pull-to-refresh grid, filled first from the local
 * greenDAO cache and then from the server through WsViewHelper. onCreateView finds the views and
 * calls showProgressDialog, which reads cached album rows into `videos`, shows them if there are
 * any, and then calls freshUI(true). Pull-down and the empty-state panel also call freshUI(true),
 * while pull-up calls freshUI(false) to fetch the next page. The server's reply is passed to a
 * dealWith method, which updates the cache tables and switches between three panels: the loading
 * layout, the grid and the empty-state panel. Tapping an album rereads its stored row and opens
 * PlayActivity, and a successful result writes play progress back into that row.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nordarex.wfsimope.net.ConnectionDetector;
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.adapter.ChannelGridViewAdapter;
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
 * A simple {@link android.support.v4.app.Fragment} subclass that shows the album list.
 * Use the {@link AlbumsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AlbumsFragment extends Fragment {
    /**
     * Argument keys for the bundle built by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code passed to startActivityForResult when PlayActivity opens, and matched in
     * onActivityResult to decide which results to handle.
     */
    private static final int REQUEST_CODE = 0x88;

    private String mParam1;
    private String mParam2;
    private Video mCurrentVideo;

    private OnFragmentInteractionListener mListener;
    private PullToRefreshGridView mPullRefreshGridView;
    private OnGetVideoCompleteListener mOnGetVideoCompleteListener;
    private ChannelGridViewAdapter adapter;
    /**
     * Rows shown in the grid, in grid order, so an item click's position indexes straight into
     * this list; freshUI(true) replaces the list object, while a pull-up page is appended to it.
     */
    private ArrayList<Video> videos = new ArrayList<Video>();

    /**
     * Created once in onCreate and reused through setText, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast mToast;

    /**
     * Holds the cached row count after showProgressDialog, and the server-reported total after
     * each successful reply.
     */
    private int mTotalSize = 0;

    private View mViewLayout;

    private GridView lvVideos;
    private LinearLayout yzvideo_main_pull_refresh_view, yzvideo_dialog_rl;
    private RelativeLayout yzvideo_nocontent;
    private TextView yzvideo_main_noContent_tv1;
    private ImageView yzvideo_main_nowifi;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AlbumsFragment.
     */
    public static AlbumsFragment newInstance(String param1, String param2) {
        AlbumsFragment fragment = new AlbumsFragment();
        // The values go into the arguments bundle because the framework recreates fragments
        // through the public no-argument constructor and restores only these arguments.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * 回到登陆界面
     */
    private void dealWithLoginFail() {
        // Server callbacks can arrive after the fragment has left its activity, or after an earlier
        // one closed it; without a live activity there is no context for the DAO or the intent.
        if (null != getActivity() && !getActivity().isFinishing()) {
            mToast.setText(R.string.login_fail);
            mToast.show();
            DaoSession tDaoSession = OPlayerApplication.getDaoSession(getActivity());
            UserDao tUserDao = tDaoSession.getUserDao();
            User tUser = tUserDao.getActiveUser();
            tUser.setStatus(0);
            tUserDao.update(tUser);
            Intent tIntent = new Intent(getActivity(), Login.class);
            startActivity(tIntent);
            getActivity().finish();
        }
    }

    /**
     * 不再加载数据
     */
    private void dealWithNoMoreData() {
        if (null != getActivity()) {
            // A pull-up that returned no rows only stops the spinner and reports it; the list and
            // cache stay as they are.
            mPullRefreshGridView.onRefreshComplete();
            mToast.setText(R.string.no_more_data);
            mToast.show();
        }
    }

    /**
     * 更新数据
     *
     * @param moreVideos
     */
    private void dealWithChangeData(final ArrayList<Video> moreVideos) {
        if (null != getActivity()) {
            // Handles a non-empty pull-up page: it ends the spinner, caches the page, then appends
            // the page to `videos` and notifies the adapter that dealWithInitData created.
            mPullRefreshGridView.onRefreshComplete();
            DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
            final VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
            final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
            // runInTx commits all row writes for the page as one transaction instead of one per
            // insert.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    for (Video video : moreVideos) {
                        // Lookup is by the pair (VideoID, Type); reusing a found row keeps its
                        // primary key, so insertOrReplace overwrites that row instead of adding a
                        // second one for the same video.
                        VideoInfo vi = videoInfoDao.queryBuilder().where(
                                VideoInfoDao.Properties.VideoID.eq(video.getId()),
                                VideoInfoDao.Properties.Type.eq(video.getType()))
                                .unique();
                        if (null == vi) {
                            vi = new VideoInfo(video.getVideo());
                        } else {
                            vi.updateFromServer(video.getVideo());
                        }
                        vi.setUserID(OPlayerApplication.getUserID());
                        videoInfoDao.insertOrReplace(vi);
                        // The VideoCache row links this user and type to the VideoInfo id, which
                        // is read after insertOrReplace so that a newly inserted row already
                        // carries its generated key; showProgressDialog joins on these rows.
                        VideoCache videoCache = new VideoCache();
                        videoCache.setType(video.getType());
                        videoCache.setUserID(OPlayerApplication.getUserID());
                        videoCache.setVideoInfoID(vi.getId());
                        videoCacheDao.insert(videoCache);
                    }
                }
            });
            // The list grows only after the transaction returns, so if runInTx throws, the grid
            // does not show rows that were never cached.
            videos.addAll(moreVideos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新界面
     */
    private void dealWithInitData() {
        if (null != getActivity()) {
            // Called with a full first page or with the cached rows: it rebuilds this user's album
            // cache from `videos`, then rebinds the grid.
            mPullRefreshGridView.onRefreshComplete();
            DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
            final VideoCacheDao videoCacheDao = daoSession.getVideoCacheDao();
            final VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    // album cache entries are stored with type 2
                    videoCacheDao.queryBuilder().where(
                            VideoCacheDao.Properties.Type.eq(TypeInfo.TYPE_ALBUM),
                            VideoCacheDao.Properties.UserID.eq(OPlayerApplication.getUserID()))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities();
                    // The delete above removes only VideoCache link rows; VideoInfo rows survive
                    // and are updated in place, so fields written by onActivityResult stay on them
                    // unless updateFromServer changes them.
                    for (Video video : videos) {
                        VideoInfo vi = videoInfoDao.queryBuilder().where(
                                VideoInfoDao.Properties.VideoID.eq(video.getId()),
                                VideoInfoDao.Properties.Type.eq(video.getType()))
                                .unique();
                        if (null == vi) {
                            vi = new VideoInfo(video.getVideo());
                        } else {
                            vi.updateFromServer(video.getVideo());
                        }
                        vi.setUserID(OPlayerApplication.getUserID());
                        videoInfoDao.insertOrReplace(vi);
                        VideoCache videoCache = new VideoCache();
                        videoCache.setType(video.getType());
                        videoCache.setUserID(OPlayerApplication.getUserID());
                        videoCache.setVideoInfoID(vi.getId());
                        videoCacheDao.insert(videoCache);
                    }
                }
            });
            // A new adapter is built because freshUI(true) replaces `videos` with a fresh list
            // object, and the previous adapter was built over the old one.
            adapter = new ChannelGridViewAdapter(getActivity(), videos);
            lvVideos.setAdapter(adapter);
            adapter.changeData(videos);
            // Focus and selection go back to the first item, so after a pull-down refresh the grid
            // starts at the top.
            lvVideos.requestFocus();
            lvVideos.setSelected(true);
            lvVideos.setSelection(0);
            yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
            yzvideo_nocontent.setVisibility(View.INVISIBLE);
            yzvideo_main_pull_refresh_view.setVisibility(View.VISIBLE);
            dismissProgressDialog();
        }
    }

    /**
     * 请求超时
     */
    private void dealWithTimeOut() {
        // With nothing on screen the no-server panel replaces the grid; if rows are already shown
        // they stay, and only a toast reports the time-out.
        if (null != getActivity()) {
            mPullRefreshGridView.onRefreshComplete();
            yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
            if (null == videos || videos.size() < 1) {
                yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
                yzvideo_main_nowifi.setImageResource(R.drawable.no_server);
                yzvideo_main_noContent_tv1.setText(R.string.time_out);
                yzvideo_nocontent.setVisibility(View.VISIBLE);
            } else {
                mToast.setText(R.string.time_out_toast);
                mToast.show();
            }
        }
    }

    /**
     * 专辑列表为空
     */
    private void dealWithNoContent() {
        // Reached only from a successful refresh that returned zero rows; the grid is hidden even
        // if cached rows were on it, and tapping the no-album panel retries.
        mPullRefreshGridView.onRefreshComplete();
        yzvideo_main_nowifi.setImageResource(R.drawable.no_list);
        yzvideo_main_noContent_tv1.setText(R.string.no_album);
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
        yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
        yzvideo_nocontent.setVisibility(View.VISIBLE);
    }

    /**
     * 没有对应的网络
     */
    private void dealWithNoInternet() {
        // Same split as dealWithTimeOut: an empty list gets the full no-internet panel, otherwise
        // rows stay visible and a toast is shown.
        if (null != getActivity()) {
            mPullRefreshGridView.onRefreshComplete();
            yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
            if (null == videos || videos.size() < 1) {
                yzvideo_main_nowifi.setImageResource(R.drawable.no_wifi);
                yzvideo_main_noContent_tv1.setText(R.string.no_internet_content);
                yzvideo_main_pull_refresh_view.setVisibility(View.INVISIBLE);
                yzvideo_nocontent.setVisibility(View.VISIBLE);
            } else {
                mToast.setText(R.string.no_internet);
                mToast.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mViewLayout = inflater.inflate(R.layout.fragment_albums, container, false);
        // Each inflation reruns initViews, which also starts loading, so every new view loads the
        // cache and requests the server again.
        initViews();
        return mViewLayout;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // These lookups must finish before showProgressDialog runs at the end of this method,
        // because the dealWith methods it may call use these views.
        yzvideo_dialog_rl = (LinearLayout) mViewLayout.findViewById(R.id.yzvideo_main_dialog_rl);
        yzvideo_main_pull_refresh_view = (LinearLayout) mViewLayout.findViewById(R.id.yzvideo_main_pull_refresh_view);
        yzvideo_nocontent = (RelativeLayout) mViewLayout.findViewById(R.id.yzvideo_main_nocontent);
        yzvideo_main_nowifi = (ImageView) mViewLayout.findViewById(R.id.yzvideo_main_nowifi);
        yzvideo_main_noContent_tv1 = (TextView) mViewLayout.findViewById(R.id.yzvideo_tvshow_tv1);
        yzvideo_nocontent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the panel is visible: with no connection it redraws the
                // no-internet panel, otherwise it swaps the panel for the loading layout and
                // reloads from offset 0.
                if (yzvideo_nocontent.isShown()) {
                    boolean isInternetPresent = ConnectionDetector.getConnectionDetector(getActivity()).isConnectingToInternet();
                    if (!isInternetPresent) {
                        dealWithNoInternet();
                    } else {
                        yzvideo_nocontent.setVisibility(View.INVISIBLE);
                        yzvideo_dialog_rl.setVisibility(View.VISIBLE);
                        freshUI(true);
                    }
                }
            }
        });
        mPullRefreshGridView = (PullToRefreshGridView) mViewLayout.findViewById(R.id.yzvideo_main_MyGridView);
        // BOTH turns on pull-down and pull-up; the OnRefreshListener2 in initListener sends them
        // to freshUI(true) and freshUI(false).
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
        lvVideos = mPullRefreshGridView.getRefreshableView();
        lvVideos.setSelector(new ColorDrawable(Color.TRANSPARENT));

        initListener();

        showProgressDialog();
    }

    /**
     * 显示加载动画
     */
    private void showProgressDialog() {
        // Besides showing the loading layout, it reads the cached albums by joining VideoInfo with
        // this user's VideoCache rows of album type.
        yzvideo_dialog_rl.setVisibility(View.VISIBLE);
        DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
        VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
        QueryBuilder<VideoInfo> queryBuilder = videoInfoDao.queryBuilder();
        queryBuilder.join(VideoCache.class, VideoCacheDao.Properties.VideoInfoID)
                .where(VideoCacheDao.Properties.UserID.eq(OPlayerApplication.getUserID()),
                        VideoCacheDao.Properties.Type.eq(TypeInfo.TYPE_ALBUM));
        List<VideoInfo> videoInfos = queryBuilder.list();
        for (VideoInfo videoInfo : videoInfos) {
            videos.add(videoInfo.toVideo());
        }
        mTotalSize = videos.size();
        // With cached rows the grid appears at once; otherwise the loading layout stays up until
        // the server replies.
        if (mTotalSize > 0)
            dealWithInitData();

        // The server fetch runs in both cases, and a successful reply replaces whatever the cache
        // showed.
        freshUI(true);
    }

    /**
     * isUp true requests from offset 0 and replaces the list; false requests from offset
     * videos.size(). For example, with 20 rows shown it asks for Constant.DEFAULT_NUM albums
     * starting at 20 and appends them.
     */
    private void freshUI(final boolean isUp) {
        boolean isInternetPresent = ConnectionDetector.getConnectionDetector(getActivity()).isConnectingToInternet();
        if (!isInternetPresent) {
            dealWithNoInternet();
        } else {
            int startNo;
            if (isUp) {
                startNo = 0;
            } else {
                startNo = videos.size();
            }
            WsViewHelper wsViewHelper = WsViewHelper.getInstance();
            // A new listener is built for each call and captures that call's isUp, so each reply
            // is treated as a refresh or as load-more according to the request that produced it.
            mOnGetVideoCompleteListener = new OnGetVideoCompleteListener() {

                @Override
                public void onSuccess(ResponseInfo tResponseInfo) {
                    ArrayList<Video> pageVideos = new ArrayList<Video>();
                    int size = tResponseInfo.getResult().size();
                    for (int i = 0; i < size; i++) {
                        pageVideos.add(new Video(tResponseInfo.getResult().get(i)));
                    }
                    mTotalSize = tResponseInfo.getTotalSize();
                    if (isUp) {
                        videos = pageVideos;
                        if (videos.isEmpty()) {
                            dealWithNoContent();
                        } else {
                            dealWithInitData();
                        }
                    } else {
                        if (pageVideos.isEmpty()) {
                            dealWithNoMoreData();
                        } else {
                            dealWithChangeData(pageVideos);
                        }
                    }
                }

                @Override
                public void onFail(int tErrorNo, String tErrorMsg) {
                    // Only these two error numbers send the user back to Login; every other
                    // failure is shown as a time-out.
                    if (tErrorNo == WsViewHelper.ERROR_NO_USER || tErrorNo == WsViewHelper.ERROR_PASSWORD) {
                        dealWithLoginFail();
                    } else {
                        dealWithTimeOut();
                    }
                }
            };
            wsViewHelper.getAlbumList(startNo, Constant.DEFAULT_NUM, mOnGetVideoCompleteListener);
        }
    }

    /**
     * 去掉加载动画
     */
    private void dismissProgressDialog() {
        yzvideo_dialog_rl.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置监听事件
     */
    private void initListener() {
        lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // onActivityResult saves play progress to the database but not to `videos`, so the
                // row is reread by id and type to pass the latest progress to PlayActivity.
                mCurrentVideo = videos.get(position);
                DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
                VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
                VideoInfo videoInfo = videoInfoDao.getVideoInfo(mCurrentVideo.getId(), mCurrentVideo.getType());
                mCurrentVideo = videoInfo.toVideo();
                // An album with a zero count shows a toast instead of opening the player.
                if (null == mCurrentVideo || mCurrentVideo.getCount() == 0) {
                    mToast.setText("该列表下无视频");
                    mToast.show();
                } else {
                    mCurrentVideo.setShowChangeBreakpointTips(1);
                    Intent intent = new Intent(getActivity(), PlayActivity.class);
                    Bundle bl = new Bundle();
                    bl.putSerializable("video", mCurrentVideo);
                    intent.putExtras(bl);
                    // It is started for a result so that the progress returned with RESULT_OK
                    // reaches onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                freshUI(true);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                freshUI(false);
            }

        });
        // With both flags true, Universal Image Loader pauses loading while the grid scrolls or
        // flings and resumes when it settles.
        lvVideos.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }


    public void onButtonPressed(Uri uri) {
        // Forwards only while a listener is set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "onActivityResult");
        // Only REQUEST_CODE with RESULT_OK is handled: the returned Video's played time, last play
        // time and played video id are copied onto the stored row, which the next item click
        // rereads.
        switch (requestCode) {
            case REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Video tVideo = (Video) data.getSerializableExtra("video");
                        DaoSession daoSession = OPlayerApplication.getDaoSession(getActivity());
                        VideoInfoDao videoInfoDao = daoSession.getVideoInfoDao();
                        VideoInfo tVideoInfo = videoInfoDao.getVideoInfo(tVideo.getId(), tVideo.getType());
                        tVideoInfo.setPlayedTime(tVideo.getPlayedTime());
                        tVideoInfo.setLastPlayTime(tVideo.getLastPlayTime());
                        tVideoInfo.setPlayedVideoID(tVideo.getPlayedVideoID());
                        videoInfoDao.update(tVideoInfo);
                        break;
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach stops the fragment holding the old activity; after this,
        // onButtonPressed does nothing.
        mListener = null;
    }

    /**
     * Callback for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
