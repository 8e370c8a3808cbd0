/*
 * Shows the About screen, whose update row follows a marker file at Constant.UPDATE_VERSION: when
 * the file exists the new-version dot and tip are visible, and otherwise they are hidden. Tapping
 * the row runs the inherited check, getVersionID then go, and swaps the dot for a progress bar
 * while the row is disabled. The base class later calls back on the main thread into noNeedUpdata,
 * updataTimeOut or showUpdataDialog, and each of these hides the progress bar and re-enables the
 * row. The other rows close the screen or open WelCome with a "type" extra that selects about or
 * welcome content.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.launch.WelCome;

import java.io.File;

/**
 * Activity：关于
 */
public class AboutActivity extends BaseUpdateAct {

    /**
     * 新版本提示View
     */
    private View mLayout_update;
    /**
     * 新版本提示圆点ImageView
     */
    private ImageView mIv_UpdateImage;
    /**
     * 新版本提示TextView
     */
    private TextView mTv_UpdateTip;
    /**
     * 更新版本进度条ProgressBar
     */
    private ProgressBar mPb_UpdateProgress;

    /*
     * 初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate builds its message handler and then calls initVersion; this class
        // overrides that as a no-op, so no callback here can touch the view fields before initView
        // fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        mLayout_update = findViewById(R.id.activity_about_update);
        mTv_UpdateTip = (TextView) findViewById(R.id.activity_about_update_tip);
        mIv_UpdateImage = (ImageView) findViewById(R.id.activity_about_update_image);
        mPb_UpdateProgress = (ProgressBar) findViewById(R.id.activity_about_update_progress);

    }

    /**
     * @onClick：控件单击回调
     */
    public void onClick(View view) {

        // 判断点击位置
        switch (view.getId()) {
            case R.id.activity_about_titleBar_return:
                finish();
                break;
            case R.id.activity_about_about:
                Intent intent = new Intent(this, WelCome.class);
                intent.putExtra("type", Constant.TYPE_ABOUT);
                startActivity(intent);
                break;
            case R.id.activity_about_welcome:
                Intent intent2 = new Intent(this, WelCome.class);
                intent2.putExtra("type", Constant.TYPE_WELCOME);
                startActivity(intent2);
                break;
            case R.id.activity_about_update:// 点击更新版本
                try {
                    mIv_UpdateImage.setVisibility(View.INVISIBLE);
                    mTv_UpdateTip.setVisibility(View.INVISIBLE);
                    mPb_UpdateProgress.setVisibility(View.VISIBLE);
                    // Disabling the row stops repeated taps from starting parallel checks while
                    // one is running; each result callback below sets it enabled again.
                    mLayout_update.setEnabled(false);
                    try {
                        // getVersionID must run before go, because go compares the server's
                        // numbers against the fields that getVersionID fills.
                        getVersionID();
                        go();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void noNeedUpdata() {
        // 如果本地文件已存在则删掉
        File file = new File(Constant.UPDATE_VERSION);
        // Deleting the marker means later onResume and showAppnewImage calls hide the dot until a
        // new marker file appears.
        if (file.exists())
            file.delete();
        // 隐藏新版本小圆点
        mIv_UpdateImage.setVisibility(View.INVISIBLE);
        mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        mTv_UpdateTip.setVisibility(View.INVISIBLE);
        mLayout_update.setEnabled(true);
        Toast.makeText(AboutActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updataTimeOut() {
        // A timeout leaves the marker untouched, so the dot goes back to whatever was known before
        // the failed check.
        File file = new File(Constant.UPDATE_VERSION);
        if (file.exists()) {
            mIv_UpdateImage.setVisibility(View.VISIBLE);
            mTv_UpdateTip.setVisibility(View.VISIBLE);
        } else {
            mIv_UpdateImage.setVisibility(View.INVISIBLE);
            mTv_UpdateTip.setVisibility(View.INVISIBLE);
        }
        mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        mLayout_update.setEnabled(true);
        Toast.makeText(AboutActivity.this, "更新版本超时请稍后再试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Left empty, so opening this screen starts no automatic version check; a check happens only
     * from the update row.
     */
    @Override
    public void initVersion() {

    }

    /**
     * 显示新版本图标
     *
     */
    @Override
    public void showAppnewImage() {
        // Reached from the base dialog's ignore button; while the marker is present the dot comes
        // back, so the skipped version stays visible.
        File file = new File(Constant.UPDATE_VERSION);
        if (file.exists()) {
            mIv_UpdateImage.setVisibility(View.VISIBLE);
            mTv_UpdateTip.setVisibility(View.VISIBLE);
            mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        } else {
            mIv_UpdateImage.setVisibility(View.INVISIBLE);
            mTv_UpdateTip.setVisibility(View.INVISIBLE);
            mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the foreground, any leftover progress bar is cleared and
        // the dot is recomputed from the marker file.
        mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        File file = new File(Constant.UPDATE_VERSION);
        if (file.exists()) {
            mIv_UpdateImage.setVisibility(View.VISIBLE);
            mTv_UpdateTip.setVisibility(View.VISIBLE);
        } else {
            mIv_UpdateImage.setVisibility(View.INVISIBLE);
            mTv_UpdateTip.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    @Override
    public void showUpdataDialog() {
        // The progress state is cleared before the base builds the dialog; the base shows nothing
        // if the activity is finishing, but the row is re-enabled either way.
        mPb_UpdateProgress.setVisibility(View.INVISIBLE);
        mLayout_update.setEnabled(true);
        super.showUpdataDialog();
    }
}
