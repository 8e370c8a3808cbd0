/*
 * Runs one keyword search over three result kinds (videos, albums and lives) and shows each kind
 * in its own list, with a "more" link when the server reports more hits than the preview holds.
 * search fires three requests that share one SearchCompleteListener. That listener keeps each
 * answer until all three have arrived, then copies them into the fragment and posts drawing to the
 * handler. The handler also turns no-network, timeout and login failures into a toast, a retry
 * page or a switch to the login screen. onCreate must run before search, since it builds the
 * handler, and onCreateView must run before any message is handled, since the handlers touch the
 * views.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.app.Activity;
import android.content.Intent;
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

public class SearchAllFragment extends BaseFragment implements  AdapterView.OnItemClickListener {

    /**
     * Codes for handler messages. LOGIN_FAIL below is handled by the same switch, so all four
     * values must stay distinct.
     */
    private static final int INIT_DATA = 1;
    private static final int NO_INTERNET = 2;
    private static final int TIMEOUT = 3;

    private static final String SEARCH_START = "0";
    private static final String SEARCH_END = "2";
    protected static final int LOGIN_FAIL = 0;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View mViewLayout;
    /**
     * Results of the three lists: videos, albums, lives
     */
    private ArrayList<Video>[] videos = new ArrayList[3];

    private ListView mLV_Videos, mLV_Albums, mLV_Lives;

    private View mLayout_Videos_More,mLayout_Albums_More,mLayout_Lives_More;

    /**
     * Reassigned for each list that is shown, so after showData it refers only to the last list's
     * adapter.
     */
    private SearcherAdapter adapter;
    OnChangeFragmentListener onChangeFragmentListener;

    private Toast mToast;

    private LinearLayout mLY_Progress;
    private View mLY_NoContent;
    private ImageView mIv_NoContent_image;
    private TextView mTv_NoContent_text;
    /**
     * Identifies the latest search. Answers that reach an older listener never match this field
     * and are dropped.
     */
    private SearchCompleteListener searchCompleteListener;

    private Handler handler;

    private View mLayoutContent, mVideosLayout, mAlbumsLayout, mLivesLayout;
    /**
     * Hit counts reported by the server, which can exceed the number of items returned. Each is
     * compared with the preview size to decide whether its "more" link is shown.
     */
    private int videoTotalSize, albumTotalSize, liveTotalSize;

    /**
     * Kept so the retry tap on the no-content page can repeat the search.
     */
    private  String mCurrentSearchKey;

    /**
     * Checked again in onActivityResult to recognise what the player returns.
     */
    private static final int REQUEST_CODE = 0x88;

    public static SearchAllFragment newInstance() {
        return new SearchAllFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        // One Toast is reused, so a new message replaces the shown text rather than queuing
        // another toast.
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
    }

    private void initData() {
        for (int i = 0; i < videos.length; i++) {
            videos[i] = new ArrayList<Video>();
        }

        // Built on the thread that runs onCreate, which is the main thread, so work posted from
        // the network callbacks reaches the views there.
        handler = new Handler () {
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case INIT_DATA:
                        showData();
                        break;
                    case NO_INTERNET:
                        // Only the spinner is hidden; whatever content or empty page was showing
                        // stays.
                        hideProgress();
                        mToast.setText(R.string.no_internet);
                        mToast.show();
                        break;
                    case TIMEOUT :
                        dealWithTimeOut();
                        break;
                    case LOGIN_FAIL:
                        // The message may arrive after the fragment has left its activity, or after
                        // an earlier one closed it. In that case nothing is done.
                        if (getActivity() != null && !getActivity().isFinishing()){
                            mToast.setText(R.string.login_fail);
                            mToast.show();
                            // Marks the active user's status as 0 and saves it before opening
                            // Login and finishing this activity.
                            DaoSession tSession = OPlayerApplication.getDaoSession(getActivity());
                            UserDao tDao = tSession.getUserDao();
                            User tUser = tDao.getActiveUser();
                            tUser.setStatus(0);
                            tDao.update(tUser);
                            Intent tIntent = new Intent(getActivity(),Login.class);
                            startActivity(tIntent);
                            getActivity().finish();
                        }
                        break;
                }
            }

        };
    }

    private void showData() {
        if(getActivity() != null){
            hideProgress();

            // No results in any of the three lists: show the empty page
            if ((videos[0] == null || videos[0].size()<1) && (videos[1] == null || videos[1].size()<1) && (videos[2] == null || videos[2].size()<1)){
                mLayoutContent.setVisibility(View.GONE);
                mIv_NoContent_image.setBackgroundResource(R.drawable.search_no_video);
                mTv_NoContent_text.setText(R.string.search_no_result);
                mLY_NoContent.setVisibility(View.VISIBLE);
            } else {
                mLY_NoContent.setVisibility(View.INVISIBLE);
                mLayoutContent.setVisibility(View.VISIBLE);

                if (videos[0]!=null && videos[0].size()>=1) {
                    mVideosLayout.setVisibility(View.VISIBLE);

                    // Each list gets a fresh adapter before its height is fixed, because the
                    // height helper measures rows through the list's current adapter.
                    adapter = new SearcherAdapter(getActivity(),
                            videos[0]);
                    mLV_Videos.setAdapter(adapter);
                    setListViewHeightBasedOnChildren(mLV_Videos);
                    // For example, with a preview size of 3, a reported total of 10 shows the link
                    // and a total of 3 hides it.
                    if (videoTotalSize>Constant.SEARCH_ALL_DEFAULT_NUM)
                        mLayout_Videos_More.setVisibility(View.VISIBLE);
                    else
                        mLayout_Videos_More.setVisibility(View.GONE);
                } else {
                    mVideosLayout.setVisibility(View.GONE);
                }

                if (videos[1]!=null && videos[1].size()>=1) {
                    mAlbumsLayout.setVisibility(View.VISIBLE);

                    adapter = new SearcherAdapter(getActivity(),
                            videos[1]);
                    mLV_Albums.setAdapter(adapter);
                    setListViewHeightBasedOnChildren(mLV_Albums);
                    if (albumTotalSize>Constant.SEARCH_ALL_DEFAULT_NUM)
                        mLayout_Albums_More.setVisibility(View.VISIBLE);
                    else
                        mLayout_Albums_More.setVisibility(View.GONE);
                } else {
                    mAlbumsLayout.setVisibility(View.GONE);
                }

                if (videos[2]!=null && videos[2].size()>=1) {
                    mLivesLayout.setVisibility(View.VISIBLE);

                    adapter = new SearcherAdapter(getActivity(),
                            videos[2]);
                    mLV_Lives.setAdapter(adapter);
                    setListViewHeightBasedOnChildren(mLV_Lives);
                    if (liveTotalSize>Constant.SEARCH_ALL_DEFAULT_NUM)
                        mLayout_Lives_More.setVisibility(View.VISIBLE);
                    else
                        mLayout_Lives_More.setVisibility(View.GONE);
                } else {
                    mLivesLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Shows the "no server" page after a network timeout
     */
    private void dealWithTimeOut(){
        hideProgress();
        mLayoutContent.setVisibility(View.GONE);
        mIv_NoContent_image.setBackgroundResource(R.drawable.no_server);
        mTv_NoContent_text.setText("\u672a\u83b7\u53d6\u5230\u5185\u5bb9\n\u70b9\u51fb\u5c4f\u5e55\u91cd\u8bd5");
        mLY_NoContent.setVisibility(View.VISIBLE);
    }


    /** Sets the list height to the total height of its items */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // The cast means this only works on lists backed by SearcherAdapter. A list with no
        // adapter is left unchanged.
        SearcherAdapter listAdapter = (SearcherAdapter) listView
                .getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is inflated without a recycled view and measured with unspecified specs, so
            // it reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers between them. For example, three 100-pixel rows with a 2-pixel
        // divider give 304. showData calls this only for non-empty lists.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    /**
     * Must run after inflation. Every view field used elsewhere in this fragment is looked up
     * here.
     */
    private void initViews() {
        mLV_Videos = (ListView) mViewLayout.findViewById(R.id.fragment_search_all_list1);
        mLV_Albums = (ListView) mViewLayout.findViewById(R.id.fragment_search_all_list2);
        mLV_Lives = (ListView) mViewLayout.findViewById(R.id.fragment_search_all_list3);
        mLY_Progress = (LinearLayout) mViewLayout.findViewById(R.id.fragment_search_all_progress);
        mLY_NoContent = mViewLayout.findViewById(R.id.fragment_search_all_noContent);
        mIv_NoContent_image = (ImageView) mViewLayout.findViewById(R.id.fragment_search_all_noContent_image);
        mTv_NoContent_text = (TextView) mViewLayout.findViewById(R.id.fragment_search_all_noContent_text);
        mLayoutContent = mViewLayout.findViewById(R.id.fragment_search_all_content);
        mVideosLayout = mViewLayout.findViewById(R.id.fragment_search_all_videos);
        mAlbumsLayout = mViewLayout.findViewById(R.id.fragment_search_all_albums);
        mLivesLayout = mViewLayout.findViewById(R.id.fragment_search_all_Lives);
        mLayout_Videos_More = mViewLayout.findViewById(R.id.fragment_search_all_more1);
        mLayout_Albums_More = mViewLayout.findViewById(R.id.fragment_search_all_more2);
        mLayout_Lives_More = mViewLayout.findViewById(R.id.fragment_search_all_more3);
    }

    /**
     * Sets up the listeners
     */
    private void initListener() {
        
        // All three lists share onItemClick, which reads the tapped item from whichever adapter
        // sent the click.
        mLV_Lives.setOnItemClickListener(this);
        mLV_Videos.setOnItemClickListener(this);
        mLV_Albums.setOnItemClickListener(this);
        // The no-content page also serves as the retry target after a timeout or an empty result.
        // The type argument 0 is not used by search.
        mLY_NoContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry the last search
                search(mCurrentSearchKey, 0);
            }
        });

        // Index 1, 2 or 3 asks the host to open the full list of videos, albums or lives. With no
        // listener set, the tap does nothing.
        mLayout_Videos_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (onChangeFragmentListener != null)
                    onChangeFragmentListener.onChangeFragment(1);
            }
        });
        mLayout_Albums_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (onChangeFragmentListener != null)
                    onChangeFragmentListener.onChangeFragment(2);
            }
        });
        mLayout_Lives_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (onChangeFragmentListener != null)
                    onChangeFragmentListener.onChangeFragment(3);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        mViewLayout = inflater.inflate(
                R.layout.fragment_search_all, container, false);
        initViews();
        initListener();
        return mViewLayout;
    }


    private void showProgress(){
        // The empty page is hidden so it cannot sit over the spinner during a new search.
        mLY_NoContent.setVisibility(View.GONE);
        mLY_Progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        mLY_Progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Searches videos, albums and lives, three results each
     */
    @Override
    public void search(String keyword, int type) {

        // The offline check comes first, so mCurrentSearchKey keeps the previous keyword when
        // there is no network.
        if(!ConnectionDetector.getConnectionDetector(getActivity()).isConnectingToInternet()){
            handler.sendEmptyMessage(NO_INTERNET);
            return;
        }
        
        mCurrentSearchKey = keyword;

        // A blank keyword drops the current listener, so pending answers from an earlier search
        // are ignored. It then redraws whatever the three lists already hold.
        if (keyword == null || keyword.trim().equals("")) {
            searchCompleteListener = null;
            handler.sendEmptyMessage(INIT_DATA);
        } else {
            showProgress();

            WsViewHelper wsViewHelper = WsViewHelper.getInstance();
            // A new listener per search starts with all three slots null, so it waits for three
            // fresh answers.
            searchCompleteListener = new SearchCompleteListener();
            // Types 1, 2 and 3 match the cases in onSuccess. Each request asks for results from
            // offset 0, at most the preview size.
            wsViewHelper.search(1, keyword, 0, Constant.SEARCH_ALL_DEFAULT_NUM, searchCompleteListener);
            wsViewHelper.search(2, keyword, 0, Constant.SEARCH_ALL_DEFAULT_NUM, searchCompleteListener);
            wsViewHelper.search(3, keyword, 0, Constant.SEARCH_ALL_DEFAULT_NUM, searchCompleteListener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every list is backed by a SearcherAdapter of Video items, so the cast holds for all
        // three lists.
        Video tVideo = (Video) parent.getAdapter().getItem(position);

        // An album with a count below 1 shows a toast and opens nothing.
        if (tVideo.getType() == TypeInfo.TYPE_ALBUM && tVideo.getCount()<1) { // album without videos
            mToast.setText("\u8be5\u5217\u8868\u4e0b\u65e0\u89c6\u9891");
            mToast.show();
            return;
        }

        // The flag is set on the object before it is serialized into the intent, so the player
        // receives it.
        tVideo.setShowChangeBreakpointTips(1);
        Bundle bundle = new Bundle();
        bundle.putSerializable("video", tVideo);

        Intent intent = new Intent(getActivity(),
                PlayActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "onActivityResult");
        // Only an OK result from the player request is handled. The returned video is written with
        // updateOrInsert, so a video already stored is updated instead of duplicated.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Video tVideo = (Video) data.getSerializableExtra("video");
            DaoSession tSession = OPlayerApplication.getDaoSession(getActivity());
            VideoInfoDao tDao = tSession.getVideoInfoDao();
            tDao.updateOrInsert(tVideo);

        }
    }

    /**
     * Receives 1 for videos, 2 for albums and 3 for lives.
     */
    public interface OnChangeFragmentListener{
        void onChangeFragment(int fragmentIndex);
    }

    public void setOnChangeFragmentListener(OnChangeFragmentListener onChangeFragmentListener){
        this.onChangeFragmentListener = onChangeFragmentListener;
    }


    /**
     * Holds each kind's answer and total until the other two have arrived. The instance is
     * compared with the fragment's current listener before anything is published.
     */
    private class SearchCompleteListener implements OnGetVideoCompleteListener {

        int videoLibTotal, albumTotal, livesTotal;
        private ArrayList<Video> videoLib, album, lives;

        @Override
        public void onSuccess(ResponseInfo result) {
            // The response type picks which slot is filled. Any other type matches no case but
            // still goes on to the completeness check.
            int tType = result.getType();

            switch (tType) {
                case 1: // videos
                    videoLib = new ArrayList<Video>();
                    // The total is the server's full hit count, not the size of the returned page.
                    videoLibTotal = result.getTotalSize();
                    int videoLibSize = result.getResult().size();
                    for (int i = 0; i < videoLibSize; i++)
                        videoLib.add(new Video(result.getResult().get(i)));
                    break;
                case 2: // albums
                    album = new ArrayList<Video>();
                    albumTotal = result.getTotalSize();
                    int albumSize = result.getResult().size();
                    for (int i = 0; i < albumSize; i++)
                        album.add(new Video(
                                result.getResult().get(i)));
                    break;
                case 3: // lives
                    lives = new ArrayList<Video>();
                    livesTotal = result.getTotalSize();
                    int livesSize = result.getResult().size();
                    for (int i = 0; i < livesSize; i++)
                        lives.add(new Video(
                                result.getResult().get(i)));
                    break;
            }
            // Results are published only once all three types have answered, whatever order they
            // arrive in, and only by the listener of the latest search. The three lists and totals
            // are then swapped in together, and drawing is posted through the handler.
            if (videoLib != null && album != null && lives != null
                    && this == searchCompleteListener) { // all three searches have answered
                videos[0] = videoLib;
                videos[1] = album;
                videos[2] = lives;

                videoTotalSize = videoLibTotal;
                albumTotalSize = albumTotal;
                liveTotalSize = livesTotal;
                handler.sendEmptyMessage(INIT_DATA);
            }
        }

        @Override
        public void onFail(int errorNo, String errorMsg) {
            // A failure of any of the three requests posts its own message, so one search can post
            // up to three. User-missing and password errors lead to the login screen; every other
            // error shows the timeout page.
            Log.e("SearchAllFragment", errorMsg);

            if (errorNo == WsViewHelper.ERROR_NO_USER || errorNo == WsViewHelper.ERROR_PASSWORD)
                handler.sendEmptyMessage(LOGIN_FAIL);
            else
                handler.sendEmptyMessage(TIMEOUT);
        }
    }
}
