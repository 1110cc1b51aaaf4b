/*
 * Shows one entry of an update report as an action icon and a name. The item is kept for the life
 * of the view and drawn once from the constructor; updateView redraws it from the same item.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.protobuf.Protos;

public class ViewUpdateItem extends LinearLayout {

    private ImageView _imageAction;
    private TextView _textName;
    private Protos.UpdateReport.Item _item;

    public ViewUpdateItem(Activity activity, Protos.UpdateReport.Item item) {
        super(activity);

        _item = item;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_update_item, this);

        _imageAction = (ImageView)findViewById(R.id.imageAction);
        _textName = (TextView)findViewById(R.id.textName);

        updateView();
    }

    public void updateView() {
        // Added, updated and deleted map to the green new, orange edit and red discard icons; any
        // other action leaves the current icon as it is.
        switch (_item.getAction()) {
            case ADDED:
                _imageAction.setImageResource(R.drawable.ic_action_new_green);
                break;
            case UPDATED:
                _imageAction.setImageResource(R.drawable.ic_action_edit_orange);
                break;
            case DELETED:
                _imageAction.setImageResource(R.drawable.ic_action_discard_red);
                break;
        }
        _textName.setText(_item.getName());
    }

}
