package jp.co.belbetra.lpaca.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Bitmap cache for the image loader, with at most 1024 * 1024 bytes of bitmaps.
 */
public class ImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;
    /**
     * In bytes: sizeOf counts each bitmap by its byte count.
     */
    private final int maxSize = 1024 * 1024;

    public ImageCache() {
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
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
