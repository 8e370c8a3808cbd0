/*
 * Keeps one keyword field and hands each search, with the current type, to whichever fragment is
 * showing. The page starts with SearchAllFragment. When that fragment reports a category through
 * onChangeFragment, a SearchVideosFragment is added on top and the last keyword is searched again
 * in that category. Back returns to the all-results fragment and resets the type, and a second
 * back finishes the page.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.fragment.BaseFragment;
import com.nordarex.yzvideo.yzvideo.fragment.SearchAllFragment;
import com.nordarex.yzvideo.yzvideo.fragment.SearchVideosFragment;

/**
 * 搜索界面：先显示SearchAllFragment，点击某一类的"更多"后显示SearchVideosFragment
 */
public class SearchActivity extends FragmentActivity implements View.OnClickListener,
		SearchAllFragment.OnChangeFragmentListener {

	private EditText mEt_keyword;
	private SearchAllFragment mSearchAllFragment;
	private SearchVideosFragment mSearchVideosFragment;
	// 当前显示的Fragment，搜索交给它处理
	private BaseFragment mCurrentFragment;
	// 当前搜索类型：0为全部，1视频，2专辑，3直播
	private int mSearchType = 0;
	/**
	 * The last searched keyword, reused when switching to a category; null until the first search.
	 */
	private String mKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		mEt_keyword = (EditText) findViewById(R.id.activity_search_keyword);
		findViewById(R.id.activity_search_titleBar_return).setOnClickListener(this);
		findViewById(R.id.activity_search_button).setOnClickListener(this);
		// 键盘上的搜索键
		mEt_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					// Returning true consumes the search key.
					return true;
				}
				return false;
			}
		});

		mSearchAllFragment = SearchAllFragment.newInstance();
		mSearchAllFragment.setOnChangeFragmentListener(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.activity_search_content, mSearchAllFragment).commit();
		mCurrentFragment = mSearchAllFragment;
	}

	private void search() {
		mKeyword = mEt_keyword.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the fragment searches.
		imm.hideSoftInputFromWindow(mEt_keyword.getWindowToken(), 0);
		mCurrentFragment.search(mKeyword, mSearchType);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_search_titleBar_return:
			onBackPressed();
			break;
		case R.id.activity_search_button:
			search();
			break;
		}
	}

	/**
	 * SearchAllFragment中点击"更多"：1视频，2专辑，3直播
	 */
	@Override
	public void onChangeFragment(int fragmentIndex) {
		mSearchType = fragmentIndex;
		// A new category fragment is made each time; the all-results fragment is hidden, not
		// removed, so its results stay.
		mSearchVideosFragment = SearchVideosFragment.newInstance();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().hide(mSearchAllFragment)
				.add(R.id.activity_search_content, mSearchVideosFragment).commit();
		// 立即执行，保证SearchVideosFragment的View已创建后再搜索
		fm.executePendingTransactions();
		mCurrentFragment = mSearchVideosFragment;
		mCurrentFragment.search(mKeyword, mSearchType);
	}

	@Override
	public void onBackPressed() {
		if (mCurrentFragment == mSearchVideosFragment) {
			// 从分类搜索返回到全部搜索
			getSupportFragmentManager().beginTransaction().remove(mSearchVideosFragment)
					.show(mSearchAllFragment).commit();
			// The reference is dropped and the type reset to 0, so the next search covers all
			// categories again.
			mSearchVideosFragment = null;
			mCurrentFragment = mSearchAllFragment;
			mSearchType = 0;
		} else {
			finish();
		}
	}
}
