/*
 * Decodes a drawable resource at reduced size, to keep memory use down for large images.
 */
package jp.co.belbetra.lpaca.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 縮小読み込み
 */
public class BitmapUtil {

    /**
     * inSampleSize 分の1の大きさでリソース画像を読み込む
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, 4 gives a quarter of the width and height, one sixteenth of the pixels;
        // values of 1 or below decode at full size.
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
