/*
 * Login callback: success carries no data, and failure gives an error code and message.
 */
package com.nordarex.wsviewhelpersdk.listener;

public interface OnLoginCompleteListener {

	void onLoginSuccess();
	
	void onLoginFail(int errorCode,String errorMsg);

}
