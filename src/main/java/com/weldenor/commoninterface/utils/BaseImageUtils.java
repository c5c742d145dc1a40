/*
 * Decodes image files into bitmaps bounded by a target size and a 4096-pixel cap, then optionally
 * rotates them. prepareBitmap calls scaleBitmap, which calls shrinkBitmap, so an image goes
 * through coarse integer subsampling at decode time, then an exact float resize, then rotation.
 * getImageRotation turns the EXIF orientation into the degrees that last step takes. The decoding
 * methods are synchronized on the class, so only one runs at a time across threads, and the nested
 * calls reenter the same lock.
 */
package com.weldenor.commoninterface.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image utility classes
 */

public class BaseImageUtils {

    private static final String TAG = "ImageUtils";
    private static final int MAX_IMAGE_SIZE = 4096;

    /**
     * Decodes at full resolution with default options; returns null if the file can't be decoded.
     */
    public synchronized static Bitmap getBitmap(String filePath) throws OutOfMemoryError {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
        return bmp;
    }
    public synchronized static Bitmap shrinkBitmap(String filePath, int targetWidth, int targetHeight) throws OutOfMemoryError {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight, without allocating pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
        int heightRatio = (int) ((float) bmpFactoryOptions.outWidth / (float) targetWidth);
        int widthRatio = (int) ((float) bmpFactoryOptions.outHeight / (float) targetHeight);
        // Sample size is the smaller of the two side ratios, truncated and at least 1, so the
        // smaller side stays at or above its target. Example: 4000x3000 into 1000x1000 gives
        // ratios 4 and 3, so 3; the decoder may round this down to a power of two.
        bmpFactoryOptions.inSampleSize = Math.max(Math.min(heightRatio, widthRatio), 1);
        int width = bmpFactoryOptions.outWidth / bmpFactoryOptions.inSampleSize;
        int height = bmpFactoryOptions.outHeight / bmpFactoryOptions.inSampleSize;
        // Caps either side at MAX_IMAGE_SIZE; e.g. a 10000-wide result multiplies the sample size by 3 here.
        if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
            heightRatio = (int) Math.ceil((float) width / (float) MAX_IMAGE_SIZE);
            widthRatio = (int) Math.ceil((float) height / (float) MAX_IMAGE_SIZE);
            bmpFactoryOptions.inSampleSize *= Math.max(heightRatio, widthRatio);
        }
        // Second pass decodes the pixels; RGB_565 takes 2 bytes per pixel and drops alpha, and
        // dithering softens the banding this causes.
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bmpFactoryOptions.inDither = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
        return bmp;
    }

    /**
     * Refines shrinkBitmap's coarse result with an exact float ratio: the smaller side fits its
     * target, the ratio never drops below 1 so nothing is upscaled, the same 4096 cap applies, and
     * a filtered resize happens only when the ratio exceeds 1. Example: a 2000x1600 decode with
     * target 1000x1000 gives ratios 2 and 1.6, so 1.6 and a 1250x1000 result. A null decode is
     * returned as null.
     */
    public synchronized static Bitmap scaleBitmap(String filePath, int targetWidth, int targetHeight) throws OutOfMemoryError {
        Bitmap srcBmp = shrinkBitmap(filePath, targetWidth, targetHeight);
        Bitmap dstBmp = srcBmp;
        if (dstBmp != null) {
            int width = srcBmp.getWidth();
            int height = srcBmp.getHeight();
            float heightRatio = (float) width / (float) targetWidth;
            float widthRatio = (float) height / (float) targetHeight;
            float scaleRatio = Math.max(Math.min(heightRatio, widthRatio), 1);
            width = (int) ((float) width / scaleRatio);
            height = (int) ((float) height / scaleRatio);
            if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                heightRatio = (float) width / (float) MAX_IMAGE_SIZE;
                widthRatio = (float) height / (float) MAX_IMAGE_SIZE;
                scaleRatio *= Math.max(heightRatio, widthRatio);
            }
            // At a ratio of exactly 1 the decoded bitmap itself is returned.
            if (scaleRatio > 1.0) {
                width = (int) ((float) srcBmp.getWidth() / scaleRatio);
                height = (int) ((float) srcBmp.getHeight() / scaleRatio);
                dstBmp = Bitmap.createScaledBitmap(srcBmp, width, height, true);
            }
        }
        return dstBmp;
    }

    /**
     * Unlike scaleBitmap, uses the larger ratio so the result fits inside the target box with
     * aspect kept, and it can upscale. Example: 4000x3000 into 1000x1000 gives ratio 4 and
     * 1000x750; 500x250 gives ratio 0.5 and 1000x500.
     */
    public static Point getScaledSize(int origWidth, int origHeight, int targetWidth, int targetHeight) {
        Point size = new Point();
        float widthRatio = (float) origWidth / (float) targetWidth;
        float heightRatio = (float) origHeight / (float) targetHeight;
        float scaleRatio = Math.max(widthRatio, heightRatio);
        size.x = (int) ((float) origWidth / scaleRatio);
        size.y = (int) ((float) origHeight / scaleRatio);
        return size;
    }

    public synchronized static Bitmap prepareBitmap(String filePath,
                                                    int targetWidth,
                                                    int targetHeight,
                                                    int rotation) throws OutOfMemoryError {
        // Scaling comes before rotation so the matrix works on the smaller bitmap; a 90 or 270
        // rotation swaps the result's width and height.
        Bitmap dstBmp = scaleBitmap(filePath, targetWidth, targetHeight);
        if (dstBmp != null && rotation != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(rotation);
            dstBmp = Bitmap.createBitmap(dstBmp, 0, 0, dstBmp.getWidth(), dstBmp.getHeight(), mat, true);
        }
        return dstBmp;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees for prepareBitmap's rotation
     * argument. A missing tag, and the mirrored or transposed orientations, fall through to 0;
     * ExifInterface throws IOException when the file can't be read.
     */
    public static int getImageRotation(String filePath) throws IOException {
        ExifInterface exif = new ExifInterface(filePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    /**
     * Puts the view at index 0 of its parent, the first-drawn position, by moving the first child
     * to the end once for each sibling ahead of it. Example: [A, B, V, C] becomes [B, V, C, A],
     * then [V, C, A, B]. A view with no parent throws NullPointerException.
     */
    public static void moveToBack(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        for (int i = 0; i < index; i++) {
            parent.bringChildToFront(parent.getChildAt(0));
        }
    }

    public static RoundImage getRoundImage(Bitmap bitmap) {
        RoundImage roundedImage = new RoundImage(bitmap);

        return roundedImage;
    }

    /**
     * Opens the URI through the ContentResolver behind an 8 KiB buffer and decodes the stream. A
     * URI that can't be opened is logged and gives null, and so does data that can't be decoded.
     */
    public static Bitmap getBitmapFromUri(Uri uri,Context context) {
        Bitmap bitmap = null;

        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BufferedInputStream bf = new BufferedInputStream(in, 8 * 1024);

            bitmap = BitmapFactory.decodeStream(bf);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Exception in getBitmapFromUri: " + e.getMessage());
        }
        return bitmap;
    }

}
