/*
 * Shows a drawable chosen by name at run time, looked up as "ic_" + name + "_black" in the app's
 * package.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewIcon extends LinearLayout {

    private int _imageRes;
    private ImageView _image;

    public ViewIcon(Context context, String name) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_icon, this);
        _image = (ImageView) findViewById(R.id.image);
        setImage(name);
    }

    public void setImage(String name) {
        // getIdentifier returns 0 when no drawable has that name; that 0 is both stored and passed
        // to the image.
        _imageRes = getResources().getIdentifier("ic_" + name + "_black", "drawable", getContext().getPackageName());
        _image.setImageResource(_imageRes);
    }

    public int getImageRes() {
        return _imageRes;
    }
}
