/*
 * Hosts the account screens in one container and picks the first fragment from the "action" extra
 * that start puts in the intent. Fragments report taps back through onFragmentInteraction as a
 * Uri. Its authority names the sending fragment's class, and its fragment part carries the id of
 * the tapped view. The activity answers by adding another fragment on the back stack. Back presses
 * pop that stack one entry at a time and close the activity once it is empty, while onResume and
 * onPause bracket the analytics session.
 */
package com.sohu.health.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.sohu.health.R;
import com.sohu.health.util.DebugLog;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener,onFragmentInteraction{

    /**
     * Entry point for callers; onCreate acts on the action values "login", "signup" and "reset",
     * and any other value leaves the container empty.
     */
    public static void start(Context context,String action){
        Intent intent=new Intent(context,AccountActivity.class);
        intent.putExtra("action", action);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        findViewById(R.id.iv_me_quit).setOnClickListener(this);
        Intent intent = getIntent();
        String action="";
        // Without the extra, action stays "" and no case of the switch below matches, so no
        // fragment is added.
        if (intent.hasExtra("action")){
            action=intent.getStringExtra("action");
        }

        // Fragments are added only on first creation; after a recreation the fragment manager
        // restores the fragments and back stack itself, so adding them again would stack
        // duplicates.
        if (savedInstanceState == null) {
            switch (action){
                case "login":getSupportFragmentManager().beginTransaction().add(R.id.container,new LoginFragment()).commit();break;
                // Login is added without a back stack entry and sign-up on top of it with one, so
                // the first back press returns to login instead of closing the activity.
                case "signup"://直接进来是注册
                    getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginFragment()).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, SetAccountFragment.newInstance("signup"))
                            .addToBackStack("SetAccountFragment").commit();
                    break;
                // Reset is added without a back stack entry, so a back press closes the activity
                // straight away.
                case "reset":getSupportFragmentManager().beginTransaction().add(R.id.container,SetAccountFragment.newInstance("reset")).commit();break;
            }

        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_me:
            // Both ids close the activity; only iv_me_quit is given this listener in onCreate.
            case R.id.iv_me_quit:finish();break;
        }
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        DebugLog.e(uri.toString());
        String action=uri.getAuthority();
        // The Uri fragment must hold the tapped view's id as decimal text; anything not numeric
        // throws NumberFormatException here.
        int path=Integer.valueOf(uri.getFragment());

        DebugLog.i(action+path);

        // The authority is matched against the text "class " followed by the sending fragment's
        // full class name, so the sender must build its Uri in exactly that form.
        switch (action){
            case "class com.sohu.health.me.LoginFragment":
                switch (path){
                    case R.id.tv_forget_password:getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, SetAccountFragment.newInstance("find"))
                                .addToBackStack("SetAccountFragment").commit();
                        break;
                    case R.id.btn_sign_up:getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, SetAccountFragment.newInstance("signup"))
                            .addToBackStack("SetAccountFragment").commit();
                        break;
                }
                break;
            case "class com.sohu.health.me.SetAccountFragment":
                switch (path){
                    // Login is stacked over sign-up with its own back stack entry, so back returns
                    // to the sign-up screen.
                    case R.id.tv_set_account_login:
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, new LoginFragment())
                                .addToBackStack("LoginFragment").commit();
                        break;
                }
                break;
        }



    }

    @Override
    public void onBackPressed() {
        DebugLog.i(getSupportFragmentManager().getBackStackEntryCount()+"");
        int stackCount= getSupportFragmentManager().getBackStackEntryCount();
        // Trace: after a "signup" start the count is 1, so the first back press pops to login and
        // the second sees 0 and finishes.
        if (stackCount==0){
            finish();
        }else {
            getSupportFragmentManager().popBackStack();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
