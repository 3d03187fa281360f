/*
 * Hosts a single fragment picked from the "action" string extra, which start sets together with an
 * "id" extra. onCreate maps each known action to a fragment class and adds it to the container
 * only on first creation. An action that is missing or unknown leaves the container empty.
 */
package com.sohu.health.universal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.feedback.FeedbackFragment;
import com.sohu.health.me.AvatarEditFragment;
import com.sohu.health.me.FavoriteFragment;
import com.sohu.health.me.MeInfoFragment;
import com.sohu.health.me.UserBehaviorInfoFragment;
import com.sohu.health.news.CommentsFragment;
import com.sohu.health.sport.SportFragment;
import com.sohu.health.util.LargeImageViewer;

public class UniversalActivity extends ToolbarActivity implements BaseFragment.OnFragmentInteractionListener {

    /**
     * Both extras go on the intent; onCreate reads only "action", and "id" is not read anywhere in
     * this class.
     */
    public static void start(Context ctx, String action, String id) {
        Intent intent = new Intent(ctx, UniversalActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("id", id);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal);

        String action;
        Intent intent = getIntent();

        // A missing action becomes "", which matches no case, so no fragment is added.
        if (intent.hasExtra("action")) {
            action = intent.getStringExtra("action");
        } else {
            action = "";
        }

        // After recreation the fragment manager restores the fragment it already holds, and adding
        // another here would stack a second copy in the container.
        if (savedInstanceState == null) {
            BaseFragment fragment = null;
            switch (action) {
                case "me_info":
                    fragment = new MeInfoFragment();
                    break;
                case "avatar_info":
                    fragment = new UserBehaviorInfoFragment();
                    break;
                case "sport_fragment":
                    fragment = new SportFragment();
                    break;
                case "favorite_fragment":
                    fragment = new FavoriteFragment();
                    break;
                case "feedback_fragment":
                    fragment = new FeedbackFragment();
                    break;
                case "avatar_edit_fragment":
                    fragment = new AvatarEditFragment();
                    break;
                case "fragment_large_image_viewer":
                    fragment = new LargeImageViewer();
                    break;
                // Both comment actions share one fragment class.
                case "write_comment":
                case "read_comment":
                    fragment = new CommentsFragment();
                    break;
            }
            // Unknown actions leave fragment null, and nothing is committed.
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container_info, fragment).commit();
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Fragment interaction callbacks are accepted and ignored.
        return;
    }

}
