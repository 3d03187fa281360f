/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project from its callers.
 * It is not the vendor's code.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Collects what to share and hands it to Android's share chooser: the title as subject, the text
 * followed by the link as text, and an existing local image as stream.
 */
public class OnekeyShare {

    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mUrl;
    private String mImagePath;

    /**
     * Nothing to turn off: no platform login is used.
     */
    public void disableSSOWhenAuthorize() {
    }

    /**
     * Not used: the chooser's apps get the plain text.
     */
    public void setWeiboTitle(String weiboTitle) {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * Not used: only a local image can be attached.
     */
    public void setImageUrl(String imageUrl) {
    }

    /**
     * Not used by the chooser.
     */
    public void setSite(String site) {
    }

    /**
     * Not used by the chooser.
     */
    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        String link = mUrl != null ? mUrl : mTitleUrl;
        StringBuilder text = new StringBuilder();
        if (mText != null) {
            text.append(mText);
        }
        if (link != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(link);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (mTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (mImagePath != null && new File(mImagePath).isFile()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
        }

        Intent chooser = Intent.createChooser(intent, mTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
