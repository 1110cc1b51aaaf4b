/*
 * Lists a contact's email addresses followed by one extra entry. That entry's text comes from a
 * string resource, with a green at-sign icon and an empty type. Each row is a ViewEmailItem, built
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

public class AdaEmail extends BaseAdapter {
    private Context                      _context;
    private List<Contact.EmailAddress>   _emails;

    @Override
    public int getCount() {
        return _emails.size();
    }

    @Override
    public Object getItem(int position) {
        return _emails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewEmailItem viewItem;

        if (convertView == null)
            viewItem = new ViewEmailItem(_context, _emails.get(position));
        else {
            // A reused view only has its address replaced.
            viewItem = (ViewEmailItem) convertView;
            viewItem.setEmail(_emails.get(position));
        }
        return viewItem;
    }

    public AdaEmail(Context context, Contact contact) {
        // The addresses are copied into a new ArrayList, so adding the extra entry leaves the
        // contact's own list untouched. With two addresses there are three rows, and position 2 is
        // the extra one.
        _emails = new ArrayList<>(contact.getEmails());
        Contact.EmailAddress emailCustom = contact.new EmailAddress();
        emailCustom.email = context.getResources().getString(R.string.textCustomEmailAddress);
        emailCustom.type = "";
        emailCustom.icon = ContextCompat.getDrawable(context, R.drawable.ic_at_green);
        _emails.add(emailCustom);
        _context = context;
    }
}
