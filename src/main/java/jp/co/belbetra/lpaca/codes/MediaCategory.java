/*
 * Ties each media category to a display label, a code string, and the color and drawable resources
 * used to style it, with fromLabel resolving a label back to its constant.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

import jp.co.belbetra.lpaca.R;

public enum MediaCategory {
    BOOK("Books", "BOOK", R.color.book, R.drawable.shape_box_book)
    , MUSIC("Music", "MUSIC", R.color.music, R.drawable.shape_box_music)
    , CD("CD", "CD", R.color.music, R.drawable.shape_box_music)
    , DVD("DVD", "DVD", R.color.music, R.drawable.shape_box_music)
    , DVDBD("Movies", "DVD/BD", R.color.dvdbd, R.drawable.shape_box_dvdbd)
    , GAME("Games", "GAME", R.color.game, R.drawable.shape_box_game)
    , GOODS("OTHER", "GOODS", R.color.goods, R.drawable.shape_box_goods)
    , BLANK("", "", R.color.blank, R.drawable.shape_box_blank)
    ;

    public final String label;
    public final String code;
    public final int colorRes;
    public final int drawableRes;

    static final Map<String, MediaCategory> lookup = new HashMap<String, MediaCategory>();

    static {
        for (MediaCategory mediaCategory : values()) {
            // The map is keyed by label, not code: fromLabel("Music") gives MUSIC, but
            // fromLabel("MUSIC") finds no key.
            lookup.put(mediaCategory.label, mediaCategory);
        }
    }

    private MediaCategory(String label, String code, int colorRes, int drawableRes) {
        this.label = label;
        this.code = code;
        this.colorRes = colorRes;
        this.drawableRes = drawableRes;
    }

    public static MediaCategory fromLabel(String label) {
        // Unknown labels, null included, fall back to GOODS, while the empty string matches BLANK.
        return lookup.containsKey(label) ? lookup.get(label) : MediaCategory.GOODS;
    }
}
