/*
 * Backs a favorite-product list view. Each row shows an image loaded through Volley, a stock or
 * order badge, a media-category tag, a title and artist in the configured language, a formatted
 * release date and a price. Items are appended with addProductList. showCheckBox switches a row
 * tap between opening the product detail screen and toggling a delete check box. Checked SKUs live
 * in a set that outlasts redraws, so getView restores each box from it after notifyDataSetChanged,
 * and callers read the set through getCheckedSKUSet.
 */
package jp.co.belbetra.lpaca.hmv_api.product;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.belbetra.lpaca.HMVApplication;
import jp.co.belbetra.lpaca.ProductDetailActivity;
import jp.co.belbetra.lpaca.R;
import jp.co.belbetra.lpaca.codes.Language;
import jp.co.belbetra.lpaca.codes.MediaCategory;
import jp.co.belbetra.lpaca.codes.OrderStatus;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.model.HMVAppConfig;

import org.apache.commons.lang3.StringUtils;

public class HMVProductAdapter extends BaseAdapter {
  private final Activity activity;
  private final ImageLoader imageLoader;
  private List<HMVProductItem> productList;
  /**
   * The selection-mode flag, read in getView and again in the row click listener when the tap
   * happens.
   */
  private boolean showCheckBox = false; //初期はfalse
  /**
   * SKUs currently checked for deletion. This class never clears the set, and getCheckedSKUSet
   * hands out this same instance.
   */
  private final Set<String> checkedSkuSet;

  /**
   * Caches each row's child views so a recycled convertView skips the findById lookups.
   */
  static class ViewHolder {
    ImageView itemImage;
    ImageView stockType;
    TextView itemType;
    TextView itemName;
    TextView artistDesc;
    TextView releaseDateView;
    TextView releaseDateCaptionView;
    TextView itemRegularPrice;
    CheckBox delCheckBox;
  }

  public HMVProductAdapter(Activity activity) {
    this.activity = activity;
    RequestQueue requestQueue = HMVApplication.from(activity).getRequestQueue();
    imageLoader = new ImageLoader(requestQueue, new ImageCache());
    checkedSkuSet = new HashSet<>();
  }

  @Override
  public int getCount() {
    // The list is null until the first addProductList, and until then the adapter reports no rows.
    return productList != null ? productList.size() : 0;
  }

  @Override
  public HMVProductItem getItem(int position) {
    return productList != null ? productList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // The id is the SKU parsed as a long, so SKUs are expected to be decimal digits.
    return productList != null ? Long.parseLong(productList.get(position).sku) : 0L;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Only new rows inflate the layout and bind a holder; recycled rows reuse the holder stored in
    // their tag.
    if (convertView == null) {
      convertView = LayoutInflater.from(activity).inflate(R.layout.favorite_product_listview_item, null);
      holder = new ViewHolder();
      holder.itemImage = ButterKnife.findById(convertView, R.id.itemImage);
      holder.stockType = ButterKnife.findById(convertView, R.id.stockType);
      holder.itemType = ButterKnife.findById(convertView, R.id.itemType);
      holder.itemName = ButterKnife.findById(convertView, R.id.itemName);
      holder.artistDesc = ButterKnife.findById(convertView, R.id.itemArtistdesc);
      holder.releaseDateCaptionView = ButterKnife.findById(convertView, R.id.itemReleaseDateCaption);
      holder.itemRegularPrice = ButterKnife.findById(convertView, R.id.itemRegularPrice);
      holder.releaseDateView = ButterKnife.findById(convertView, R.id.eventDate);
      holder.delCheckBox = ButterKnife.findById(convertView, R.id.delCheckBox);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    HMVProductItem product = getItem(position);
    setItemImage(holder, product.imagepath);

    // siteId が空のときは在庫・注文タイプを表示しない
    if (!StringUtils.isEmpty(HMVAppConfig.findOrCreateByKey("siteId").value)) {
      if (product.stocknum >= 1) {
        holder.stockType.setImageResource(R.drawable.stock_beacon);
      } else {
        switch (OrderStatus.fromCode(product.ordertype)) {
          case RESERVE:
            holder.stockType.setImageResource(R.drawable.reserve_beacon);
            break;
          default:
            holder.stockType.setImageResource(R.drawable.order_beacon);
            break;
        }
      }
    }

    // The format description selects the category whose label, text color and background the tag
    // uses.
    MediaCategory mediaCategory = MediaCategory.fromLabel(product.formatdesc2);
    holder.itemType.setText(mediaCategory.label);
    holder.itemType.setTextColor(ContextCompat.getColor(activity, mediaCategory.colorRes));
    holder.itemType.setBackgroundResource(mediaCategory.drawableRes);

    String name;
    String artistdesc;
    // Japanese uses the first title and artist fields and English the second; any other language
    // leaves both blank.
    Language lang = Language.fromCode(HMVAppConfig.findOrCreateByKey("lang").value);
    switch (lang) {
      case JA:
        name = product.title1;
        artistdesc = product.artistdesc1;
        break;
      case EN:
        name = product.title2;
        artistdesc = product.artistdesc2;
        break;
      default:
        name = "";
        artistdesc = "";
    }
    holder.itemName.setText(name);
    holder.artistDesc.setText(artistdesc);

    String caption;
    // Books get their own release-date caption, and every other category shares the default one.
    switch (mediaCategory) {
      case BOOK:
        caption = convertView.getContext().getString(R.string.releaseDateCaptionForBook);
        break;
      default:
        caption = convertView.getContext().getString(R.string.releaseDateCaption);
        break;
    }
    holder.releaseDateCaptionView.setText(caption);

    holder.releaseDateView.setText(convertReleaseDate(product.releasedate));
    // The price uses the device locale's currency format.
    holder.itemRegularPrice.setText(NumberFormat.getCurrencyInstance().format(product.regularprice));

    // A final copy, so the anonymous listener can reach this row's check box.
    final ViewHolder currentHolder = holder;
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The mode is read at tap time rather than at bind time.
        if (showCheckBox) {
          // Check box が表示中の場合
          currentHolder.delCheckBox.setChecked(!currentHolder.delCheckBox.isChecked());
        } else {
          // 商品詳細に遷移
          DialogQueue.getInstance(v.getContext()).showNext();
          // Before the detail screen opens, the dialog queue shows its next entry, and the SKU is
          // looked up by the row's position when clicked.
          Intent intent = new Intent(activity, ProductDetailActivity.class);
          intent.putExtras(ProductDetailActivity.createExtras(productList.get(position).sku));
          activity.startActivity(intent);
        }
      }
    });

    if (showCheckBox) {
      holder.delCheckBox.setVisibility(View.VISIBLE);
      // The listener is attached before setChecked below. Restoring the state therefore passes
      // through it too, which is harmless because adding or removing a SKU twice leaves the set
      // unchanged.
      holder.delCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          String sku = productList.get(position).sku;
          if (isChecked) {
            checkedSkuSet.add(sku);
          } else {
            checkedSkuSet.remove(sku);
          }
        }
      });
      // HMVProductAdapter#notifyDataSetChanged() からの呼び出しで再描画された場合は、セット済みのsku情報を基に状態を復元
      holder.delCheckBox.setChecked(checkedSkuSet.contains(productList.get(position).sku));
    } else {
      holder.delCheckBox.setVisibility(View.INVISIBLE);
      // The listener is removed before setChecked(false), so clearing a hidden box does not remove
      // its SKU from the set.
      holder.delCheckBox.setOnCheckedChangeListener(null);
      holder.delCheckBox.setChecked(false);
    }

    return convertView;
  }

  private void setItemImage(ViewHolder holder, String imagepath) {
    // The tag holds this ImageView's previous Volley request. Cancelling it stops an image meant
    // for an earlier row from landing in a recycled view.
    ImageLoader.ImageContainer prevContainer = (ImageLoader.ImageContainer) holder.itemImage.getTag();
    if (prevContainer != null) {
      prevContainer.cancelRequest();
    }
    // An empty path just clears the image, with no new request.
    if (StringUtils.isEmpty(imagepath)) {
      holder.itemImage.setImageDrawable(null);
      return;
    }
    // Zero resource ids mean Volley sets no placeholder and no error image.
    ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.itemImage, 0 /* defaultImageResId */, 0 /* errorImageResId */);
    ImageLoader.ImageContainer container = imageLoader.get(imagepath, listener);
    holder.itemImage.setTag(container);
  }

  private String convertReleaseDate(String releaseDate) {
    // The string is split on hyphens. For example, parts Y, M and D give "Y年M月D日", while just Y
    // and M give "Y年M月".
    String[] dateSplit = releaseDate.split("-");

    StringBuilder sb = new StringBuilder();

    sb.append(dateSplit[0]);
    sb.append("年");
    sb.append(dateSplit[1]);
    sb.append("月");
    if (dateSplit.length == 3) {
      sb.append(dateSplit[2]);
      sb.append("日");
    }

    return sb.toString();
  }

  public void addProductList(List<HMVProductItem> products) {
    if (productList == null) {
      productList = new ArrayList<>();
    }
    productList.addAll(products);
    this.notifyDataSetChanged();
  }

  public void showCheckBox(boolean visible) {
    // Redrawing the rows applies the new check-box visibility and click behavior to rows already
    // on screen.
    this.showCheckBox = visible;
    this.notifyDataSetChanged();
  }

  public Set<String> getCheckedSKUSet() {
    // Returns the live set, not a copy.
    return checkedSkuSet;
  }
}
