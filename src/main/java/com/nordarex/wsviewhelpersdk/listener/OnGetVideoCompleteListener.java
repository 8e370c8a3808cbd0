/*
 * Callback pair: success gives a ResponseInfo of video results, failure gives a code and message.
 */
package com.nordarex.wsviewhelpersdk.listener;

import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;

public interface OnGetVideoCompleteListener {
	void onSuccess(ResponseInfo responseInfo);

	void onFail(int errorCode,String errorMsg);
}
