package com.sohu.health.base;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Common base of the app's fragments. The host is told of interactions only when it implements
 * OnFragmentInteractionListener; hosts that do not are accepted as they are.
 */
public class BaseFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
