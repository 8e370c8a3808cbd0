/*
 * Shows a splash image and, 1.5 seconds later, routes the user through one delayed handler
 * message. The target depends on two stored values: appStatus in the "apptag" preferences, which
 * is 0 until the guide has been completed, and the user ID held by OPlayerApplication. A first run
 * opens WelCome, a known user opens MainActivity, and anyone else opens Login.
 */
package com.nordarex.yzvideo.yzvideo.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.nordarex.yzvideo.yzvideo.MainActivity;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;

public class Launch extends Activity {
	// 关闭启动页并跳转
	private static final int CLOSE = 2;
	// 图片改变
	private static final int CHANG_IMAGE = 3;
	private ImageView imageview;
	private int[] image = new int[]{R.drawable.welcome};
	/**
	 * Delay in milliseconds between showing the splash and posting CLOSE.
	 */
	private long CLOSE_TIME = 1500;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE:
				// appStatus stays 0 until WelCome's click handler writes 1, so the guide keeps
				// reappearing until it has been finished once.
				SharedPreferences mSP = getSharedPreferences("apptag", Context.MODE_PRIVATE);
				int appStatus = mSP.getInt("appStatus", 0);
				if(appStatus == 0){
					Intent intent = new Intent(Launch.this, WelCome.class);
					startActivity(intent);
					finish();
				}else{
					// Login resets the ID to -1 and goIn sets a real row id, so only a completed
					// login in this process passes this check.
					if(OPlayerApplication.getUserID()>0){
						Intent intent = new Intent(Launch.this, MainActivity.class);
						startActivity(intent);
						finish();
					}else{
						Intent intent = new Intent(Launch.this, Login.class);
						startActivity(intent);
						finish();
					}
				}
				break;
			
			case CHANG_IMAGE:
				imageview.setImageResource(image[(int) (Math.random()*image.length)]);
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_rotate);
		imageview = (ImageView) findViewById(R.id.launch_rotate_image);
		imageview.setImageResource(image[0]);
		// All of the routing happens when this delayed CLOSE message arrives.
		handler.sendEmptyMessageDelayed(CLOSE, CLOSE_TIME);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the delay ends removes the pending CLOSE, so no new screen is started
		// from a destroyed activity.
		handler.removeMessages(CLOSE);
		handler.removeMessages(CHANG_IMAGE);
	}
}
