/*
 * A base callback that turns errors into toasts. A body whose code is not ErrorCode.CODE_SUCCESS
 * goes to InvalidHandler, and a transport failure is logged and shows the network error string.
 * Both paths then complete the optional PullToLoadView.
 */
package com.sohu.health.network;

import android.content.Context;

import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;
import com.srx.widget.PullToLoadView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseNetworkCallback implements Callback<JsonObject> {
    private Context mContext;
    /**
     * Null when the one-argument constructor is used, and then setComplete does nothing.
     */
    private PullToLoadView mPullLoadView;

    public BaseNetworkCallback(Context context){
        mContext = context;
    }

    public BaseNetworkCallback(Context context, PullToLoadView view){
        mContext = context;
        mPullLoadView = view;
    }

    @Override
    public void success(JsonObject jsonObject, Response response) {
        if (jsonObject.get("code").getAsInt() != ErrorCode.CODE_SUCCESS){
            InvalidHandler.invalidDeal(mContext, jsonObject);
            setComplete();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        DebugLog.e(error.toString());
        ToastUtil.showMessage(mContext, mContext.getResources().getString(R.string.network_error_tip));
        setComplete();
    }

    private void setComplete() {
        if (mPullLoadView != null){
            mPullLoadView.setComplete();
        }
    }

}
