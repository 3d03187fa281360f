/*
 * Loads, crops, scales and stores bitmaps for avatars, conversation images and sharing. A lazily
 * created singleton holds the application context, and getImagePath builds private file paths from
 * an image type and an id. The save methods encode bitmaps to PNG bytes and write them through
 * saveBitmapByteToFile. The get methods read them back through decodeResampleImageFromFile, which
 * subsamples while decoding and then scales down so the longer side fits the type's pixel limit.
 * Share images and saveBitmap output go to the external cache directory instead.
 */
package com.sohu.health.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

    /**
     * Each path segment starts and ends with a separator, so getImagePath can put it directly
     * between filesDir and the id.
     */
    public static final String IMAGE_TYPE_AVATAR = File.separator + "avatar"
            + File.separator;
    public static final String IMAGE_TYPE_CONVERSATION_LARGE = File.separator
            + "msg" + File.separator + "large" + File.separator;
    public static final String IMAGE_TYPE_CONVERSATION_THUMBNAIL = File.separator
            + "msg" + File.separator + "thumbnail" + File.separator;

    /**
     * Upper bounds in pixels for the longer side of a decoded image of each type.
     */
    public static final int MAX_PIXEL_AVATAR = 300;
    public static final int MAX_PIXEL_CONVERSATION_IMAGE_LARGE = 720;
    public static final int MAX_PIXEL_CONVERSATION_IMAGE_THUMBNAIL = 300;

    private Context context;

    private static BitmapHelper instance;

    protected BitmapHelper(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking creates the single instance. Only the application context is kept, so
     * a passed Activity is not held, and the context argument of any later call is ignored.
     */
    public static BitmapHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapHelper.class) {
                if (instance == null) {
                    instance = new BitmapHelper(
                            context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Every call overwrites the one file share_img.png, so a later share replaces an earlier one.
     * Returns null when the image cannot be loaded or written.
     */
    public String getShareImagePath(String img_url) {
        DebugLog.i(img_url);

        Bitmap bmp = scaleBitmap(img_url);
        if (bmp == null) {
            return null;
        }
        String path = context.getExternalCacheDir() + File.separator
                + "share_img.png";
        DebugLog.i("path: " + path);
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                file = new File(path);
            }
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 70.
            bmp.compress(Bitmap.CompressFormat.PNG, 70, fos);
            fos.close();
        } catch (Exception e) {
            DebugLog.i("Except: " + e.getMessage());
            return null;
        }
        return path;
    }

    /**
     * Center-crops to a square, then scales it to 200x200. For example, 800x600 is cropped to
     * 600x600 and scaled by 1/3. Returns null when the image cannot be loaded.
     */
    private Bitmap scaleBitmap(String img_url) {
        Bitmap bm_ori = ImageLoader.getInstance().loadImageSync(img_url);
        // ImageCrop passes a null bitmap through, so a failed load makes this method return null.
        bm_ori = ImageCrop(bm_ori, true);
        if (bm_ori == null) {
            return null;
        }

        int width = bm_ori.getWidth();
        int height = bm_ori.getHeight();

        int newWidth = 200;
        int newHeight = 200;
        // The crop is square, so both factors are equal; a 600x600 crop gives 200/600 = 0.333 on
        // each axis.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Applies the scale matrix to the whole source, with filtering turned on for smoother
        // downscaling.
        Bitmap bm_new = Bitmap.createBitmap(bm_ori, 0, 0, width, height,
                matrix, true);

        return bm_new;
    }

    /**
     * Returns the centered square whose side is min(w, h). For 800x600 the values are retX = 100,
     * retY = 0 and wh = 600. A null bitmap returns null.
     */
    public static Bitmap ImageCrop(Bitmap bitmap, boolean isRecycled) {
        if (bitmap == null) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int retX = w > h ? (w - h) / 2 : 0;
        int retY = w > h ? 0 : (h - w) / 2;

        int wh = w > h ? h : w;

        Bitmap ret = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null,
                false);

        return ret;
    }

    /**
     * Writes bmp as PNG to the external cache under imgName, replacing any file of that name.
     * Returns the path, or null when writing fails.
     */
    public String saveBitmap(Bitmap bmp, String imgName) {
        String path = context.getExternalCacheDir() + File.separator + imgName;
        DebugLog.i("bitmapSavePath: " + path);
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                file = new File(path);
            }
            FileOutputStream fos = new FileOutputStream(file);
            // A quality of 0 has no effect on PNG output.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
            fos.close();
        } catch (Exception e) {
            DebugLog.i("Except: " + e.getMessage());
            return null;
        }
        return path;
    }

    /**
     * Returns null for an empty path. It decodes twice: once for the size only, then with a
     * power-of-two sample size, and then scales the longer side down to maxPix.
     */
    public static Bitmap decodeResampleImageFromFile(String imagepth, int maxPix) {
        if (StringUtils.isEmpty(imagepth)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagepth, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth,
                options.outHeight, maxPix, maxPix);
        options.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeFile(imagepth, options);
        // After the second decode, outWidth and outHeight hold the subsampled size. Example:
        // 4000x3000 with maxPix 720 gives inSampleSize 4, a 1000x750 decode, scale 1000/720 = 1.39
        // from the wider side, and a 720x540 result.
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        float scale = srcHeight / (float) maxPix;
        if (srcHeight < srcWidth) {
            scale = srcWidth / (float) maxPix;
        }
        // The bitmap is only ever shrunk. If the longer side is already at or below maxPix, the
        // decoded bitmap is returned as it is.
        if (scale > 1) {
            int dstWidth = (int) (srcWidth / scale);
            int dstHeight = (int) (srcHeight / scale);
            src = createScaleBitmap(src, dstWidth, dstHeight);
        }
        return src;
    }

    /**
     * The source is recycled whenever a new bitmap is produced, so a caller must use only the
     * returned bitmap afterwards.
     */
    public static Bitmap createScaleBitmap(Bitmap src, int dstWidth,
            int dstHeight) {
        // With filtering off, scaling samples the nearest pixel.
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
        if (src != dst) { // 如果没有缩放，那么不回收
            src.recycle(); // 释放Bitmap的native像素数组
        }
        return dst;
    }

    /**
     * Doubles the sample size while both half-dimensions divided by it still exceed the request,
     * so the decoded image stays roughly larger than the request on both sides. Example: 4000x3000
     * against 720 gives 1, then 2, then 4, and stops because 1500/4 = 375 is not above 720.
     */
    private static int calculateInSampleSize(int srcWidth, int srcHeight,
            int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Logs the miss and returns null when no avatar file exists for the id.
     */
    public Bitmap getAvatar(String id) {
        String avatarPath = getImagePath(IMAGE_TYPE_AVATAR, id);
        File file = new File(avatarPath);

        Bitmap bm = null;
        if (file.exists()) {
            bm = decodeResampleImageFromFile(avatarPath,
                    MAX_PIXEL_AVATAR);
        } else {
            DebugLog.i("avatar not exist");
        }

        return bm;
    }

    public void saveAvatar(Bitmap avatar, String id) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG ignores the quality of 100. The bitmap becomes bytes so that the byte overload does
        // the file writing.
        avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
        saveAvatar(baos.toByteArray(), id);
    }

    public void saveAvatar(byte[] avatarByte, String id) {
        String avatarPath = getImagePath(IMAGE_TYPE_AVATAR, id);
        saveBitmapByteToFile(avatarByte, avatarPath);
    }

    /**
     * There is no existence check here, unlike getAvatar; the result comes straight from the
     * resampling decode.
     */
    public Bitmap getConversationImageLarge(String id) {
        String imagePath = getImagePath(IMAGE_TYPE_CONVERSATION_LARGE, id);
        return decodeResampleImageFromFile(imagePath,
                MAX_PIXEL_CONVERSATION_IMAGE_LARGE);
    }

    public void saveConversationImageLarge(Bitmap image, String id) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        saveConversationImageLarge(baos.toByteArray(), id);
    }

    public void saveConversationImageLarge(byte[] imageByte, String id) {
        String imagePath = getImagePath(IMAGE_TYPE_CONVERSATION_LARGE, id);
        saveBitmapByteToFile(imageByte, imagePath);
    }

    public Bitmap getConversationImageThumbnail(String id) {
        String imagePath = getImagePath(IMAGE_TYPE_CONVERSATION_THUMBNAIL, id);
        return decodeResampleImageFromFile(imagePath,
                MAX_PIXEL_CONVERSATION_IMAGE_THUMBNAIL);
    }

    public void saveConversationImageThumbnail(Bitmap image, String id) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        saveConversationImageThumbnail(baos.toByteArray(), id);
    }

    public void saveConversationImageThumbnail(byte[] imageByte, String id) {
        String imagePath = getImagePath(IMAGE_TYPE_CONVERSATION_THUMBNAIL, id);
        saveBitmapByteToFile(imageByte, imagePath);
    }

    /**
     * For the avatar type and id "7" this gives <filesDir>/avatar/7.png.
     */
    public String getImagePath(String imageType, String id) {
        String imagePath = context.getFilesDir().toString() + imageType + id
                + ".png";
        return imagePath;
    }

    /**
     * Creates the parent directory from everything up to the last separator, then writes all the
     * bytes. Errors are only printed, so callers get no sign of failure. The stream is closed in
     * finally whether or not the write succeeds.
     */
    private void saveBitmapByteToFile(byte[] bitmapByte, String filePath) {
        String dirPath = filePath.substring(0,
                filePath.lastIndexOf(File.separator) + 1);
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            out.write(bitmapByte);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
