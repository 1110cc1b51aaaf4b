/*
 * Shows one contact phone number as a row with its icon, the number and, when present, its type
 * label; setPhone swaps the number and refreshes the row through updateData.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Contact;

public class ViewPhoneItem extends LinearLayout
{
    private Contact.PhoneNumber             _phoneNumber;
    private ImageView                       _image;
    private TextView                        _title;
    private TextView                        _description;

    public ViewPhoneItem(Context context, Contact.PhoneNumber phoneNumber)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_phone_item, this);

        _phoneNumber = phoneNumber;

        _image = findViewById(R.id.image);
        _title = findViewById(R.id.textTitle);
        _description = findViewById(R.id.textDescription);

        updateData();
    }

    //
    // Accesseurs
    //

    public ImageView getImage() { return _image; }
    /**
     * These setters only replace the cached references; the inflated layout keeps its own views,
     * and updateData writes to whichever views are stored.
     */
    public void setImage(ImageView image) { _image = image; }
    public TextView getTitle() { return _title; }
    public void setTitle(TextView title) { _title = title; }
    public Contact.PhoneNumber getPhone() { return _phoneNumber; }
    public void setPhone(Contact.PhoneNumber phoneNumber)
    {
        _phoneNumber = phoneNumber;
        updateData();
    }

    //
    // Fonctions techniques
    //

    public void updateData()
    {
        _image.setImageDrawable(_phoneNumber.icon);
        _title.setText(_phoneNumber.phone);
        // A null or empty type hides the description, so the row shows the number alone. Otherwise
        // the description is made visible again, which matters when a reused row had hidden it.
        if (_phoneNumber.type == null || _phoneNumber.type.length() == 0)
            _description.setVisibility(GONE);
        else {
            _description.setText(_phoneNumber.type);
            _description.setVisibility(VISIBLE);
        }
    }

    public void setSelected()
    {
        // Only sets the title colour; nothing in this class changes it back afterwards.
        _title.setTextColor(getContext().getResources().getColor(R.color.normalText));
    }
}
