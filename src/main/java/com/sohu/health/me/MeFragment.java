/*
 * Builds the "me" tab, which shows the account name and avatar and routes each menu entry to
 * another screen. onCreateView wires every entry to onClick and fills in the header. onClick gates
 * some entries on login and records an analytics event for each known entry. The host can push
 * account changes through logonStatusChange. onResume redraws the avatar from the stored account
 * and the cached bitmap, so an avatar saved after a remote load appears on the next resume.
 */
package com.sohu.health.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.model.AccountModel;
import com.sohu.health.qanda.QandAHistoryActivity;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.StringUtils;
import com.sohu.health.util.ToastUtil;

/**
 * 个人信息fragment
 *
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Captured at the end of onCreateView; onClick, showLogin and the image callback all rely on
     * it, so they assume the view has been created.
     */
    private Context context;
    private ImageView avatarImageView;
    private TextView userName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate fragment_tab_me.xml file
        View rootView = inflater.inflate(R.layout.fragment_tab_me, container, false);
        //find views
        rootView.findViewById(R.id.btn_tab_me_avatar).setOnClickListener(this);
        rootView.findViewById(R.id.tv_tab_me_favo).setOnClickListener(this);
        rootView.findViewById(R.id.tv_me_tab_questions).setOnClickListener(this);
        rootView.findViewById(R.id.tv_me_tab_answers).setOnClickListener(this);
        rootView.findViewById(R.id.tv_tab_me_subscribe).setOnClickListener(this);
        rootView.findViewById(R.id.tv_tab_me_settings).setOnClickListener(this);
        rootView.findViewById(R.id.tv_tab_me_sport).setOnClickListener(this);
        avatarImageView = (ImageView) rootView.findViewById(R.id.iv_me_tab_avatar);
        userName = (TextView) rootView.findViewById(R.id.tv_me_tab_name);

        // The header uses the login flag from StatusHelper, while onResume decides from whether
        // AccountSP returns an account; the two sources can disagree.
        if (StatusHelper.isLogin(getActivity())) {
            AccountModel am = AccountSP.getInstance(getActivity()).getAccount();
            userName.setText("用户" + am.mAccount);
            // Only the avatar cached under the user id is shown here; no network load happens, so
            // with no cached bitmap the layout's default image stays.
            Bitmap bitmap = BitmapHelper.getInstance(getActivity()).getAvatar(am.mUserId);
            if (bitmap != null) {
                avatarImageView.setImageBitmap(bitmap);
            }
        } else {
            userName.setText("未登录");
        }

        context = getActivity();
        return rootView;
    }

    @Override
    public void onClick(View view) {
    	// Read on each click rather than cached, so a login or logout in another screen is
    	// reflected without recreating the fragment.
    	Boolean isLogin = StatusHelper.isLogin(context);
    	DebugLog.i("isLogin:"+isLogin);

        switch (view.getId()) {
            // Avatar, questions, answers and subscribe open their target only when logged in and
            // otherwise go to the login screen; favorites, sport and settings open regardless.
            case R.id.btn_tab_me_avatar:
                if (!isLogin) {
                	showLogin();
                } else {
                    Intent viewUserInfoIntent = new Intent(context, UniversalActivity.class);
                    viewUserInfoIntent.putExtra("action", "me_info");
                    startActivity(viewUserInfoIntent);
                }
                // The event is recorded whether or not the target opened; each entry has its own
                // event number (21, 23 to 27, 31).
                AnalyticsHelper.addCustomEvent(getActivity(), 21);
                break;
            case R.id.tv_me_tab_questions:
                if (isLogin) {
                	// The boolean picks the question history (true) or the answer history (false)
                	// in the same activity.
                	QandAHistoryActivity.start(getActivity(), true);
                } else {
                	showLogin();
                }
                AnalyticsHelper.addCustomEvent(getActivity(), 23);
                break;
            case R.id.tv_me_tab_answers:
                if (isLogin) {
                	QandAHistoryActivity.start(getActivity(), false);
                } else {
                	showLogin();
                }
                AnalyticsHelper.addCustomEvent(getActivity(), 24);
                break;
            case R.id.tv_tab_me_favo:
                // UniversalActivity chooses what to show from the "action" extra, here the
                // favorites page.
                Intent viewFavoriteIntent = new Intent(context, UniversalActivity.class);
                viewFavoriteIntent.putExtra("action", "favorite_fragment");
                startActivity(viewFavoriteIntent);
                AnalyticsHelper.addCustomEvent(getActivity(), 25);
                break;

            case R.id.tv_tab_me_subscribe:
                if (!isLogin) {
                	showLogin();
                } else {
                    Intent subscribeIntent = new Intent(context, SubscribeActivity.class);
                    startActivity(subscribeIntent);
                }
                AnalyticsHelper.addCustomEvent(getActivity(), 26);
                break;

            case R.id.tv_tab_me_sport:
                startActivity(new Intent(context, UniversalActivity.class).putExtra("action", "sport_fragment"));
                AnalyticsHelper.addCustomEvent(getActivity(), 27);
                break;

            case R.id.tv_tab_me_settings:
                startActivity(new Intent(context, SettingsActivity.class));
                AnalyticsHelper.addCustomEvent(getActivity(), 31);
                break;

            default:
                break;
        }
    }
    
    /**
     * Opens the account screen in login mode and also shows a reminder toast, so the user sees why
     * they were redirected.
     */
    private void showLogin() {
    	AccountActivity.start(context, "login");
    	ToastUtil.showMessage(context
                , R.string.remind_login_tip);
    }

    /**
     * A null model means logged out and restores the default name and image; a non-null model
     * shows the account alone, without the "用户" prefix used in onCreateView.
     */
    public void logonStatusChange(final AccountModel model) {
        if (model != null) {
            userName.setText(model.mAccount);
            // With no avatar URL it returns early, leaving whatever image is already displayed.
            if (StringUtils.isEmpty(model.mAvatarUrl))
                return;
            ImageLoader.getInstance().displayImage(model.mAvatarUrl, avatarImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Caches the downloaded avatar under the user id, which is where onCreateView
                    // and onResume look it up.
                    BitmapHelper.getInstance(context).saveAvatar(bitmap, model.mUserId);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {
            userName.setText("未登录");
            avatarImageView.setImageResource(R.drawable.info_avatar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the account on every resume so the avatar follows changes made in other
        // screens.
        AccountModel accountModel = AccountSP.getInstance(context).getAccount();
        if (accountModel != null) {
            Bitmap bitmap = BitmapHelper.getInstance(context).getAvatar(accountModel.mUserId);
            // A missing cached bitmap leaves the current image untouched rather than resetting it.
            if (bitmap != null) {
                avatarImageView.setImageBitmap(bitmap);
            }
        } else {
            avatarImageView.setImageResource(R.drawable.info_avatar);
        }
    }
}
