/*
 * Backs a list of labelled checkboxes, one row per genre string, and keeps each row's checked
 * state in a list that runs parallel to the adapter's items. Options enter through addOption or
 * add, and both grow the two lists together. getView binds a recycled row to its slot by storing
 * the row index in a ViewHolder. check ticks a row from code and refreshes the list, while
 * getCheckedPositions reads back the indexes that are ticked.
 */
package jp.co.belbetra.lpaca.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import jp.co.belbetra.lpaca.R;

public class GenreCheckboxAdapter extends ArrayAdapter {
    /**
     * Index i holds the state of item i; the two lists stay aligned only while items are added
     * through addOption.
     */
    private final List<Boolean> checked = new ArrayList<Boolean>();

    @Override
    public void add(Object object) {
        addOption((String) object);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            // レイアウトを展開
            view = super.getView(position, null, parent);
            holder = new ViewHolder();
            holder.checkBox = ButterKnife.findById(view, R.id.checkbox);
            holder.label = ButterKnife.findById(view, R.id.checkboxLabel);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The holder carries the row the view shows now, so a recycled view writes to
                    // its current row's slot.
                    checked.set(holder.position, isChecked);
                }
            });
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box fires its change listener, so a tap on the label also
                    // updates the checked list.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // A recycled view gets this row's label.
            super.getView(position, view, parent);
        }

        // 現在の要素の値を設定
        holder.position = position;
        // holder.position is set before this call because setChecked fires the listener, which
        // then writes this row's own value back into its own slot and not into the row the view
        // showed before.
        holder.checkBox.setChecked(checked.get(position));

        return view;
    }

    public GenreCheckboxAdapter(Context context) {
        super(context, R.layout.profile_genre, R.id.checkboxLabel);
    }

    public void addOption(String item) {
        // super.add is needed here, because calling add would route back to addOption and recurse.
        super.add(item);
        checked.add(false);
    }

    public void check(Integer position)
    {
        checked.set(position, true);
        this.notifyDataSetChanged();
    }

    public List<Integer> getCheckedPositions() {
        if (CollectionUtils.isEmpty(this.checked)) {
            // Null only when no option was ever added; with options but none ticked, the result is
            // an empty list.
            return null;
        }
        List<Integer> checkedPositions = new ArrayList<Integer>();
        for (int i = 0; i < this.checked.size(); i++) {
            if (this.checked.get(i)) {
                checkedPositions.add(i);
            }
        }
        return checkedPositions;
    }
    
    public class ViewHolder {
    	CheckBox checkBox;
    	TextView label;
    	int position;
    }

}
