/*
 * Lets the user crop an avatar from an image whose path arrives as the "imagePath" extra of the
 * host activity's intent. The image is decoded at reduced size into a ClipImageView. When the crop
 * button is tapped, the clipped area is captured and scaled to avatar size. It is then PNG-encoded
 * and put back into that same intent as the "bitmap" byte array, which is returned as an OK result
 * before the activity finishes.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.ClipImageView;
import com.sohu.health.util.DebugLog;

import java.io.ByteArrayOutputStream;

public class AvatarEditFragment extends BaseFragment implements View.OnClickListener {

    private Bitmap bitmap = null;
    private ClipImageView clipImageView;

    public AvatarEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avatar_edit, container, false);
        clipImageView = (ClipImageView) view.findViewById(R.id.clip_image_view);
        view.findViewById(R.id.btn_avatar_crop).setOnClickListener(this);

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("imagePath")) {
            String imagePath = intent.getStringExtra("imagePath");
            DebugLog.i("avatar hasExtra imagePath:" + imagePath);

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // maxPix is the larger of half the width and half the height: on a 1080x1920 screen it
            // is max(540, 960) = 960.
            int maxPix = displayMetrics.widthPixels / 2;
            maxPix = maxPix < (displayMetrics.heightPixels / 2) ? (displayMetrics.heightPixels / 2) : maxPix;
            bitmap = BitmapHelper.decodeResampleImageFromFile(imagePath, maxPix);
            // A file that cannot be decoded closes the activity without setting a result.
            if (bitmap == null) {
                DebugLog.i("get avatar image error : null");
                getActivity().finish();
            }
            clipImageView.setImageBitmap(bitmap);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("设置头像");
    }

    @Override
    public void onClick(View v) {
        //先把剪切框内容变为Bitmap，再缩放到300x300，减小Intent传输的数据量
        Bitmap clipBitmap = clipImageView.getBitmapByScreenShot(getActivity());
        Bitmap avatarBitmap = BitmapHelper.createScaleBitmap(clipBitmap,BitmapHelper.MAX_PIXEL_AVATAR,BitmapHelper.MAX_PIXEL_AVATAR);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapByte = baos.toByteArray();
        // The launching intent is reused as the result data, so the caller gets back "imagePath"
        // together with the new "bitmap" bytes.
        getActivity().getIntent().putExtra("bitmap", bitmapByte);

        getActivity().setResult(Activity.RESULT_OK,getActivity().getIntent());
        getActivity().finish();
    }
}
