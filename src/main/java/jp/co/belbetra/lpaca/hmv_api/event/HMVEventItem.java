/*
 * Holds one event from the API, filled by Gson by field name; the adapter shows the *1 fields for
 * JA and the *2 fields for EN.
 */
package jp.co.belbetra.lpaca.hmv_api.event;

public class HMVEventItem {
    public String seq;
    public String artistdesc1;
    public String artistdesc2;
    public String imagepath;
    public String eventdate;
    public String contents1;
    public String contents2;
    public String shopdesc1;
    public String shopdesc2;
}
