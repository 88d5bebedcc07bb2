/*
 * Drawer list adapter that tells Header rows apart from other items. getViewTypeCount and
 * getItemViewType give the list two view types, so a recycled view is only handed back for a row
 * of the same kind. That lets getView pick the layout only when convertView is null. isEnabled
 * turns off clicks on header rows.
 */
package sa.zallarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sa.zallarex.R;
import sa.zallarex.model.Header;
import sa.zallarex.model.Item;

/**
 * Adapter for the left drawer: header rows title a group and can't be clicked, list items open a
 * screen.
 */
public class LeftSliderArrayAdapter extends ArrayAdapter<Item> {

    public LeftSliderArrayAdapter(Context context, List<Item> items) {
        // Resource id 0 is passed because getView inflates its own layouts instead of the default
        // one.
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Header ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(getItem(position) instanceof Header);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isHeader = getItem(position) instanceof Header;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    isHeader ? R.layout.left_slider_header : R.layout.left_slider_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getTitle());
        return convertView;
    }
}
