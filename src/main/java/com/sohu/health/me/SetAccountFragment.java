/*
 * Runs one of three phone-account flows, chosen by the "type" argument: "signup", "find" or
 * "reset". The type sets the title, the password hint, the success toast and the code type sent
 * when requesting a verification code. Requesting a code checks the number's shape, calls
 * AccountNetwork, and on success disables the button and starts a countdown in mVCodeHandler.
 * Submitting hands the phone number, password, code, type and toast text to AccountController.
 * Clicks with no case of their own are forwarded to the host activity, which must implement
 * onFragmentInteraction.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.util.ToastUtil;

import retrofit.client.Response;

/**
 * 设置手机账户注册流程，如个人注册、重置密码、找回密码
 *
 */

public class SetAccountFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The bundle key under which newInstance stores the operation type read back in onCreate.
     */
    private static final String ARG_TYPE = "type";
    private String mOperateType;
    /**
     * Set in onCreateView from the operation type and passed to AccountController on submit; an
     * unknown type leaves it null.
     */
    private String strSuccessToastMsg;

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while attached.
     */
    private onFragmentInteraction mListener;
    private Context mContext;

    //view controls
    private Button btnGetVCode;
    private TextView tvTitle;
    private EditText etSignUpAccount;
    private EditText etSignUpVcode;
    private EditText etSignUpPassword;
    private ImageView ivSignUpDisplayPassword;

    // this handler handles when user tap the (get vcode) button, show a 30seconds count down
    private Handler mVCodeHandler = new Handler() {
        // Seconds remaining in the countdown. It is shared across messages and reset to 30 when
        // the countdown ends, so a new request starts from 30 again.
        private int mVCodeTime = 30;

        @Override
        public void handleMessage(Message msg) {
            // Any positive "what" counts as a tick. Each tick schedules the next message one
            // second later, using the current remaining time as its "what", then shows and
            // decrements that time.
            if (msg.what > 0) {
                sendEmptyMessageDelayed(mVCodeTime, 1000);
                btnGetVCode.setText(mVCodeTime + "秒后重发");
                --mVCodeTime;
                // Trace: the first message (what=1) shows 30 and leaves 29; later ticks show 29
                // down to 0. The tick that shows 0 also schedules a delayed message with what=0,
                // then reaches -1 and sends -1 at once, which takes the else branch.
                if (mVCodeTime == -1) {
                    sendEmptyMessage(-1);
                }
            } else {
                // Reached with "what" of 0 or less. It re-enables the button, shows the retry
                // label and restores 30; the delayed what=0 message lands here once more a second
                // later.
                btnGetVCode.setEnabled(true);
                btnGetVCode.setText("重新获取");
                mVCodeTime = 30;
            }
        }
    };

    /**
     * The fragment manager needs this public no-argument constructor to recreate the fragment;
     * newInstance is the way to pass the type.
     */
    public SetAccountFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type type of operation: reset,signup,find password
     * @return A new instance of fragment SetAccountFragment.
     */
    public static SetAccountFragment newInstance(String type) {
        // The type goes into the arguments bundle rather than a field, so it survives the fragment
        // being recreated and is read back in onCreate.
        SetAccountFragment fragment = new SetAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOperateType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored for the network callback and AccountController, which run after this method
        // returns.
        mContext = getActivity();
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_set_account, container, false);
        //some views need to ref, find them
        etSignUpAccount = (EditText) root.findViewById(R.id.et_set_account_account);
        etSignUpVcode = (EditText) root.findViewById(R.id.et_set_account_vcode);
        etSignUpPassword = (EditText) root.findViewById(R.id.et_set_account_password);
        ivSignUpDisplayPassword = (ImageView) root.findViewById(R.id.iv_set_account_diplay_password_check);
        btnGetVCode = (Button) root.findViewById(R.id.btn_set_account_vcode);
        tvTitle = (TextView) root.findViewById(R.id.tv_set_account_title);

        //bind view's onClick() action
        btnGetVCode.setOnClickListener(this);
        root.findViewById(R.id.btn_set_account_submit).setOnClickListener(this);
        root.findViewById(R.id.tv_set_account_login).setOnClickListener(this);
        root.findViewById(R.id.tv_display_password).setOnClickListener(this);
        ivSignUpDisplayPassword.setOnClickListener(this);

        //consume all touches on the background
        root.findViewById(R.id.ly_set_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //set some specific views, due to operation type
        switch (mOperateType) {
            //sign up activity
            case "signup":
                tvTitle.setText(getResources().getString(R.string.sign_up_tip));
                strSuccessToastMsg = getResources().getString(R.string.sign_up_success_tip);
                break;
            //find password activity
            case "find":
                tvTitle.setText(getResources().getString(R.string.find_password));
                strSuccessToastMsg = getResources().getString(R.string.find_password_success_tip);
                // In the find and reset flows the password field holds the new password, hence the
                // different hint.
                etSignUpPassword.setHint(R.string.input_new_password_tip);
                break;
            //reset password activity
            case "reset":
                tvTitle.setText(getResources().getString(R.string.reset_password));
                strSuccessToastMsg = getResources().getString(R.string.reset_password_success_tip);
                etSignUpPassword.setHint(R.string.input_new_password_tip);
                break;
            default:
                break;

        }

        return root;
    }

    @Override
    public void onButtonPressed(Uri uri) {
        Uri.Builder builder = new Uri.Builder();
        // The builder here is never read; only the uri given by the caller reaches the listener.
        builder.authority(getClass().toString())
                .fragment("abc");
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host cannot receive interactions, instead of
            // failing later on a click.
            mListener = (onFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The text label and the icon both toggle password visibility.
            case R.id.tv_display_password:
            case R.id.iv_set_account_diplay_password_check:
                changePasswordStatus();
                break;
            case R.id.btn_set_account_vcode:
                // signup activity: vcode_type=1, other activity, vcode_type=0
                getVCode(mOperateType);
                break;
            case R.id.btn_set_account_submit:
                // Fields are passed as typed; any validation of the password and code happens in
                // AccountController.
                AccountController.setAccount(mContext,
                        etSignUpAccount.getText().toString(),
                        etSignUpPassword.getText().toString(),
                        etSignUpVcode.getText().toString(),
                        mOperateType,
                        strSuccessToastMsg);
                break;
            default:
                // Reached by the login link and any other click without its own case. The
                // authority is the class's toString() ("class " plus the full name) and the
                // fragment holds the clicked view id, which lets the host tell sender and view
                // apart.
                mListener.onFragmentInteraction(
                        new Uri.Builder()
                                .authority(getClass().toString())
                                .fragment(v.getId()+"")
                                .build());
                break;
        }
    }

    /**
     * Change password's input-type and display-mode , and change the imageview correspondingly
     */
    private void changePasswordStatus() {
        // Only the exact masked combination counts as hidden; any other input type, including the
        // layout's initial one if it differs, is treated as visible and switched to masked.
        if (etSignUpPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            etSignUpPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ivSignUpDisplayPassword.setImageDrawable(getResources().getDrawable(R.drawable.check_icon));
        } else {
            etSignUpPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Setting the input type alone may not re-mask the text, so the password
            // transformation is applied explicitly as well.
            etSignUpPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            ivSignUpDisplayPassword.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_icon));
        }
    }

    //get verifycode function
    private void getVCode(String OperateType) {
        // The text is used as entered, without trimming.
        String phoneNum = etSignUpAccount.getText().toString();

        //make sure this phone number is correct
        if (phoneNum.length() == 11 && phoneNum.startsWith("1")) {
            //after GetVCode successfully, toast AND change button's text
            retrofit.Callback<JsonObject> mGetVCodeCallback = new BaseNetworkCallback(mContext) {

                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // The base callback runs first; the countdown starts only when the response's
                    // "code" equals ErrorCode.CODE_SUCCESS.
                    super.success(jsonObject, response);
                    if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                        ToastUtil.showMessage(SetAccountFragment.this.mContext,
                                mContext.getResources().getString(R.string.send_vcode_success_tip));
                        // Disabling the button keeps further requests from starting during the
                        // countdown; the handler re-enables it when the count ends.
                        if (btnGetVCode.isEnabled()) {
                            btnGetVCode.setEnabled(false);
                        }
                        //start VCodeHandler click-event handle
                        mVCodeHandler.sendEmptyMessage(1);
                    }

                }
            };
            //vcode_type=1 means sign up activity
            //vcode_type=0 means another activity, such as reset password
            int vcode_type = 0;
            // The comparison ignores case, so "SignUp" also sends type 1.
            if (OperateType.equalsIgnoreCase("signup")) {
                vcode_type = 1;
            }
            AccountNetwork.getInstance().getVCode(phoneNum, vcode_type, mGetVCodeCallback);
        } else {
            ToastUtil.showMessage(getActivity(), getResources().getString(R.string.input_correct_mobile_tip));
        }
    }

}
