/*
 * Shows and edits the signed-in account's profile. onCreateView first draws the PersonalInfo and
 * avatar stored on the device, then getMeInfo asks the server, and its answer is both stored and
 * drawn, with parseInfo turning the JSON into a PersonalInfo. Changing the avatar takes two
 * activity results in turn: the image picker's paths start the crop screen, and the crop screen's
 * PNG bytes go to changeAvatar. changeAvatar writes the local avatar file and then uploads that
 * same file. Network callbacks use mContext, which is set in onCreateView, so no request starts
 * before the view exists.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.model.PersonalInfo;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.ImagePickerActivity;
import com.sohu.health.util.StringUtils;
import com.sohu.health.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * 我的账户
 * Shows the account's personal info (GET /users/{id}, kept with AccountSP.putPersonalInfo),
 * changes the avatar (image picker, then the crop screen "avatar_edit_fragment", then the local
 * avatar file and PUT /users/{id} with the part "head_portrait"), opens the password reset and
 * logs out.
 */
public class MeInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code of the crop screen. onActivityResult tells this result from
     * ImagePickerActivity.REQUEST_IMAGE_PICKER by the number alone, so the two must differ.
     */
    private static final int REQUEST_AVATAR_EDIT = 11;

    /**
     * The host activity, kept for the network callbacks. These can run after the fragment is
     * detached, when getActivity() would return null.
     */
    private Context mContext;

    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvGender;
    private TextView tvAge;
    private TextView tvArea;
    private TextView tvThxNum;
    private TextView tvQuestionNum;
    private TextView tvAnswerNum;
    private TextView tvAcceptNum;

    public MeInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("我的账户");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View root = inflater.inflate(R.layout.fragment_me_info, container, false);
        ivAvatar = (ImageView) root.findViewById(R.id.iv_me_info_avatar);
        tvNickname = (TextView) root.findViewById(R.id.tv_me_info_nickname);
        tvGender = (TextView) root.findViewById(R.id.tv_me_info_gender);
        tvAge = (TextView) root.findViewById(R.id.tv_me_info_age);
        tvArea = (TextView) root.findViewById(R.id.tv_me_info_area);
        tvThxNum = (TextView) root.findViewById(R.id.tv_me_info_thx_num);
        tvQuestionNum = (TextView) root.findViewById(R.id.tv_me_info_question_num);
        tvAnswerNum = (TextView) root.findViewById(R.id.tv_me_info_answer_num);
        tvAcceptNum = (TextView) root.findViewById(R.id.tv_me_info_accept_num);

        root.findViewById(R.id.rl_me_info_avatar).setOnClickListener(this);
        root.findViewById(R.id.tv_me_info_reset_password).setOnClickListener(this);
        root.findViewById(R.id.btn_me_info_logout).setOnClickListener(this);

        // The stored info shows at once; the server's answer replaces it.
        PersonalInfo info = AccountSP.getInstance(mContext).getPersonalInfo();
        if (info != null) {
            showInfo(info);
        }

        // Without a stored account, nothing is requested and only the stored info, if any, is
        // shown.
        AccountModel account = AccountSP.getInstance(mContext).getAccount();
        if (account != null) {
            // The cached avatar is keyed by user id. When it is missing, getMeInfo may fill it
            // from the server.
            Bitmap avatar = BitmapHelper.getInstance(mContext).getAvatar(account.mUserId);
            if (avatar != null) {
                ivAvatar.setImageBitmap(avatar);
            }
            getMeInfo(account);
        }
        return root;
    }

    private void getMeInfo(final AccountModel account) {
        AccountNetwork.getInstance().getMeInfo(account.mUserId, account.mToken, new BaseNetworkCallback(mContext) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                // Only a success code changes anything; any other code leaves the stored and shown
                // info as they were.
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    PersonalInfo info = parseInfo(jsonObject.get("data").getAsJsonObject());
                    // The answer is stored even when the view is gone, so the next onCreateView
                    // starts from it.
                    AccountSP.getInstance(mContext).putPersonalInfo(info);
                    // Views are touched only while the fragment is added, because the callback can
                    // outlive the screen.
                    if (isAdded()) {
                        showInfo(info);
                        // Without a cached avatar the server's one is shown and cached.
                        if (BitmapHelper.getInstance(mContext).getAvatar(account.mUserId) == null
                                && !StringUtils.isEmpty(info.avatarUrl)) {
                            ImageLoader.getInstance().displayImage(info.avatarUrl, ivAvatar, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Saving the downloaded bitmap makes it the cached avatar, so
                                    // later opens show it at once and skip this download.
                                    BitmapHelper.getInstance(mContext).saveAvatar(loadedImage, account.mUserId);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the data object of GET or PUT /users/{id}. Missing or null texts become "", numbers 0.
     */
    private static PersonalInfo parseInfo(JsonObject data) {
        PersonalInfo info = new PersonalInfo();
        info.avatarUrl = getString(data, "head_portrait_url");
        info.nickName = getString(data, "user_name");
        info.gender = getInt(data, "gender");
        info.age = getInt(data, "age");
        info.area = getString(data, "area");
        info.thxNum = getInt(data, "thx_num");
        info.questionNum = getInt(data, "question_num");
        info.answerNum = getInt(data, "answer_num");
        info.acceptNum = getInt(data, "accept_num");
        return info;
    }

    private static String getString(JsonObject data, String key) {
        JsonElement element = data.get(key);
        return (element == null || element.isJsonNull()) ? "" : element.getAsString();
    }

    private static int getInt(JsonObject data, String key) {
        JsonElement element = data.get(key);
        // Missing or null numbers read as 0. showInfo treats 0 as not set for both age and gender.
        return (element == null || element.isJsonNull()) ? 0 : element.getAsInt();
    }

    private void showInfo(PersonalInfo info) {
        // An empty nickname, including the "" that parseInfo gives for a missing one, shows 未设置.
        tvNickname.setText(StringUtils.isEmpty(info.nickName) ? "未设置" : info.nickName);
        // 1 male, 2 female, anything else not set.
        switch (info.gender) {
            case 1:
                tvGender.setText("男");
                break;
            case 2:
                tvGender.setText("女");
                break;
            default:
                tvGender.setText("未设置");
                break;
        }
        // An age of 0 or below shows 未设置; for example, a missing age parsed as 0.
        tvAge.setText(info.age > 0 ? info.age + "" : "未设置");
        tvArea.setText(StringUtils.isEmpty(info.area) ? "未设置" : info.area);
        // The counts are shown as they are, 0 included.
        tvThxNum.setText(info.thxNum + "");
        tvQuestionNum.setText(info.questionNum + "");
        tvAnswerNum.setText(info.answerNum + "");
        tvAcceptNum.setText(info.acceptNum + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_me_info_avatar:
                AnalyticsHelper.addCustomEvent(getActivity(), 22);
                // The picker's answer is handled in onActivityResult under
                // ImagePickerActivity.REQUEST_IMAGE_PICKER.
                ImagePickerActivity.startForResult(this, 1, false);
                break;
            case R.id.tv_me_info_reset_password:
                AccountActivity.start(getActivity(), "reset");
                break;
            case R.id.btn_me_info_logout:
                // Finishes this screen when the server answers.
                AccountController.logout(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop, or a result without data, ends either flow here with nothing
        // changed.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == ImagePickerActivity.REQUEST_IMAGE_PICKER) {
            // The picked image goes to the crop screen, which answers with the avatar's PNG bytes.
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            // Only the first picked path is cropped; a missing or empty list starts nothing.
            if (paths != null && !paths.isEmpty()) {
                Intent intent = new Intent(mContext, UniversalActivity.class);
                intent.putExtra("action", "avatar_edit_fragment");
                intent.putExtra("imagePath", paths.get(0));
                startActivityForResult(intent, REQUEST_AVATAR_EDIT);
            }
        } else if (requestCode == REQUEST_AVATAR_EDIT) {
            // The crop screen returns its bytes under "bitmap"; without them, the avatar stays as
            // it was.
            byte[] bitmapByte = data.getByteArrayExtra("bitmap");
            if (bitmapByte != null) {
                changeAvatar(bitmapByte);
            }
        }
    }

    /**
     * Saves the new avatar as the local avatar file (read by the me tab and the chats), shows it,
     * and uploads that file as the part "head_portrait".
     */
    private void changeAvatar(byte[] bitmapByte) {
        AccountModel account = AccountSP.getInstance(mContext).getAccount();
        // Without a stored account, the new image is neither saved nor uploaded, because both are
        // keyed by the user id.
        if (account == null) {
            return;
        }
        BitmapHelper bitmapHelper = BitmapHelper.getInstance(mContext);
        // This write must come before the upload below, which reads the avatar file from disk for
        // the same user id. Swapping the order would send whatever file was there before.
        bitmapHelper.saveAvatar(bitmapByte, account.mUserId);
        ivAvatar.setImageBitmap(BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));

        File avatarFile = new File(bitmapHelper.getImagePath(BitmapHelper.IMAGE_TYPE_AVATAR, account.mUserId));
        Map<String, Object> params = new HashMap<String, Object>();
        // Declared as image/png to match the PNG bytes the crop screen returns.
        params.put("head_portrait", new TypedFile("image/png", avatarFile));
        AccountNetwork.getInstance().editMeInfo(account.mUserId, account.mToken, params, new BaseNetworkCallback(mContext) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                // On success the server's profile replaces the stored one. The views are not
                // redrawn here; the new avatar is already on screen from the local bytes.
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    PersonalInfo info = parseInfo(jsonObject.get("data").getAsJsonObject());
                    AccountSP.getInstance(mContext).putPersonalInfo(info);
                    ToastUtil.showMessage(mContext, "头像修改成功");
                }
            }
        });
    }
}
