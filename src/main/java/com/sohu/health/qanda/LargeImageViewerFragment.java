/*
 * Opens an image file in a zoomable full-screen view. start checks that the path is non-empty,
 * that the file exists and that the type is one of the three constants, and only then launches
 * UniversalActivity with action, imagePath and type extras. When the fragment is created, it reads
 * those extras back from the host activity's intent. It then decodes a downsampled bitmap whose
 * size limit depends on the type, and shows it in a ZoomImageView.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.StringUtils;
import com.sohu.health.util.ZoomImageView;

import java.io.File;

/**
 * 显示大图：支持放大和缩小
 * 
 */
public class LargeImageViewerFragment extends BaseFragment {

	public static final int LARGE_IMAGE_TYPE_AVATAR = 101;// 头像
	public static final int LARGE_IMAGE_TYPE_THUMBNAIL = 102;// 缩图
	public static final int LARGE_IMAGE_TYPE_LARGE = 103;// 原图

	private ZoomImageView zoomImageView;
	private String imagePath;
	private int type;

	/**
	 * 启动大图显示页面
	 * 
	 * @param context
	 *            启动该页面者
	 * @param imagePath
	 *            大图path
	 * @param type
	 *            大图类型
	 */
	public static void start(Context context, String imagePath, int type) {
		if (StringUtils.isEmpty(imagePath)) {
			return;
		}
		File imageFile = new File(imagePath);
		// A missing file or any type other than 101, 102 or 103 returns silently, with no error
		// shown.
		if (!(imageFile.exists()
				&& (type == LARGE_IMAGE_TYPE_AVATAR
						|| type == LARGE_IMAGE_TYPE_THUMBNAIL || type == LARGE_IMAGE_TYPE_LARGE))) {
			return;
		}
		Intent intent = new Intent(context, UniversalActivity.class);
		intent.putExtra("action", "fragment_large_image_viewer");
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Values come from the activity's intent, not from fragment arguments, so the fragment
		// only works inside an activity started by start.
		Intent intent = getActivity().getIntent();
		imagePath = intent.getStringExtra("imagePath");
		// A missing type reads as 0, which falls to the default branch and keeps the 300 limit.
		type = intent.getIntExtra("type", 0);

		getActivity().setTitle("查看大图");

		return initView(inflater, container, savedInstanceState, imagePath,
				type);
	}

	private View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, String imagePath, int type) {
		View view = inflater.inflate(R.layout.fragment_large_image_view,
				container, false);
		zoomImageView = (ZoomImageView) view
				.findViewById(R.id.iv_zoom_image_view);

		// The size limit passed to the decoder: 300 for avatars, 400 for thumbnails and 720 for
		// originals.
		int maxPix = 300;
		switch (type) {
		case LARGE_IMAGE_TYPE_AVATAR:
			maxPix = 300;
			break;
		case LARGE_IMAGE_TYPE_THUMBNAIL:
			maxPix = 400;
			break;
		case LARGE_IMAGE_TYPE_LARGE:
			maxPix = 720;
			break;
		default:
			break;
		}

		Bitmap bitmap = BitmapHelper.decodeResampleImageFromFile(imagePath,
				maxPix);
		zoomImageView.setImageBitmap(bitmap);

		return view;
	}

}
