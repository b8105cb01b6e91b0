/*
 * Fills the navigation drawer's list. Each row is inflated once, its icon and title views are
 * cached in a ViewHolder stored as the row's tag, and recycled rows are refilled from the MenuBean
 * at that position.
 */
package com.telvario.india.gpstracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.model.MenuBean;

/**
 * Rows of the navigation drawer: icon and title of each MenuBean. The row id is the MenuBean id,
 * so a click listener can compare it with R.id.menu_*.
 */
public class NavMenuAdapter extends ArrayAdapter<MenuBean> {

    public NavMenuAdapter(Context context) {
        super(context, R.layout.view_nav_menu_item);
    }

    /**
     * Ids come from the item rather than its position, which is what lets hasStableIds report
     * true.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle; otherwise the holder kept in its
        // tag saves the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_nav_menu_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.nav_menu_icon);
            holder.mTitle = (TextView) convertView.findViewById(R.id.nav_menu_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MenuBean item = getItem(position);
        holder.mIcon.setImageResource(item.getIconRes());
        holder.mTitle.setText(item.getTitle());
        return convertView;
    }

    /**
     * Cached child views of one row, kept as that row's tag.
     */
    private static class ViewHolder {
        ImageView mIcon;
        TextView mTitle;
    }
}
