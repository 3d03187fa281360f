package com.sohu.health.me;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;

/**
 * 手机号登录
 * The login button hands the typed phone and password to AccountController.login, which checks
 * them. "Forgot password" and "sign up" go to the host as a Uri whose authority is
 * getClass().toString() and whose fragment is the clicked view id, as SetAccountFragment does.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private onFragmentInteraction mListener;

    private EditText etAccount;
    private EditText etPassword;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        etAccount = (EditText) root.findViewById(R.id.et_login_account);
        etPassword = (EditText) root.findViewById(R.id.et_login_password);

        root.findViewById(R.id.btn_login).setOnClickListener(this);
        root.findViewById(R.id.tv_forget_password).setOnClickListener(this);
        root.findViewById(R.id.btn_sign_up).setOnClickListener(this);
        // "Not now" closes the account screen through the host's own onClick (case layout_me).
        if (getActivity() instanceof View.OnClickListener) {
            root.findViewById(R.id.layout_me).setOnClickListener((View.OnClickListener) getActivity());
        }

        // The fragments of AccountActivity are stacked with add(), so the background swallows
        // every touch that would reach the fragment underneath.
        root.findViewById(R.id.ly_login_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
            case R.id.btn_login:
                AccountController.login(getActivity(),
                        etAccount.getText().toString(),
                        etPassword.getText().toString());
                break;
            case R.id.tv_forget_password:
            case R.id.btn_sign_up:
                if (mListener != null) {
                    mListener.onFragmentInteraction(
                            new Uri.Builder()
                                    .authority(getClass().toString())
                                    .fragment(v.getId() + "")
                                    .build());
                }
                break;
            default:
                break;
        }
    }
}
