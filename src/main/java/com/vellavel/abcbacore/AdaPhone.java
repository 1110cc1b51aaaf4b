/*
 * Lists a contact's phone numbers followed by one extra entry. That entry's text comes from a
 * string resource, with a green phone icon and an empty type. Each row is a ViewPhoneItem, built
 * new or recycled from the list.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellavel.abcbacore.business.Contact;

import java.util.ArrayList;
import java.util.List;

public class AdaPhone extends BaseAdapter {
    private Context                      _context;
    private List<Contact.PhoneNumber>    _phoneNumbers;

    @Override
    public int getCount() {
        return _phoneNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return _phoneNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewPhoneItem viewItem;

        if (convertView == null)
            viewItem = new ViewPhoneItem(_context, _phoneNumbers.get(position));
        else {
            // A reused view only has its number replaced.
            viewItem = (ViewPhoneItem) convertView;
            viewItem.setPhone(_phoneNumbers.get(position));
        }
        return viewItem;
    }

    public AdaPhone(Context context, Contact contact) {
        // The numbers are copied into a new ArrayList, so adding the extra entry leaves the
        // contact's own list untouched. With one number there are two rows, and position 1 is the
        // extra one.
        _phoneNumbers = new ArrayList<>(contact.getPhoneNumbers());
        Contact.PhoneNumber phoneCustom = contact.new PhoneNumber();
        phoneCustom.phone = context.getResources().getString(R.string.textCustomPhoneNumber);
        phoneCustom.type = "";
        phoneCustom.icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_green);
        _phoneNumbers.add(phoneCustom);
        _context = context;
    }
}
