package jp.co.belbetra.lpaca.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Bitmap cache for the image loader, with at most 1024 * 1024 entries.
 */
public class ImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;
    /**
     * LruCache counts entries by default, so this is 1,048,576 entries, not bytes.
     */
    private final int maxSize = 1024 * 1024;

    public ImageCache() {
        cache = new LruCache<String, Bitmap>(maxSize);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
        cache.put(key, value);
    }
}
