/*
 * Shows another user's profile: phone number, name, two percentage bars and an avatar.
 * onCreateView inflates the layout and caches every view, so it must run before onStart touches
 * them. onStart reads the user id from the hosting activity's intent, starts an asynchronous fetch
 * and shows any cached avatar at once. The network callback fills the views through updateUI.
 * Tapping the avatar opens the full-size image stored for the same id.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.LargeImageViewer;
import com.sohu.health.util.ToastUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class UserBehaviorInfoFragment extends BaseFragment implements View.OnClickListener {


    private TextView tv_num;
    private TextView tv_user_name;
    private ProgressBar pb_active_degree;
    private TextView tv_active_degree;
    private ProgressBar pb_adoption_rate;
    private TextView tv_adoption_rate;
    private ImageView iv_avatar;

    /**
     * Set in onStart and read later by onClick, so the avatar viewer always opens the image for
     * the id last loaded.
     */
    private String userId;

    /**
     * Kept after inflation so onStart can still look up the avatar shadow view.
     */
    private View fragmentView;

    public UserBehaviorInfoFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // 设置左上角标题
        getActivity().setTitle("用户信息");

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_avatar_info, container, false);

        tv_num = (TextView) fragmentView.findViewById(R.id.info_tv_phone_num);
        tv_user_name = (TextView) fragmentView.findViewById(R.id.info_tv_username);
        pb_active_degree = (ProgressBar) fragmentView.findViewById(R.id.info_progress_active_degree);
        // Makes the bar determinate so that the value passed to setProgress is actually drawn.
        pb_active_degree.setIndeterminate(false);
        tv_active_degree = (TextView) fragmentView.findViewById(R.id.info_tv_active_degree);
        pb_adoption_rate = (ProgressBar) fragmentView.findViewById(R.id.info_progress_adoption_rate);
        tv_adoption_rate = (TextView) fragmentView.findViewById(R.id.info_tv_adoption_rate);
        iv_avatar = (ImageView) fragmentView.findViewById(R.id.info_iv_avatar);

        // The fragment is the avatar's listener, and onClick picks the action by view id.
        iv_avatar.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onStart() {
        Activity activity = getActivity();
        if (activity != null) {
            // The id comes from the hosting activity's intent extra "id", not from fragment
            // arguments. If the extra is absent, null is passed on as is.
            userId = activity.getIntent().getStringExtra("id");
            // The request is asynchronous and runs on every onStart, so the data refreshes each
            // time the fragment becomes visible again.
            GetDataAndRefresh(userId);
            Bitmap avatar = BitmapHelper.getInstance(getActivity()).getAvatar(userId);
            if (avatar != null) {
                iv_avatar.setImageBitmap(avatar);
                // The shadow is hidden only when a cached bitmap exists; without one, the
                // placeholder keeps its shadow.
                fragmentView.findViewById(R.id.info_iv_avatar_shadow).setVisibility(View.GONE);
            }
        }
        super.onStart();
    }


    /**
     * 刷新用户数据
     *
     * @param userName        用户名
     * @param num             电话号码
     * @param active_degree   活跃度
     * @param adoption_rate   采纳率
     */
    private void updateUI(String userName, String num, int active_degree, int adoption_rate) {
        tv_user_name.setText(userName);
        tv_num.setText(num);

        // The label adds a percent sign to the raw value, e.g. 45 shows as 积极度：45%.
        pb_active_degree.setProgress(active_degree);
        tv_active_degree.setText("积极度：" + active_degree + "%");

        pb_adoption_rate.setProgress(adoption_rate);
        tv_adoption_rate.setText("采纳率：" + adoption_rate + "%");
    }


    /**
     * 通过网络获取数据，刷新界面
     *
     * @param id 用户id
     */
    private void GetDataAndRefresh(String id) {
        // The UI changes only when the response code is 0. A failed request shows the network
        // error tip, and the views keep whatever they showed before.
        QuestionNetwork.getInstance().getUserBehavior(id, AccountSP.getInstance(getActivity()).getToken(), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {

                    // Only user_name is checked for JSON null. mobile_num, positive_degree and
                    // adopted_degree are read directly and are expected to be present.
                    String num = jsonObject.get("data").getAsJsonObject().get("mobile_num").getAsString();
                    // A JSON null name becomes an empty string, which blanks the name view.
                    String userName = jsonObject.get("data").getAsJsonObject().get("user_name").isJsonNull()
                            ? ""
                            : jsonObject.get("data").getAsJsonObject().get("user_name").getAsString();
                    int active = jsonObject.get("data").getAsJsonObject().get("positive_degree").getAsInt();
                    int adoption = jsonObject.get("data").getAsJsonObject().get("adopted_degree").getAsInt();
                    updateUI(userName, num, active, adoption);
                }


            }

            @Override
            public void failure(RetrofitError error) {
                ToastUtil.showMessage(getActivity(), R.string.network_error_tip);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_iv_avatar:
                // Opens the viewer on the local path of the avatar-type image for the current
                // userId.
                LargeImageViewer.startViewer(getActivity(), BitmapHelper.getInstance(getActivity()).getImagePath
                        (BitmapHelper.IMAGE_TYPE_AVATAR, userId));
                break;
        }
    }
}
