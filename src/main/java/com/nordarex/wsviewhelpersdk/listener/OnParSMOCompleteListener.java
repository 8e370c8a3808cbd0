/*
 * Receives the outcome of SMO parsing: either a SmoInfo or an integer error code with a message.
 */
package com.nordarex.wsviewhelpersdk.listener;

import com.nordarex.wsviewhelpersdk.entity.SmoInfo;

/**
 * 解析SMO回调接口
 */

public interface OnParSMOCompleteListener {
    void onSuccess(SmoInfo smoInfo);

    void onFail(int errorCode, String errorMsg);
}
