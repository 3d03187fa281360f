/*
 * Activity that shows device images in a three-column grid, lets the user select up to a given
 * count, and returns the chosen paths to the caller. Callers start it through startForResult,
 * which passes the maximum count and a send flag as extras; onCreate builds an all-images gallery
 * from MediaStore and hands its list to ImagePickerAdapter. Ticking the gallery checkbox opens a
 * popup of galleries, adding the Pictures and DCIM folders scanned from disk on first use, and
 * picking a different one swaps the adapter's data. Results return either from the send button or
 * relayed from LargeImageViewer via onActivityResult, as "paths" and "send_original_image" extras
 * on this activity's own intent.
 */
package com.sohu.health.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sohu.health.R;
import com.sohu.health.base.ToolbarActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImagePickerActivity extends ToolbarActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Request code the caller uses to recognize this picker's result.
     */
    public static final int REQUEST_IMAGE_PICKER = 10;
    /**
     * One album: imageNums is the list size when built, and coverImagePath is the first image's
     * path, left null for an empty album.
     */
    class GalleryInfo {
        String name;                           //相册名字
        int imageNums;                         //相册中图片数量
        String coverImagePath;                 //相册封面图片
        ArrayList<ImageItem> imageItemList;    //相册中图片列表
    }
    /**
     * Public Pictures and DCIM folders, resolved when the activity object is constructed.
     */
    private final String DIR_PICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    private final String DIR_DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    /**
     * Folders scanned recursively to add per-folder galleries to the popup.
     */
    private String[] galleryDirs = {
            DIR_PICTURES, DIR_DCIM
    };
    /**
     * A RESULT_OK result with this code opens cacheImagePath in LargeImageViewer.
     */
    protected final int REQUEST_CAMERA = 100;
    
    public static void startForResult(AppCompatActivity activity, int maxSelectNum,
                                      boolean isPickForSend){
        startForResult(activity, null, maxSelectNum, isPickForSend);
    }

    public static void startForResult(Fragment fragment, int maxSelectNum, boolean isPickForSend){
        startForResult(null, fragment, maxSelectNum, isPickForSend);
    }

    /**
     * Exactly one of activity or fragment is non-null from the public overloads; both null starts
     * nothing. The fragment branch calls the fragment's startActivityForResult so the result is
     * delivered to that fragment, and the extra keys must match those read in onCreate.
     */
    private static void startForResult(AppCompatActivity activity, Fragment fragment, int maxSelectNum,
                                       boolean isPickForSend){
        if(activity != null || fragment != null){
            if(activity != null){
                Intent intent = new Intent(activity, ImagePickerActivity.class);
                intent.putExtra("maxSelectNum", maxSelectNum);
                intent.putExtra("isPickForSend", isPickForSend);
                activity.startActivityForResult(intent, REQUEST_IMAGE_PICKER);
            }
            else{
                Intent intent = new Intent(fragment.getActivity(), ImagePickerActivity.class);
                intent.putExtra("maxSelectNum", maxSelectNum);
                intent.putExtra("isPickForSend", isPickForSend);
                fragment.startActivityForResult(intent, REQUEST_IMAGE_PICKER);
            }
        }
    }

    private TextView btn_preview;
    private CheckBox selectGalleryCheck;
    
    private ImagePickerAdapter adapter;
    protected String cacheImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        this.setTitle("选择图片");
        
        Intent intent = getIntent();
        // Missing extras mean single selection (1) and isPickForSend false.
        int maxSelectNum = intent.getIntExtra("maxSelectNum", 1);
        boolean isPickForSend = intent.getBooleanExtra("isPickForSend", false);
        // Must run before the adapter is built, because it sets curGallery, read on the lines
        // below.
        initGalleryList();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_image_picker);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        adapter = new ImagePickerAdapter(this, maxSelectNum, isPickForSend);
        adapter.setImageData(curGallery.imageItemList);
        recyclerView.setAdapter(adapter);

        btn_preview = (TextView) findViewById(R.id.btn_image_preview);
        ImageView btn_menu = (ImageView) findViewById(R.id.btn_menu);
        // With a limit of one or less, the preview and send buttons are hidden.
        if(maxSelectNum <= 1){
            btn_preview.setVisibility(View.GONE);
            btn_menu.setVisibility(View.GONE);
        }
        else{
            btn_preview.setVisibility(View.VISIBLE);
            btn_preview.setOnClickListener(this);
            // Preview starts grey since nothing is selected yet.
            setPreviewBtnColor(false);

            btn_menu.setImageResource(R.drawable.ic_send_question);
            btn_menu.setVisibility(View.VISIBLE);
            btn_menu.setOnClickListener(this);
        }
        selectGalleryCheck = (CheckBox) findViewById(R.id.cb_select_gallery);
        selectGalleryCheck.setOnCheckedChangeListener(this);
        // The cache folder under external storage is created if missing, and cacheImagePath is a
        // single fixed file name inside it.
        String dirPath = Environment.getExternalStorageDirectory().toString()
                + File.separator + "sohu" + File.separator + "SohuHealth" + File.separator + "cache";
        File fpDirPath = new File(dirPath);
        if(!fpDirPath.exists()){
            fpDirPath.mkdirs();
        }
        cacheImagePath = dirPath + File.separator + "tempImage.jpg";
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The selection is put on the launching intent, so the result also carries the caller's
        // original extras.
        ArrayList<String> selectImagePaths = adapter.getSelectImagePaths();
        Intent intent = getIntent();
        intent.putExtra("paths", selectImagePaths);
        switch (view.getId()){
            case R.id.btn_image_preview:{
                // Preview's outcome comes back through onActivityResult with
                // LargeImageViewer.REQUEST_SELECT_IMAGE.
                LargeImageViewer.startSenderForResult(ImagePickerActivity.this, selectImagePaths );
                break;
            }
            case R.id.btn_menu:{
                // The send button always reports send_original_image as false.
                boolean isSendOriginalImage = false;
                intent.putExtra("send_original_image", isSendOriginalImage);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }

        }
    }

    private void initGalleryList(){
        // The all-images gallery is listed only when it has images, but curGallery is set either
        // way, so the adapter gets an empty list rather than null.
        galleryList.clear();

        ArrayList<ImageItem> allImages = getAllExternalPhotos();
        GalleryInfo info = new GalleryInfo();
        info.name = "全部图片";
        info.imageItemList = allImages;
        info.imageNums = allImages.size();
        if(info.imageNums > 0){
            info.coverImagePath = allImages.get(0).imagePath;
            galleryList.add(info);
        }
        curGallery = info;
    }
    
    private GalleryInfo getGalleryInfo(String dir){
        GalleryInfo info = new GalleryInfo();
        // The name is the last path segment, e.g. ".../DCIM" gives "DCIM".
        info.name = dir.substring(dir.lastIndexOf(File.separator) + 1);
        info.imageItemList = getDirPhotos(dir);
        info.imageNums = info.imageItemList.size();
        if(info.imageNums > 0){
            info.coverImagePath = info.imageItemList.get(0).imagePath;
        }
        return info;
    }

    private ArrayList<ImageItem> getAllExternalPhotos(){
        ArrayList<ImageItem> imageItemList = new ArrayList<ImageItem>();
        try {
            String[] columns = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED};
            // Sorted by DATE_MODIFIED ascending, SQL's default, then reversed below so the newest
            // image comes first.
            CursorLoader cursorLoader = new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED);
            // Calling loadInBackground directly runs the query synchronously on the calling
            // thread.
            Cursor imageCursor = cursorLoader.loadInBackground();
            if (imageCursor != null && imageCursor.getCount() > 0) {
                while (imageCursor.moveToNext()) {
                    int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String imagePath = imageCursor.getString(dataColumnIndex);
                    // The suffix test is case-sensitive, so "IMG.JPG" or "a.jpeg" is left out.
                    if(imagePath.endsWith(".jpg") || imagePath.endsWith(".png")){
                        ImageItem item = new ImageItem();
                        item.imagePath = imagePath;
                        imageItemList.add(item);
                    }
                }
                Collections.reverse(imageItemList);
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageItemList;
    }
    
    private ArrayList<ImageItem> getDirPhotos(String DirPath){
        ArrayList<ImageItem> imageItemList = new ArrayList<>();
        // list returns null for a missing or unreadable folder, which is treated as empty.
        String[] fileList = new File(DirPath).list();
        if(fileList != null && fileList.length > 0){

            for(String file : fileList) {
                if(!StringUtils.isEmpty(file)){
                    if(file.endsWith(".jpg") || file.endsWith(".png")){
                        ImageItem item = new ImageItem();
                        item.imagePath = DirPath + File.separator + file;
                        imageItemList.add(item);
                    }
                    else{
                        File temp = new File(DirPath + File.separator + file);
                        if(temp.isDirectory()){
                            // Each level reverses its combined list, so a subfolder's already
                            // reversed images flip back: a.jpg plus sub [x.jpg, y.jpg] gives sub
                            // as [y, x], then [a, y, x], then [x, y, a].
                            imageItemList.addAll(getDirPhotos(DirPath + File.separator + file));
                        }
                    }

                }
            }
            Collections.reverse(imageItemList);
        }
        return imageItemList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed preview relays its paths and original-image flag to the caller and closes
        // the picker.
        if(requestCode == LargeImageViewer.REQUEST_SELECT_IMAGE && resultCode == RESULT_OK){
            ArrayList<String> selectImagePaths = data.getStringArrayListExtra("paths");
            boolean isSendOriginalImage = data.getBooleanExtra("send_original_image", false);
            Intent intent = getIntent();
            intent.putExtra("paths", selectImagePaths);
            intent.putExtra("send_original_image", isSendOriginalImage);
            setResult(RESULT_OK, intent);
            finish();
        }
        if(requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            LargeImageViewer.startSenderForResult(this, cacheImagePath);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking opens the popup; unchecking, including the one from onDismiss, does
        // nothing here.
        if(isChecked){
            View layout = getLayoutInflater().inflate(R.layout.layout_select_gallery_pop, null);
            // Full-screen and focusable, so the popup takes key and touch input while shown.
            final PopupWindow pop = new PopupWindow(layout,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            pop.setTouchable(true);

            /* 弹出窗口关闭时取消勾选 */
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    selectGalleryCheck.setChecked(false);
                }
            });

            /* 设置弹出窗口特征 */
            pop.setBackgroundDrawable(null);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pop.dismiss();
                }
            });
            // Back dismisses the popup; returning false leaves the key event unconsumed.
            layout.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        DebugLog.i("event.getAction()"+event.getAction()+"keyCode"+keyCode);
                        pop.dismiss();
                    }
                    return false;
                }
            });
            ListView galleryListView = (ListView) layout.findViewById(R.id.lv_gallery_list);
            // A size of 1 means only the all-images entry is present, so the folders are scanned
            // on the first opening and kept; if neither folder yields images the size stays 1 and
            // the scan repeats next time.
            if(galleryList.size() == 1){
                for(String dir : galleryDirs){
                    GalleryInfo info = getGalleryInfo(dir);
                    if(info.imageNums > 0){
                        galleryList.add(info);
                    }
                }
            }

            galleryListView.setAdapter(new GalleryListAdapter(this, galleryList));
            galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {
                    GalleryInfo info = galleryList.get(position);
                    // Galleries are matched by name, so picking the current one only closes the
                    // popup; switching clears the selection before loading the new images.
                    if(!info.name.equals(curGallery.name)){
                        curGallery = info;
                        adapter.clearSelectImagePaths();
                        adapter.setImageData(info.imageItemList);
                    }

                    pop.dismiss();
                }
            });
            int[] location = new int[2];
            selectGalleryCheck.getLocationOnScreen(location);

            // The y offset lifts the popup by the checkbox's screen y plus the navigation bar
            // height, e.g. 1700 and 96 give -1796, so it opens near the top rather than below the
            // checkbox.
            pop.showAsDropDown(selectGalleryCheck, 0, -location[1] - getResources()
                    .getDimensionPixelSize(R.dimen.navigation_bar_height));
        }
    }

    /**
     * Dark text when true, grey when false.
     */
    public void setPreviewBtnColor(boolean isAvailable){
        int color;
        if(isAvailable){
            color = getResources().getColor(R.color.dark_most);
        }
        else{
            color = getResources().getColor(R.color.grey_most);
        }
        btn_preview.setTextColor(color);
        
    }
    /**
     * Shared by reference with the popup adapter, so galleries added here appear in the list;
     * every entry has at least one image.
     */
    private ArrayList<GalleryInfo> galleryList = new ArrayList<>();
    /**
     * Null until initGalleryList runs in onCreate.
     */
    private GalleryInfo curGallery = null;
    /**
     * getItem and getItemId return placeholders, so the click handler reads galleryList by
     * position instead.
     */
    class GalleryListAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器
        private ArrayList<GalleryInfo> infos;

        public GalleryListAdapter(Context context,ArrayList<GalleryInfo> infos) {
            this.inflater = LayoutInflater.from(context);
            this.infos = infos;
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored as the row's tag instead of looking up
            // views again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listview_select_gallery_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.iv_gallery_cover);
                holder.name = (TextView) convertView.findViewById(R.id.tv_gallery_name);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GalleryInfo info = infos.get(position);
            holder.name.setText(info.name + " (" + info.imageNums + ")");
            ImageLoader.getInstance().displayImage("file://" + info.coverImagePath, holder.cover);

            return convertView;
        }
    }

    /**
     * Caches a gallery row's cover and name views.
     */
    public final class ViewHolder {
        public ImageView cover;
        public TextView name;
    }
}
