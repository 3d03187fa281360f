/*
 * Static UI helpers. The loading dialog and the two confirm dialogs share one static
 * mLoadingDialog slot, which hideDialogForLoading closes, so showing a dialog replaces the slot
 * and the button handlers close whatever dialog is in it. showGuide places a GuideDialog by type
 * and records in StatusSP that it was shown. getWebViewClient sends link clicks through
 * showUrlRedirect to ArticleActivity or WebViewActivity.
 */
package com.sohu.health.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.health.R;
import com.sohu.health.article.ArticleActivity;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.universal.WebViewActivity;

public class UIHelper {

  public static final int GUIDE_TYPE_ADD_LABEL = 1;
  public static final int GUIDE_TYPE_ADOPT_ANSWER = 2;
  public static final int GUIDE_TYPE_END_CONVERSATION = 3;
  public static final int GUIDE_TYPE_GO_ASK = 4;
  public static final int GUIDE_TYPE_INCEPT_CONVERSATION = 5;


  /**
   * Holds only the most recent dialog. Showing a new one overwrites the slot without closing the
   * old one, so hideDialogForLoading reaches only the latest.
   */
  private static Dialog mLoadingDialog;

  /**
   * The text goes into the layout's loading label, and isCancelable decides whether the back key
   * can close the dialog.
   */
  public static void showDialogForLoading(Activity context, String text, boolean isCancelable) {
    View view = LayoutInflater.from(context).inflate(
      R.layout.layout_loading_dialog, null);
    TextView loadingText = (TextView) view.findViewById(R.id.id_tv_loading_dialog_text);
    loadingText.setText(text);

    mLoadingDialog = new Dialog(context, R.style.loading_dialog_style);
    mLoadingDialog.setCancelable(isCancelable);
    // A dialog closed by the back key lets go of its activity too.
    mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // The identity check stops an older dialog's cancel from clearing a newer dialog stored in
        // the slot.
        if (mLoadingDialog == dialog) {
          mLoadingDialog = null;
        }
      }
    });
    mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mLoadingDialog.show();
  }

  public static void hideDialogForLoading() {
    // A loading dialog cancelled by the back key has cleared its reference already; any other
    // dialog that is no longer showing keeps its reference here.
    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
      // cancel also runs the loading dialog's OnCancelListener, which clears the same slot.
      mLoadingDialog.cancel();
      mLoadingDialog = null;
    }
  }

  @Nullable
  public static void showDialog(Activity context, String text, String btnSureText, final OnPositiveClicked onPositiveClicked) {
    View view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog, null);
    TextView textView = (TextView) view.findViewById(R.id.dialog_text);
    textView.setText(text);

    // A null label keeps the button text from the layout.
    if (btnSureText != null) {
      TextView button = (TextView) view.findViewById(R.id.btn_dialog_sure);
      button.setText(btnSureText);
    }

    // The cancel button closes the dialog and calls nothing else.
    view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideDialogForLoading();
      }
    });
    view.findViewById(R.id.btn_dialog_sure).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // onPositiveClicked must be non-null, because it runs with no check. It runs after the
        // dialog closes, so a dialog it shows stays open.
        hideDialogForLoading();
        onPositiveClicked.onClick();
      }
    });

    // The back key cannot close this dialog, so the two buttons are the way out.
    mLoadingDialog = new Dialog(context, R.style.my_dialog_style);
    mLoadingDialog.setCancelable(false);
    mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mLoadingDialog.show();
  }

  @Nullable
  public static void showDialog(Activity context, String text, String btnSureText, String btnCancelText,
                                final OnPositiveClicked onPositiveClicked, final OnNegativeClicked onNegativeClicked) {
    View view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog, null);
    TextView textView = (TextView) view.findViewById(R.id.dialog_text);
    textView.setText(text);

    // StringUtils.isEmpty is used here, so both null and empty labels keep the layout's defaults;
    // the other overload checks only for null.
    if (!StringUtils.isEmpty(btnSureText)) {
      TextView button = (TextView) view.findViewById(R.id.btn_dialog_sure);
      button.setText(btnSureText);
    }
    if (!StringUtils.isEmpty(btnCancelText)) {
      TextView button = (TextView) view.findViewById(R.id.btn_dialog_cancel);
      button.setText(btnCancelText);
    }

    view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideDialogForLoading();
        // Both callbacks are optional in this overload.
        if (onNegativeClicked != null) {
          onNegativeClicked.onClick();
        }
      }
    });
    view.findViewById(R.id.btn_dialog_sure).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideDialogForLoading();
        if (onPositiveClicked != null) {
          onPositiveClicked.onClick();
        }
      }
    });

    mLoadingDialog = new Dialog(context, R.style.my_dialog_style);
    mLoadingDialog.setCancelable(false);
    mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mLoadingDialog.show();
  }


  /**
   * 显示引导界面
   * @param context 上下文
   * @param type  界面类型:
   *              <br>GUIDE_TYPE_ADD_LABEL
   *              <br>GUIDE_TYPE_ADOPT_ANSWER
   *              <br>GUIDE_TYPE_END_CONVERSATION
   *              <br>GUIDE_TYPE_GO_ASK
   *              <br>GUIDE_TYPE_INCEPT_CONVERSATION
   */
  public static void showGuide(Context context, int type) {
    // The offsets below turn dp into px as dp * densityDpi / 160 with integer truncation: at
    // densityDpi 480, 17 dp becomes 51 px.
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    DebugLog.i("屏幕尺寸： " + "宽度= " + dm.widthPixels + " 高度= " + dm.heightPixels + " 密度= " + dm.densityDpi);
    GuideDialog gd = new GuideDialog(context, R.style.guide_dialog_style, type);
    String spString = null;
    Window win = gd.getWindow();
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // x and y are offsets from the top-left corner; the two cases that use RIGHT gravity measure x
    // from the right edge.
    params.gravity = Gravity.TOP | Gravity.LEFT;

    switch (type) {
      case GUIDE_TYPE_ADD_LABEL:
        params.x = dm.densityDpi * 17 / 160;
        // Example: heightPixels 1920 and densityDpi 480 give y = 480 + 330 = 810.
        params.y = dm.heightPixels / 4 + dm.densityDpi * 110 / 160;
        spString = StatusSP.GUIDE_ADD_LABEL;
        break;
      case GUIDE_TYPE_ADOPT_ANSWER:
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = params.y = dm.densityDpi * 10 / 160;
        spString = StatusSP.GUIDE_ADOPT_ANSWER;
        break;
      case GUIDE_TYPE_END_CONVERSATION:
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = params.y = dm.densityDpi * 10 / 160;
        spString = StatusSP.GUIDE_END_CONVERSATION;
        break;
      case GUIDE_TYPE_GO_ASK:
        // Example: widthPixels 1080 and densityDpi 480 give x = 540 - 159 = 381, so the guide sits
        // left of the horizontal centre.
        params.x = dm.widthPixels / 2 - dm.densityDpi * 53 / 160;
        params.y = dm.densityDpi * 53 / 160;
        spString = StatusSP.GUIDE_GO_ASK;
        break;
      case GUIDE_TYPE_INCEPT_CONVERSATION:
        params.x = dm.densityDpi * 5 / 160;
        params.y = dm.densityDpi * 110 / 160;
        spString = StatusSP.GUIDE_INCEPT_CONVERSATION;
        break;
    }
    // 设为已弹出
    StatusSP.getInstance(context).putIsNotFirstUse(spString, true);
    win.setAttributes(params);
    // A tap outside the guide closes it.
    gd.setCanceledOnTouchOutside(true);
    gd.show();
  }

  /**
   * 处理网页的跳转
   *
   * @param context 上下文
   * @param url     跳转到的 Url
   */
  private static void showUrlRedirect(Context context, String url) {
    if (url != null) {
      // Any URL containing "news" is opened as an article. Its id is the text after the last
      // slash: ".../news/12345" gives 12345. A non-numeric tail throws, and the exception is
      // caught, so nothing opens.
      if (url.contains("news")) {
        // 跳到单篇文章页面
        try {
          // 截取最后的数字部分
          long aid = new Long(url.substring(url.lastIndexOf('/') + 1));
          ArticleActivity.start(context, aid);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // 跳到webview页面
        WebViewActivity.start(context, url,
                url.contains("tools") ? "小知识" : "新链接"
        );
      }
    }
  }

  /**
   * 网络链接点击<br>
   *
   * @return WebViewClient
   */
  public static WebViewClient getWebViewClient() {
    return new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        showUrlRedirect(view.getContext(), url);
        // Returning true stops the WebView from loading the URL itself, so every clicked link goes
        // through showUrlRedirect.
        return true;
      }
    };
  }

  /**
   * Called after the cancel button has closed the dialog.
   */
  public interface OnNegativeClicked {  // 取消
    void onClick();
  }

  /**
   * Called after the confirm button has closed the dialog.
   */
  public interface OnPositiveClicked {  // 确定
    void onClick();
  }
}
