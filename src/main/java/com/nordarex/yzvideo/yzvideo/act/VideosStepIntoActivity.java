/*
 * Opens one folder of the video library. The intent's "title" fills the title bar, and the back
 * button only finishes the activity. The intent's "videoPath" id goes to a VideosFragment placed
 * in the content container below the title bar, which shows that folder.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.fragment.VideosFragment;

/**
 * 视频库的二级目录：标题栏显示目录名，下面用VideosFragment显示该目录的内容
 */
public class VideosStepIntoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos_step_into);

		// 目录对应的本地VideoInfo id和目录名
		int videoPath = getIntent().getIntExtra("videoPath", -1);
		String title = getIntent().getStringExtra("title");

		TextView mTv_titleBar_title = (TextView) findViewById(R.id.activity_videos_step_into_titleBar_title);
		mTv_titleBar_title.setText(title);
		findViewById(R.id.activity_videos_step_into_titleBar_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The fragment is added into activity_videos_step_into_content from the layout set above,
		// so setContentView must run before this transaction.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.activity_videos_step_into_content, VideosFragment.newInstance(videoPath)).commit();
	}
}
