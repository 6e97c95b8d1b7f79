/*
 * Decodes a drawable resource at full size with BitmapFactory, which gives null when the resource
 * cannot be decoded as a bitmap.
 */
package jp.co.belbetra.lpaca.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * リソース画像の読み込み
 */
public class BitmapLoader {

    public static Bitmap loadBitmap(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }
}
