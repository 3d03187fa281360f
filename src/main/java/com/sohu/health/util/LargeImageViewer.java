/*
 * Shows local images in a full-screen pager, run as a fragment inside UniversalActivity. Static
 * start methods pack the paths, an action code and an optional download url into the intent;
 * onCreateView reads them back and picks a viewer, sender or receiver setup. The sender setup adds
 * a send button that finishes with RESULT_OK and an original-image flag under
 * REQUEST_SELECT_IMAGE. The receiver shows a conversation image and, while only its thumbnail is
 * on disk, offers to download and store the large one. Pages are ZoomImageViews built once and
 * shared with the pager adapter, and when there are several pages a row of dots tracks the current
 * one.
 */
package com.sohu.health.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.universal.UniversalActivity;

import java.io.File;
import java.util.ArrayList;

public class LargeImageViewer extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    /**
     * Page views in path order; the same list object is held by ZoomImageViewPagerAdapter, so both
     * see the same pages.
     */
    private ArrayList<View> viewList = new ArrayList<View>();
    private ZoomImageViewPagerAdapter pagerAdapter;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private LinearLayout linearLayoutDots;

    /**
     * One of the ACTION_ codes below, read from the intent extra in onCreateView.
     */
    private int type_action;
    private static final int ACTION_VIEW = 200;
    private static final int ACTION_SEND_SINGLE = 201;
    private static final int ACTION_RECEIVE = 202;
    private static final int ACTION_SELECT = 203;
    private static final int ACTION_SEND_MULTI = 204;

    /**
     * Download address of the large image; empty when the large file is already on disk.
     */
    private String url;
    private String imgId;
    /**
     * False only when a non-empty url came in, which is what makes the receiver setup offer a
     * download.
     */
    private boolean hasReceived;
    /**
     * Request code for the send and select launches, so callers can match the result in
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_IMAGE = 233;

    public static void startViewer(Context context, String imagePath){
        start(context, imagePath,ACTION_VIEW,"");
    }

    public static void startSenderForResult(Context context,String imagePath){
        start(context, imagePath,ACTION_SEND_SINGLE,"");
    }

    public static void startSenderForResult(Context context,ArrayList<String> imagePaths){
        start(context,imagePaths,ACTION_SEND_MULTI,"");
    }

    /**
     * Uses BitmapHelper's large conversation image path if that file exists; otherwise it falls
     * back to the thumbnail path and passes the url so the viewer can fetch the large image.
     */
    public static void startReceiver(Context context, String url){
        String imgId = FileUtil.getIdFormPathOrUrl(url);
        String imagePath = BitmapHelper.getInstance(context).getImagePath(
                BitmapHelper.IMAGE_TYPE_CONVERSATION_LARGE, imgId);

        boolean hasReceived = true;

        File imageFile = new File(imagePath);
        if(!imageFile.exists()){
            imagePath = BitmapHelper.getInstance(context).getImagePath(
                    BitmapHelper.IMAGE_TYPE_CONVERSATION_THUMBNAIL, imgId);
            hasReceived = false;
        }

        start(context,imagePath,ACTION_RECEIVE,hasReceived ? "" : url);
    }

    public static void startSelecterForResult(Context context,String imagePath){
        start(context, imagePath,ACTION_SELECT,"");
    }

    private static void start(Context context,String imagePath,int type_action,String url){
        File imageFile = new File(imagePath);

        // If the file is missing the viewer is not opened at all and only a log line is written.
        if(!imageFile.exists()){
            DebugLog.i("LargeImageViewer Error : imageFile not exists, " + imagePath);
        }
        else{
            ArrayList<String> imagePaths = new ArrayList<String>();
            imagePaths.add(imagePath);
            start(context,imagePaths,type_action,url);
        }
    }

    private static void start(Context context,ArrayList<String> imagePaths,int type_action,String url){
        // The list form checks only for emptiness, not whether each file exists.
        if(imagePaths.isEmpty()){
            DebugLog.i("LargeImageViewer Error : path is empty");
            return;
        }

        Intent intent =new Intent(context, UniversalActivity.class);
        intent.putExtra("action","fragment_large_image_viewer");
        intent.putExtra("paths",imagePaths);
        intent.putExtra("type_action",type_action);
        intent.putExtra("url",url);

        // Send, send-multi and select are started for a result, which needs the context to be an
        // AppCompatActivity; view and receive use a plain startActivity.
        if(type_action == ACTION_SEND_SINGLE
                || type_action == ACTION_SEND_MULTI
                || type_action == ACTION_SELECT){
            ((AppCompatActivity)context).startActivityForResult(intent,REQUEST_SELECT_IMAGE);
        }
        else {
            context.startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();

        imagePaths = intent.getStringArrayListExtra("paths");
        // type_action falls back to ACTION_VIEW when the extra is absent; an unknown code matches
        // no case below and leaves the pager unset.
        type_action = intent.getIntExtra("type_action",ACTION_VIEW);

        hasReceived = true;
        url = intent.getStringExtra("url");

        // imgId is used only when saving a downloaded image, so it is taken from the url just when
        // a download may happen.
        if(!StringUtils.isEmpty(url)){
            imgId = FileUtil.getIdFormPathOrUrl(url);
            hasReceived = false;
        }

        // The host toolbar is hidden because the inflated layout brings its own toolbar, given a
        // translucent black background below.
        getActivity().findViewById(R.id.mytoolbar).setVisibility(View.GONE);

        final View view = inflater.inflate(R.layout.fragment_large_image_viewer, container, false);

        view.findViewById(R.id.mytoolbar).setBackgroundResource(R.color.transparent_30_black);
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        switch (type_action){
            case ACTION_VIEW :
                initViewerView(view,false);
                break;
            case ACTION_SEND_SINGLE :
                initSenderView(view,true,false);
                break;
            case ACTION_SEND_MULTI :
                initSenderView(view,true,true);
                break;
            // Select reuses the sender setup but does not force the bottom bar visible.
            case ACTION_SELECT :
                initSenderView(view,false,false);
                break;
            case ACTION_RECEIVE :
                initReceiverView(view);
                break;
        }
        return view;
    }

    private void initViewerView(View view,boolean isMulti){

        viewPager = (ViewPager) view.findViewById(R.id.vp_zoom_image_views);
        initViewList();

        pagerAdapter = new ZoomImageViewPagerAdapter(viewList);

        linearLayoutDots = (LinearLayout) view.findViewById(R.id.ll_dots);

        initDots();

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(this);
    }

    private void initSenderView(View view,boolean hasBottmBar,boolean isMulti){

        // hasBottmBar only makes the bottom bar visible; it never hides it.
        if(hasBottmBar){
            view.findViewById(R.id.rl_image_viewer_bottom_bar).setVisibility(View.VISIBLE);
        }

        final ImageButton btnSend = (ImageButton) view.findViewById(R.id.btn_menu);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_original_image);
        // The label shows the combined size of every path, as formatted by getImageFileSize.
        checkBox.setText("原图("+getImageFileSize(imagePaths)+")");

        btnSend.setImageResource(R.drawable.ic_send_question);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.i("click send");

                // The launching intent is reused as the result, so paths and type_action go back
                // to the caller along with the send_original_image flag.
                Intent intent = getActivity().getIntent();
                intent.putExtra("send_original_image",checkBox.isChecked());
                getActivity().setResult(Activity.RESULT_OK,intent);
                getActivity().finish();
            }
        });

        initViewerView(view,isMulti);
    }

    private void initReceiverView(View view){

        // Pages are built first so viewList already holds the thumbnail page that a finished
        // download replaces.
        initViewerView(view,false);

        if(!hasReceived){
            final ProgressBar downloadingBar = (ProgressBar)view.findViewById(R.id.pb_downloading_image);
            final Button downloadBtn = (Button)view.findViewById(R.id.btn_download_large_image);
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the url through ImageLoader; on failure or cancel only the progress
                    // bar is hidden, so the download button remains on screen.
                    ImageLoader.getInstance().loadImage(url,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    downloadingBar.setVisibility(View.VISIBLE);
                                    DebugLog.i("download start");
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    downloadingBar.setVisibility(View.GONE);
                                    DebugLog.i("download failed");
                                }

                                // On success the first page is replaced with the downloaded
                                // bitmap. The bitmap is saved under imgId so that the next
                                // startReceiver finds the large file, also when the user has left
                                // the viewer meanwhile (then no toast shows).
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    downloadingBar.setVisibility(View.GONE);
                                    downloadBtn.setVisibility(View.GONE);

                                    ((ZoomImageView)viewList.get(0)).setImageBitmap(loadedImage);
                                    DebugLog.i("received " + loadedImage.getWidth() + " x " + loadedImage.getHeight());

                                    BitmapHelper.getInstance(downloadBtn.getContext())
                                            .saveConversationImageLarge(loadedImage,imgId);

                                    ToastUtil.showMessage(getActivity(),"下载完成");

                                    DebugLog.i("download complete");

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    downloadingBar.setVisibility(View.GONE);
                                    DebugLog.i("download cancelled");
                                }
                            });
                }
            });
        }
    }

    /**
     * Adds file lengths in kilobytes, skipping paths with no file, and switches to megabytes above
     * 1024 K with one decimal. For example, 1,572,864 bytes is 1536.0 K and prints as 1.5M,
     * 512,000 bytes prints as 500.0K, and an empty list gives 0.0K.
     */
    public String getImageFileSize(ArrayList<String> paths){

        float sizeInK = 0.0f;

        for(int i = 0;i < paths.size();i ++){
            File file = new File(paths.get(i));
            if(file.exists()){
                long b = file.length();
                float k = b / 1024.0f;
                sizeInK += k;
            }

        }

        String size = "";
        if(sizeInK > 1024){
            size = String.format("%.1f", (sizeInK / 1024.0f)) + "M";
        }
        else{
            size = String.format("%.1f", sizeInK) + "K";
        }

        return size;
    }

    private void initViewList(){
        for(int i = 0;i < imagePaths.size();i ++){

            ZoomImageView zoomImageView = new ZoomImageView(getActivity(),null);
            ImageLoader.getInstance().displayImage("file://" + imagePaths.get(i),zoomImageView);

            viewList.add(zoomImageView);
        }
    }

    private void initDots(){

        int nums = viewList.size();
        // A single page gets no dots, and the first dot starts selected to match page 0.
        if(nums > 1){
            for (int i = 0; i < nums; i++){
                ImageView imageView = new ImageView(getActivity(), null);
                imageView.setImageResource(R.drawable.welcome_dot_selector);
                // Sizes and padding here are raw pixel values, not scaled for screen density.
                imageView.setMaxHeight(21);
                imageView.setMaxWidth(21);
                imageView.setPadding(10, 0, 0, 0);

                linearLayoutDots.addView(imageView);
            }

            linearLayoutDots.getChildAt(0).setSelected(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Dots are indexed like pages, so clearing all of them and then selecting position leaves
        // exactly one lit.
        for (int i = 0; i < viewList.size(); i++){
            linearLayoutDots.getChildAt(i).setSelected(false);
        }
        linearLayoutDots.getChildAt(position).setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Every page stays alive in viewList; the pager only attaches and detaches these views.
     */
    class ZoomImageViewPagerAdapter extends PagerAdapter {

        ArrayList<View> viewList = null;

        public ZoomImageViewPagerAdapter(ArrayList<View> viewList){
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in viewList and is added back when the page
            // returns.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));

            return viewList.get(position);
        }
    }
}
