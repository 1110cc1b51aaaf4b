/*
 * Backs the navigation drawer RecyclerView with a list of NavDrawerItem entries. Each holder
 * inflates nav_drawer_row and binds either a title with an icon or a separator. The list belongs
 * to the caller, so delete changes it directly and then tells the RecyclerView which row was
 * removed.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AdaNavDrawer extends RecyclerView.Adapter<AdaNavDrawer.ViewHolder> {

    /**
     * This starts empty and is replaced by the caller's list in the constructor.
     */
    List<NavDrawerItem> _data = Collections.emptyList();
    private LayoutInflater _inflater;
    private Context        _context;

    public void delete(int position) {
        // The row is removed before notifyItemRemoved, so any count the RecyclerView reads
        // afterwards already excludes it.
        _data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public AdaNavDrawer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = _inflater.inflate(R.layout.nav_drawer_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NavDrawerItem current = _data.get(position);

        // An item with an empty title is drawn as a separator, with title and icon hidden and the
        // separator shown. Holders are reused, so both branches set all three visibilities;
        // otherwise a recycled separator row could keep its title hidden.
        if (current.getTitle().isEmpty()) {
            holder._title.setVisibility(View.GONE);
            holder._icon.setVisibility(View.GONE);
            holder._layoutSeparator.setVisibility(View.VISIBLE);
        }
        else {
            holder._title.setVisibility(View.VISIBLE);
            holder._icon.setVisibility(View.VISIBLE);
            holder._layoutSeparator.setVisibility(View.GONE);
            holder._title.setText(current.getTitle());
            holder._icon.setImageResource(current.getIcon());
        }
    }

    @Override
    public int getItemCount() {
        return _data.size();
    }

    /**
     * Looks up the row's title, icon and separator once per inflated view, so binding does not
     * search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView        _title;
        ImageView       _icon;
        FrameLayout     _layoutSeparator;

        public ViewHolder(View itemView) {
            super(itemView);
            _title = (TextView) itemView.findViewById(R.id.title);
            _icon = (ImageView)itemView.findViewById(R.id.imageIcon);
            _layoutSeparator = (FrameLayout)itemView.findViewById(R.id.separator);
        }
    }

    public AdaNavDrawer(Context context, List<NavDrawerItem> data) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _data = data;
    }
}
