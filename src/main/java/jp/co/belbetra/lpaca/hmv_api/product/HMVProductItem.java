/*
 * A plain holder for one product record, filled by Gson from a digit-keyed JSON entry and shown by
 * the list adapter.
 */
package jp.co.belbetra.lpaca.hmv_api.product;

public class HMVProductItem {
  public String sku;
  public String title1;
  public String title2;
  public String artistdesc1;
  public String artistdesc2;
  public String formatdesc2;
  public String releasedate;
  public int stocknum;
  public int regularprice;
  public String ordertype;
  public String imagepath;
}
