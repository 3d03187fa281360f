/*
 * Hosts the subscription screen: a category list and a tag grid that share state in
 * CategoryItemModel. Each resume loads tag content into both fragments' adapters. When the
 * category fragment reports an interaction the grid is redrawn. Leaving through back or the back
 * button uploads the user's tags first, and destruction resets the shared model.
 */
package com.sohu.health.me;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.sohu.health.R;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.model.CategoryItemModel;

/**
 * 频道订阅
 *
 */
public class SubscribeActivity extends ToolbarActivity implements onFragmentInteraction {
    private Context mContext;
    SubCategoryFragment subCategoryFragment;
    SubContentFragment subContentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        mContext = this;
        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are added in one transaction into their own frames. After recreation the
        // FragmentManager restores them, so they are taken back instead.
        if (savedInstanceState == null) {
            subCategoryFragment = new SubCategoryFragment();
            subContentFragment = new SubContentFragment();
            fm.beginTransaction().add(R.id.frame_sub_category, subCategoryFragment).add(R.id.frame_sub_detail, subContentFragment).commit();
        } else {
            subCategoryFragment = (SubCategoryFragment) fm.findFragmentById(R.id.frame_sub_category);
            subContentFragment = (SubContentFragment) fm.findFragmentById(R.id.frame_sub_detail);
        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        String origin = uri.getAuthority();
        switch (origin) {
            // Matches the authority the category fragment builds from getClass().toString();
            // renaming or moving that class would stop this case from matching.
            case "class com.sohu.health.me.SubCategoryFragment":
                // Both checks are needed because the grid adapter only exists after the content
                // fragment's view is created.
                if (subContentFragment != null && subContentFragment.mGridAdapter != null) {
                    subContentFragment.mGridAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Uploads the chosen tags before closing; the back button in onClick does the same.
        CategoryItemModel.upUserTags(mContext);
        finish();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                CategoryItemModel.upUserTags(mContext);
                finish();
            }
            break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Refetches tag content on every resume and gives it both fragments' adapters, so both
        // lists refresh together.
        CategoryItemModel.getTagsContent(mContext, subCategoryFragment.mAdapter, subContentFragment.mGridAdapter);
        AVAnalytics.onResume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The model is static and shared, so it is reset here to keep this screen's selections
        // from carrying over to the next one.
        CategoryItemModel.resetModel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
