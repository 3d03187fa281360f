/*
 * Shows the tools screen with three entries that share one click listener. Each entry opens
 * WebViewActivity with a URL that Constants builds from the "tools" group and an entry key, uses a
 * matching string resource as the title, and records a numbered analytics event.
 */
package com.sohu.health.universal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.Constants;
import com.sohu.health.util.AnalyticsHelper;

public class ToolsFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tools, container, false);

        // The listener field is already set here, because field initializers run when the fragment
        // is constructed, before onCreateView.
        rootView.findViewById(R.id.tools_diseases).setOnClickListener(listener);
        rootView.findViewById(R.id.tools_diagnosis).setOnClickListener(listener);
        rootView.findViewById(R.id.tools_drugs).setOnClickListener(listener);

        return rootView;
    }

    private View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each case pairs a URL key, a title and an event number (18 for diseases, 19 for
            // drugs, 20 for diagnosis); any other view id does nothing.
            switch (view.getId()){
                case R.id.tools_diseases:
                    WebViewActivity.start(getActivity(), Constants.getUrl("tools",Constants.TOOLS_DISEASE), getString(R.string.tools_diseases));
                    AnalyticsHelper.addCustomEvent(getActivity(), 18);
                    break;
                case R.id.tools_drugs:
                    WebViewActivity.start(getActivity(), Constants.getUrl("tools",Constants.TOOLS_DRUGS), getString(R.string.tools_drugs));
                    AnalyticsHelper.addCustomEvent(getActivity(), 19);
                    break;
                case R.id.tools_diagnosis:
                    WebViewActivity.start(getActivity(), Constants.getUrl("tools",Constants.TOOLS_TEST), getString(R.string.tools_diagnosis));
                    AnalyticsHelper.addCustomEvent(getActivity(), 20);
                    break;
            }
        }
    };

}
