/*
 * Callbacks a play controller raises toward its host: DLNA dialog, full screen, channel change,
 * buffering, timeout, advertisement pauses and the open dialog.
 */
package com.nordarex.wfsimope.controller.listener;

public interface ControllerPlayListener {
	
	public void showDlnaDial();
	
	public void canclePlayView(long start_time, long end_time);

	public void changeFullScreen();

	void changerChannel(String path);

	boolean notControllPlay();

	void sendPlayTimeOutMessage();

	void showBuffText(long l);

	void pauseShowAD();

	void startAfterAD();

	void setActTime(long l, long l1);

	/**
	 * 显示/隐藏开通界面
	 */
	public void showHideAboutYzDialog(boolean isShow);

}
