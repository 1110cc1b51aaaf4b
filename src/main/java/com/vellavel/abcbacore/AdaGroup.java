/*
 * Shows every group of a Groups object plus one trailing row. Each row is a ViewGroupItem given
 * the group at its position, or null for the trailing row.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellavel.abcbacore.business.Group;
import com.vellavel.abcbacore.business.Groups;

public class AdaGroup extends BaseAdapter {
    private Context       _context;
    private Groups _groups;

    @Override
    public int getCount() {
        // The count is one more than the number of groups: with 3 groups it is 4, and position 3
        // is the extra row.
        return _groups.getList().size()+1;
    }

    private Group getGroup(int position) {
        Group ret = null;

        // Positions at or past the list size yield null, which getItem and getView pass on for the
        // extra row.
        if (position < _groups.getList().size())
            ret = _groups.getList().get(position);
        return ret;
    }
    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroupItem viewItem;

        if (convertView == null)
            viewItem = new ViewGroupItem(_context, getGroup(position));
        else {
            viewItem = (ViewGroupItem) convertView;
            viewItem.setGroup(getGroup(position));
        }
        return viewItem;
    }

    public AdaGroup(Context context, Groups groups) {
        _groups = groups;
        _context = context;
    }
}
