/*
 * Shows a group's icon, name and a comma-separated list of its members' first names. When the
 * group is null, it shows a placeholder entry for creating a new group instead. updateData fills
 * the views and runs both on construction and from setGroup.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;

import java.util.Iterator;

public class ViewGroupItem extends LinearLayout {

    private ImageView _image;
    private TextView _title;
    private Group _group;
    private TextView _description;

    public ViewGroupItem(Context context, Group group) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_group_item, this);
        _group = group;
        _image = (ImageView) findViewById(R.id.image);
        _title = (TextView) findViewById(R.id.textTitle);
        _description = (TextView) findViewById(R.id.textDescription);
        updateData();
    }

    public ImageView getImage() {
        return _image;
    }

    /**
     * Replaces only the field; later updateData calls draw into the given view instead of the
     * inflated one.
     */
    public void setImage(ImageView image) {
        _image = image;
    }

    public TextView getTitle() {
        return _title;
    }

    public void setTitle(TextView title) {
        _title = title;
    }

    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
        updateData();
    }

    public void updateData() {
        if (_group != null) {
            _group.getIcon(_image, true);
            _title.setText(_group.getName());
            // A separator is added only when another friend follows, so members Ann and Bob give
            // "Ann,Bob" with no trailing comma; an empty group gives an empty description.
            String description = "";
            Iterator<Friend> it = _group.getFriends().getList().iterator();
            while (it.hasNext()) {
                Friend friend = it.next();
                description += friend.getFirstName();
                if (it.hasNext())
                    description += ",";
            }
            _description.setText(description);
            _description.setVisibility(View.VISIBLE);
        } else {
            _image.setImageResource(R.drawable.ic_action_add_group_purple);
            _title.setText(R.string.titleNewGroup);
            _description.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the title color; nothing in this class sets it back.
     */
    public void setSelected() {
        _title.setTextColor(getContext().getResources().getColor(R.color.normalText));
    }

}
