/*
 * Plain data holder for one search item, filled by Gson from an item's JSON object. The string
 * fields start empty, so fields missing from the JSON read as "" rather than null, and
 * regularprice reads as 0. The adapter shows the 1 variants of title and artist for JA and the 2
 * variants for EN.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

public class HMVSearchResultItem {

    public String sku = "";
    public String title1 = "";

    public String title2 = "";
    public String artistdesc1 = "";

    public String artistdesc2 = "";
    public String categorycode = "";

    public String formatdesc1 = "";
    public String formatdesc2 = "";

    public String releasedate = "";
    public String imagepath = "";

    public String categorydesc1 = "";
    public String categorydesc2 = "";

    // LISTVIEW
    public int regularprice;
}
