/*
 * Keeps a memory cache of decoded bitmaps sized to an eighth of the app's memory class, and shows
 * images in ImageViews from that cache or from image files on disk. Access goes through a lazily
 * created single instance built on the application context. displayImageView checks the cache
 * first, then decodes the file FileUtil finds for the key and caches it, and falls back to a
 * placeholder when the file is absent.
 */
package com.telvario.india.gpstracker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;

import java.io.File;

public class HImageLoader {

    private static final String TAG = "HImageLoader";
    /**
     * Sizes and limits are counted in kilobytes, as set by sizeOf in HLruCache.
     */
    private HLruCache cache;
    private static HImageLoader instance;

    private HImageLoader(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // For example, a memory class of 64 (MB) gives maxKb 65536 and a cache limit of 8192 KB.
        int maxKb = am.getMemoryClass() * 1024;
        int limitKb = maxKb / 8;
        cache = new HLruCache(limitKb);

        Log.d(TAG, "maxKb = " + maxKb);
        Log.d(TAG, "limitKB = " + limitKb);
    }

    /**
     * Lazy creation with no locking, so it should be called from one thread, such as the main
     * thread.
     */
    public static HImageLoader getInstance() {
        if (instance == null)
            instance = new HImageLoader(AppApplication.getInstance());
        return instance;
    }

    public void evictAll() {
        cache.evictAll();
    }
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    public void addBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void removeBitmap(String key) {
        cache.remove(key);
    }

    public void displayImageView(String uri, ImageView imageView) {
        Bitmap b = getBitmap(uri);
        if (b == null) {
            File file = FileUtil.getImageBySerialNumber(AppApplication.getInstance(), uri);
            if (file.exists()) {
                b = BitmapFactory.decodeFile(file.getPath());
                // LruCache 不接受 null 值，无法解码的文件不缓存
                if (b != null) {
                    addBitmap(uri, b);
                }
                // When decoding fails, b is null and the view is cleared instead of showing the
                // placeholder.
                imageView.setImageBitmap(b);
            } else {
                // Shown only when no file exists for the key; nothing is cached in that case, so
                // the next call checks the disk again.
                imageView.setImageResource(R.mipmap.ic_empty_head_portrait);
            }
        } else {
            imageView.setImageBitmap(b);
        }
    }

    private class HLruCache extends LruCache<String, Bitmap> {

        public HLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts each entry in whole KB to match the limit's unit; a 100x100 ARGB_8888 bitmap
            // (40000 bytes) counts as 39.
            return value.getByteCount() / 1024;
        }
    }
}
