/*
 * Plain JUnit checks, with no Robolectric runner, of three pure rules: SearchKeywordValidator's
 * word limit, the parameter string HMVSearchCondition builds, and MediaCategory's mapping from the
 * shop's category label.
 */
package jp.co.belbetra.lpaca;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import jp.co.belbetra.lpaca.codes.MediaCategory;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchCondition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the search job: the keyword limit, the form that goes to the shop, and the row's media box. */
public class SearchRulesTest {

    @Test
    public void keywordMayHoldNineWordsSplitByAnySpaces() {
        // Nine words pass and ten fail. Runs of ASCII spaces and ideographic spaces each count as
        // a single separator.
        assertTrue(SearchKeywordValidator.isValid("a b c d e f g h i"));
        assertTrue(SearchKeywordValidator.isValid("a  b　c　　d e f g h i"));
        assertFalse(SearchKeywordValidator.isValid("a b c d e f g h i j"));
        assertFalse(SearchKeywordValidator.isValid("a　b　c　d　e　f　g　h　i　j"));
    }

    @Test
    public void conditionPostsDefaultsAndEncodedValues() {
        HMVSearchCondition condition = new HMVSearchCondition();
        condition.setSiteId("001");
        condition.setLang("0");
        condition.setKeyword("青い 夜明け&x=1");
        condition.setCategory(new String[]{"1", "3"});
        condition.setPage(2);
        // The string is split on & and checked as a set, so parameter order does not matter. The
        // keyword's own & is escaped, so it adds no eighth item.
        List<String> params = Arrays.asList(condition.toParamStr().split("&"));
        assertEquals(7, params.size());
        // sort=0 and size=20 are defaults that are never set here. The category array is joined by
        // a comma, sent as %2C. The keyword is form-encoded, with + for the space and its & and =
        // escaped.
        assertTrue(params.containsAll(Arrays.asList("siteid=001", "lang=0", "sort=0", "size=20", "page=2", "category=1%2C3",
                "keyword=%E9%9D%92%E3%81%84+%E5%A4%9C%E6%98%8E%E3%81%91%26x%3D1")));
        assertEquals(2, condition.getPageInteger());
        // With no category set, category=0 is sent.
        assertTrue(new HMVSearchCondition().toParamStr().contains("category=0"));
    }

    @Test
    public void mediaBoxFollowsTheShopsCategoryLabel() {
        // Books maps to BOOK, and Movies maps to the entry whose code is DVD/BD.
        assertEquals(MediaCategory.BOOK, MediaCategory.fromLabel("Books"));
        assertEquals("DVD/BD", MediaCategory.fromLabel("Movies").code);
        assertEquals(MediaCategory.CD, MediaCategory.fromLabel("CD"));
        // Labels with no entry of their own fall back to GOODS, and an empty label gives BLANK.
        assertEquals(MediaCategory.GOODS, MediaCategory.fromLabel("OTHER"));
        assertEquals(MediaCategory.GOODS, MediaCategory.fromLabel("Vinyl"));
        assertEquals(MediaCategory.BLANK, MediaCategory.fromLabel(""));
    }
}
