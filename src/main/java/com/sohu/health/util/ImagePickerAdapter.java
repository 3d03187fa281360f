/*
 * Backs a grid of image thumbnails for ImagePickerActivity, with a camera cell fixed at position 0
 * ahead of the image list. maxSelectNum sets the layout and behaviour of each cell. Above 1, image
 * cells carry a checkbox and tapping the picture opens a plain viewer. Otherwise a tap hands the
 * one picture to LargeImageViewer for sending or selecting. Selection is kept in the
 * ImageItem.isSelected flags, the selcectedItems list and the selectedNum counter; the checkbox
 * handler keeps these in step and reports them to the activity through setPreviewBtnColor. The
 * context must be an ImagePickerActivity, because camera taps and selection changes cast it to
 * that type.
 */
package com.sohu.health.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sohu.health.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter {

    private List<ImageItem> imageItems = new ArrayList<ImageItem>();
    /**
     * Picked items in the order they were checked; getSelectImagePaths returns their paths in that
     * same order.
     */
    private ArrayList<ImageItem> selcectedItems = new ArrayList<ImageItem>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private int maxSelectNum = 1;
    /**
     * Count of checked items, raised and lowered alongside selcectedItems and compared with
     * maxSelectNum before a new check is accepted.
     */
    private int selectedNum = 0;
    private Context context;
    private boolean isPickForSend;
    /**
     * Side length in pixels of each square cell, fixed at construction; 0 leaves the layout's own
     * size in place.
     */
    private int displayPixel = 0;

    public ImagePickerAdapter(Context context,int maxSelectNum,boolean isPickForSend) {
        super();

        this.maxSelectNum = maxSelectNum;
        this.context = context;
        this.isPickForSend = isPickForSend;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // On a 1080 x 1920 screen this gives min(360, 640) = 360, so three cells fit across the
        // narrower side.
        this.displayPixel = Math.min(displayMetrics.widthPixels / 3,displayMetrics.heightPixels / 3);

    }

    public void setImageData(ArrayList<ImageItem> imagePathList) {
        imageItems.clear();
        // Empty placeholder for the camera cell, which is why the bind methods treat only
        // positions above 0 as images and the item count is one more than the list passed in.
        ImageItem imageItem = new ImageItem();
        imageItems.add(imageItem);
        imageItems.addAll(imagePathList);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectImagePaths() {
        ArrayList<String> selectImagePaths = new ArrayList<String>();
        for (ImageItem imageItem : selcectedItems) {
            selectImagePaths.add(imageItem.imagePath);
        }
        return selectImagePaths;
    }

    /**
     * Resets the flags so checkboxes come up unchecked when cells are next bound, then empties the
     * list, zeroes the counter and turns the activity's preview button off.
     */
    public void clearSelectImagePaths() {

        for(ImageItem imageItem : selcectedItems){
            imageItem.isSelected = false;
        }
        selcectedItems.clear();
        selectedNum = 0;
        ((ImagePickerActivity)context).setPreviewBtnColor(false);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewGroup itemView = null;
        RecyclerView.ViewHolder viewHolder = null;
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // The view type argument is not used; the layout follows maxSelectNum alone, matching the
        // holder class chosen below and the cast in each bind method.
        if(maxSelectNum > 1){
            itemView = (ViewGroup) inflater.inflate(R.layout.image_picker_multi_item, viewGroup, false);
        }else{
            itemView = (ViewGroup) inflater.inflate(R.layout.image_picker_single_item, viewGroup, false);
        }

        if(this.displayPixel > 0){
            // square cells, a third of the shorter screen side
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = this.displayPixel;
            layoutParams.height = this.displayPixel;
            itemView.setLayoutParams(layoutParams);
        }

        if(maxSelectNum > 1){
            viewHolder = new MultiImagePickerViewHolder(itemView);
        }else{
            viewHolder = new SingleImagePickerViewHolder(itemView);
        }

        return viewHolder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        if(maxSelectNum > 1){
            onBindMultiImagePickerViewHolder(viewHolder, i);
        }else{
            onBindSingleImagePickerViewHolder(viewHolder, i);
        }
    }

    public int getItemCount() {
        return imageItems.size();
    }

    class SingleImagePickerViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public ImageView imageItem;

        public SingleImagePickerViewHolder(View view) {
            super(view);
            this.view = view;
            this.imageItem = (ImageView) view.findViewById(R.id.iv_image_picker_item);
        }
    }

    class MultiImagePickerViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public ImageView imageItem;
        public CheckBox imageStatus;

        public MultiImagePickerViewHolder(View view) {
            super(view);
            this.view = view;
            this.imageItem = (ImageView) view.findViewById(R.id.iv_image_picker_item);
            this.imageStatus = (CheckBox) view.findViewById(R.id.check_image_picker_item_selected);

        }
    }

    /**
     * Single mode: image cells open LargeImageViewer, which is started for a result on the context
     * for both the send and the select action.
     */
    private void onBindSingleImagePickerViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {

        final SingleImagePickerViewHolder singleImagePickerViewHolder = (SingleImagePickerViewHolder) viewHolder;

        if (i > 0) {
            final ImageItem item = imageItems.get(i);
            imageLoader.displayImage("file://" + item.imagePath, singleImagePickerViewHolder.imageItem);

            // Listeners are set again on every bind because a recycled holder may last have shown
            // another position.
            singleImagePickerViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPickForSend){
                        LargeImageViewer.startSenderForResult(context,item.imagePath);
                    }else{
                        LargeImageViewer.startSelecterForResult(context,item.imagePath);
                    }
                }
            });

        } else {
            // The camera cell requests the transparent colour resource and shows ic_camera while
            // that loads.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_camera)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY).build();

            imageLoader.displayImage("drawable://" + android.R.color.transparent,singleImagePickerViewHolder.imageItem,displayImageOptions);

            singleImagePickerViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera writes its photo to the activity's cacheImagePath, and the result
                    // comes back to the activity under REQUEST_CAMERA.
                    ImagePickerActivity activity = (ImagePickerActivity)context;
                    Uri uri = Uri.fromFile(new File(activity.cacheImagePath));
                    Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri);
                    activity.startActivityForResult(intent,activity.REQUEST_CAMERA);
                }
            });
        }
    }

    private void onBindMultiImagePickerViewHolder(RecyclerView.ViewHolder viewHolder, int i){

        final MultiImagePickerViewHolder multiImagePickerViewHolder = (MultiImagePickerViewHolder) viewHolder;

        if (i > 0) {
            // The checkbox is made visible again because a recycled holder may last have shown the
            // camera cell, which hides it.
            multiImagePickerViewHolder.imageStatus.setVisibility(View.VISIBLE);

            final ImageItem item = imageItems.get(i);
            imageLoader.displayImage("file://" + item.imagePath, multiImagePickerViewHolder.imageItem);

            multiImagePickerViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //启动图片浏览
                    LargeImageViewer.startViewer(context,item.imagePath);
                }
            });

            // A click listener is used rather than a checked-change listener, so the setChecked
            // calls during binding do not alter the selection; when it runs, the CheckBox has
            // already toggled itself.
            multiImagePickerViewHolder.imageStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!item.isSelected){
                        // With maxSelectNum 3 and three already picked, a fourth tap puts the box
                        // back to unchecked, shows a toast and leaves the count at 3.
                        if(selectedNum < maxSelectNum){
                            item.isSelected = true;
                            selcectedItems.add(item);
                            selectedNum ++;
                        }else{
                            multiImagePickerViewHolder.imageStatus.setChecked(false);
                            Toast.makeText(context,"最多选择" + maxSelectNum + "张图片",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // Unpicking removes the item from the list, clears its flag and lowers the
                        // counter.
                        selcectedItems.remove(item);
                        item.isSelected = false;
                        selectedNum --;
                    }

                    ImagePickerActivity activity = (ImagePickerActivity)context;
                    // The preview button stays on while at least one item is picked.
                    if(selectedNum > 0){
                        activity.setPreviewBtnColor(true);
                    }else{
                        activity.setPreviewBtnColor(false);
                    }
                }
            });


            // Restores the checkbox from the item's own flag, since the holder may still carry the
            // state of a different item.
            if(item.isSelected){
                multiImagePickerViewHolder.imageStatus.setChecked(true);
            }else{
                multiImagePickerViewHolder.imageStatus.setChecked(false);
            }

        } else {
            // The camera cell has no checkbox, and a tap fires the same camera intent as in single
            // mode.
            multiImagePickerViewHolder.imageStatus.setVisibility(View.GONE);

            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_camera)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY).build();

            imageLoader.displayImage("drawable://" + android.R.color.transparent,multiImagePickerViewHolder.imageItem,displayImageOptions);

            multiImagePickerViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImagePickerActivity activity = (ImagePickerActivity)context;
                    Uri uri = Uri.fromFile(new File(activity.cacheImagePath));
                    Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri);
                    activity.startActivityForResult(intent,activity.REQUEST_CAMERA);
                }
            });
        }

    }
}
