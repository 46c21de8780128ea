/*
 * Fills a list of AppListItem rows from the single listview_elements layout, showing each row's
 * one-based position and its item's image. Rows are recycled through a ViewHolder kept in the view
 * tag, so inflation and findViewById run only for new views.
 */
package com.torneto.scaryfaceswap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneto.scaryfaceswap.R;

public final class AppListAdapter extends ArrayAdapter<AppListItem>
{

    public AppListAdapter(Context context)
    {
        super(context, R.layout.listview_elements);
    }   // ------------------------------------------------------------------------------------

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        AppListItem item = getItem(position);

        // A recycled view that has no tag is inflated afresh, because the holder cast below needs
        // the tag to be set.
        if (convertView == null || convertView.getTag() == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_elements, null);

            ViewHolder holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.listview_text);
            holder.icon = convertView.findViewById(R.id.listview_image);
            holder.divider = convertView.findViewById(R.id.line);

            convertView.setTag(holder);
        }

        if (item != null)
        {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The label is the one-based position, e.g. position 0 shows "1:".
            holder.label.setText((position + 1) + ":");
            holder.icon.setImageResource(item.imageRes);
            // The first row hides its divider, so no line sits above the top of the list.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        return convertView;
    }   // ------------------------------------------------------------------------------------

    /**
     * Caches the three child views of a row so that rebinding skips the lookups.
     */
    static final class ViewHolder
    {
        TextView label;
        ImageView icon;
        View divider;

    }   // *************************************************************************************
}
