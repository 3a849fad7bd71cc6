/*
 * Backs a list view with a list of strings, one row per entry, where each row is inflated from
 * sc_listview_item and its TextView with id text shows the string at that position.
 */
package com.yw.yuntrack.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yw.yuntrack.R;

import java.util.List;

public class TextListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Kept as the same list object the caller passed in, so later changes to it appear after the
     * adapter's data-set-changed notification; a null list makes getCount throw.
     */
    private List<String> items;

    public TextListAdapter(Context context, List<String> items) {

        this.context = context;

        this.items = items;

    }

    @Override

    public int getCount() {

        return items.size();

    }

    @Override

    public Object getItem(int position) {

        return items.get(position);

    }

    @Override

    public long getItemId(int position) {

        // The id is just the position, so an item's id changes whenever entries before it are
        // inserted or removed.
        return position;

    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and the passed-in convertView is overwritten, so
        // recycled rows are never reused; the null root means the row is not attached to parent
        // here.
        convertView = LayoutInflater.from(context).inflate(R.layout.sc_listview_item, null);
        if (convertView != null) {
            TextView textView = (TextView)convertView.findViewById(R.id.text);
            textView.setText(items.get(position));
        }
        return convertView;

    }

}
