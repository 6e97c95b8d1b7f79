/*
 * Parses JSON answers with Gson set up the way the loaders set it up, with each result class
 * registered as its own type adapter, and checks the error code and the row list. Rows come from
 * the keys "0" and "1" in order, wherever ErrorCode sits among them. Other keys such as "x1" and
 * "resultnum" add no rows. Each Gson instance is reused for a second, code-only answer to show
 * that parsing starts again with an empty list.
 */
package jp.co.belbetra.lpaca.hmv_api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import jp.co.belbetra.lpaca.codes.ResultCode;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventItem;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventResult;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductItem;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shop's and the store's answers as the loaders parse them: error code, rows under "0", "1"..., nothing else. */
public class ResultParsersTest {

    @Test
    public void productAnswer() {
        // as HMVProductAPILoader builds its parser
        Gson gson = new GsonBuilder().registerTypeAdapter(HMVProductResult.class, new HMVProductResult()).create();
        // "x1" holds an sku yet must not become a row; stocknum and regularprice come as JSON
        // numbers and the ordertype of row "0" is empty.
        HMVProductResult found = gson.fromJson("{\"ErrorCode\":\"E00000\",\"resultnum\":\"2\",\"x1\":{\"sku\":\"9\"},"
                + "\"0\":{\"sku\":\"1000001\",\"title1\":\"青い夜明け\",\"stocknum\":5,\"regularprice\":3024,\"ordertype\":\"\",\"releasedate\":\"2016-04-20\"},"
                + "\"1\":{\"sku\":\"1000002\",\"stocknum\":0,\"ordertype\":\"reserve\"}}", HMVProductResult.class);
        assertEquals(ResultCode.SUCCESS, ResultCode.fromCode(found.errorCode));
        assertEquals(2, found.resultList.size());
        HMVProductItem first = found.resultList.get(0);
        assertEquals("1000001", first.sku);
        assertEquals("青い夜明け", first.title1);
        assertEquals(5, first.stocknum);
        assertEquals(3024, first.regularprice);
        assertEquals("2016-04-20", first.releasedate);
        // Row "1" gives only sku, stocknum and ordertype, yet it still counts and keeps its
        // ordertype.
        assertEquals("reserve", found.resultList.get(1).ordertype);

        // the same parser again: no rows carried over
        HMVProductResult none = gson.fromJson("{\"ErrorCode\":\"E02000\"}", HMVProductResult.class);
        assertEquals(ResultCode.NOT_SELECTED, ResultCode.fromCode(none.errorCode));
        assertTrue(none.resultList.isEmpty());
        assertEquals(ResultCode.INVALID_PARAMETER, ResultCode.fromCode(gson.fromJson("{\"ErrorCode\":\"E01001\"}", HMVProductResult.class).errorCode));
    }

    @Test
    public void eventAnswer() {
        Gson gson = new GsonBuilder().registerTypeAdapter(HMVEventResult.class, new HMVEventResult()).create();
        // ErrorCode sits between the rows here, and row "1" has only seq, so row order follows the
        // numbered keys and missing fields are allowed.
        HMVEventResult found = gson.fromJson("{\"0\":{\"seq\":\"1001\",\"eventdate\":\"2030/05/01 19:00\",\"artistdesc1\":\"ミナト・バンド\","
                + "\"contents2\":\"Release mini live\",\"shopdesc1\":\"渋谷店\",\"imagepath\":\"https://www.store.example/img/event1001.png\"},"
                + "\"ErrorCode\":\"E00000\",\"1\":{\"seq\":\"1003\"}}", HMVEventResult.class);
        assertEquals(ResultCode.SUCCESS, ResultCode.fromCode(found.errorCode));
        assertEquals(2, found.resultList.size());
        HMVEventItem first = found.resultList.get(0);
        assertEquals("1001", first.seq);
        assertEquals("2030/05/01 19:00", first.eventdate);
        assertEquals("ミナト・バンド", first.artistdesc1);
        assertEquals("Release mini live", first.contents2);
        assertEquals("渋谷店", first.shopdesc1);
        assertEquals("https://www.store.example/img/event1001.png", first.imagepath);
        assertEquals("1003", found.resultList.get(1).seq);

        // A code-only answer through the same adapter again gives an empty list.
        HMVEventResult none = gson.fromJson("{\"ErrorCode\":\"E02000\"}", HMVEventResult.class);
        assertEquals(ResultCode.NOT_SELECTED, ResultCode.fromCode(none.errorCode));
        assertTrue(none.resultList.isEmpty());
    }
}
