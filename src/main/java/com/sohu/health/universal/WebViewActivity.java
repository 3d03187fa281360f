/*
 * Shows a URL from the intent in a ProgressWebView, with the given title and JavaScript enabled. A
 * load error hides the web view and shows a reload button. Clicking reload loads the start address
 * again and clears the error flag, and a page that then finishes without an error hides the
 * button. The back key and the back button step back through web history before they close the
 * activity.
 */
package com.sohu.health.universal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sohu.health.R;
import com.sohu.health.article.ProgressWebView;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.util.DebugLog;

public class WebViewActivity extends ToolbarActivity implements View.OnClickListener {

    //WebView
    private ProgressWebView progressWebView;
    //地址
    private String url = "http://health.example/";
    /**
     * Set by onReceivedError and cleared by the reload click; onPageFinished reads it, so the
     * finish event for a failed load does not hide the reload button.
     */
    private boolean isLoadErr=false;
    //重新加载按钮
    private Button reloadButton;

    //启动方法
    public static void start(Context ctx, String url, String title) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置布局
        setContentView(R.layout.activity_webview);

        //获取Intent
        Intent intent = getIntent();

        //获取URL和标题
        if (intent != null) {
            // The url extra replaces the default address, and the title extra becomes the toolbar
            // title.
            url = intent.getStringExtra("url");
            setTitle(intent.getStringExtra("title"));
        }

        //获取WebView
        progressWebView = (ProgressWebView) findViewById(R.id.universal_webView);

        WebSettings webSettings = progressWebView.getSettings();
        //设置支持Javascript
        webSettings.setJavaScriptEnabled(true);

        // Setting a WebViewClient keeps navigation inside this view and supplies the error and
        // page-finished hooks.
        progressWebView.setWebViewClient(new WebViewClient(){
            //重写错误处理
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DebugLog.i(errorCode+" "+description);
                // Switches to the reload button before the flag is set, so the next page-finished
                // check sees the error.
                showReloadButton(true);
                isLoadErr = true;
            }

            //重写页面完成处理
            @Override
            public void onPageFinished(WebView view, String url) {
                DebugLog.i("page finished");

                //如果没有加载异常，且重加载按钮是可见的
                if (!isLoadErr && reloadButton.getVisibility() == View.VISIBLE) {
                    //隐藏reloadButton
                    showReloadButton(false);
                }
                // The super call comes after the visibility check.
                super.onPageFinished(view, url);
            }
        });

        //重加载Button
        reloadButton=(Button)findViewById(R.id.reloadButton);

        //监听
        reloadButton.setOnClickListener(new View.OnClickListener() {
            // This reloads the activity's url field, which is the start address, not whatever page
            // failed after navigation. The flag is cleared right after loadUrl, because the load's
            // callbacks arrive later.
            @Override
            public void onClick(View view) {
                //重新加载
                progressWebView.loadUrl(url);
                //取消异常状态
                isLoadErr=false;
            }
        });

        //加载URL
        progressWebView.loadUrl(url);
    }

    /**
     * Toggles the two views together, so only one of the web view and the button is visible.
     */
    private void showReloadButton(boolean isShow) {
        if (isShow) {
            //隐藏webView
            progressWebView.setVisibility(View.GONE);
            //显示Button
            reloadButton.setVisibility(View.VISIBLE);
        } else {
            //隐藏Button
            reloadButton.setVisibility(View.GONE);
            //显示WebView
            progressWebView.setVisibility(View.VISIBLE);
        }
    }

    //处理back事件，如果遇上backKey应当先回退网页再进行finish
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while there is web history; otherwise the default handling closes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && progressWebView.canGoBack()) {
            progressWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Only btn_back is handled: it goes back one page if it can, and otherwise finishes the
        // activity.
        switch (view.getId()){
            case R.id.btn_back:
                //处理后退
                if (progressWebView.canGoBack())
                    progressWebView.goBack();
                else
                    finish();
                break;
        }
    }

}
