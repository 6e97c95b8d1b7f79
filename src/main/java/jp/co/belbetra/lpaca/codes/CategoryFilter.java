/*
 * Filter choices, each with a display label and a fixed set of tag strings. The static block fills
 * a label list and an ordinal-keyed tag map in declaration order, so index i of getLabels and
 * getTags(i) refer to the same constant; for example, getTags(1) gives BOOK's tags.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CategoryFilter {
    ALL("全カテゴリ", "0")
    , BOOK("本", "5")
    , MUSIC("音楽", "1")
    , DVDBD("映画／テレビ／スポーツ", "2")
    , GAME("ゲーム", "3")
    , GOODS("グッズ", "4")
    ;

    final String label;
    final String[] tags;

    private static final List<String> labels = new ArrayList<String>();
    private static final Map<Integer, String[]> tagMap = new HashMap<Integer, String[]>();

    static {
        for (CategoryFilter filter : values()) {
            labels.add(filter.ordinal(), filter.label);
            tagMap.put(filter.ordinal(), filter.tags);
        }
    }

    private CategoryFilter(String label, String... tags) {
        this.label = label;
        this.tags = tags;
    }

    public static List<String> getLabels() {
        return labels;
    }

    public static String[] getTags(int index) {
        // Any index outside 0 to 5 returns null.
        return tagMap.get(index);
    }
}
