package com.obmevio.android.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Longest side, in pixels, that compressImage aims for before it looks at the file size.
     */
    private static final int MAX_SIDE = 1920;

    private static final int JPEG_QUALITY = 80;

    /**
     * The bitmap at a content:, file: or android.resource: Uri, or else at a file path; null when
     * the value is empty or nothing can be decoded.
     */
    public static Bitmap loadBitmap(Context context, String uriOrPath) {
        if (TextUtils.isEmpty(uriOrPath)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(uriOrPath);
            String scheme = uri.getScheme();
            if (context != null && (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_FILE.equals(scheme)
                    || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme))) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return BitmapFactory.decodeFile(uriOrPath);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The length of the file in bytes, 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    /**
     * Writes a scaled-down JPEG of the image into the cache directory and returns its path; the
     * original path when the image cannot be read or no smaller file comes out.
     */
    public static String compressImage(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return path;
        }
        File source = new File(path);
        long sourceSize = getFileSize(source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return path;
        }
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        File target = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + "_"
                + FileUtils.parseFileName(source.getName()) + ".jpg");
        // Halve again while the JPEG is not smaller than the original.
        for (; sampleSize <= 64; sampleSize *= 2) {
            if (writeJpeg(path, sampleSize, target) && target.length() < sourceSize) {
                return target.getAbsolutePath();
            }
        }
        target.delete();
        return path;
    }

    private static boolean writeJpeg(String path, int sampleSize, File target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
