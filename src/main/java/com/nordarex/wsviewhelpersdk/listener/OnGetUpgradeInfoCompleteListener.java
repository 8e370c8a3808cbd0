/*
 * Callback pair for an upgrade query: success gives an UpgradeInfo, failure gives a code and
 * message.
 */
package com.nordarex.wsviewhelpersdk.listener;

import com.nordarex.wsviewhelpersdk.entity.UpgradeInfo;

public interface OnGetUpgradeInfoCompleteListener {

	void onSuccess(UpgradeInfo upgradeInfo);

	void onFail(int errorCode,String errorMsg);
	
}
