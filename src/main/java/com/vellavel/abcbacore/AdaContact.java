/*
 * Lists the contacts that match typed text, as a Filterable adapter. ContactFilter computes
 * matches in performFiltering, which runs on a worker thread. It hands them back in
 * publishResults, which stores them in the adapter and notifies observers. Until the first filter
 * pass publishes, the adapter reports zero items. When the new text extends the last published
 * one, the filter searches only that earlier result.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Contacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdaContact extends BaseAdapter implements ListAdapter, Filterable {

    private Context _context;
    /**
     * Current matches, replaced as a whole by each publishResults; null until the first filter
     * run.
     */
    private List<Contact> _filtered;

    private ContactFilter _filter;

    public AdaContact(Context context, Contacts contacts) {
        _context = context;
        _filter = new ContactFilter(this, contacts);
    }

    public void setFiltered(List<Contact> contactList) {
        _filtered = contactList;
    }

    @Override
    public int getCount() {
        return _filtered != null ? _filtered.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return _filtered.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast to ViewContactItem and rebound to the new contact instead of
        // being rebuilt.
        View rc = convertView;
        if (rc == null) {
            rc = new ViewContactItem(_context, _filtered.get(position));
        }
        else {
            ViewContactItem viewContactItem = (ViewContactItem) rc;
            viewContactItem.setContact( _filtered.get(position) );
        }
        return rc;
    }

    @Override
    public Filter getFilter() {
        return _filter;
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////////////////////////

    class ContactFilter extends Filter {

        private Contacts _contacts;
        private AdaContact _adapter;
        // Mémorise le filtre la dernier fois ; permet d'éviter de filtrer depuis la liste complète
        private String _lastConstraint = "";
        // Dernière liste filtrée ; rebouclage plus rapide si on ajoute une lettre au filtre précédent
        private List<Contact> _lastFiltered;

        public ContactFilter(AdaContact adapter, Contacts contacts) {
            super();
            _contacts = contacts;
            _adapter = adapter;
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List<Contact> filterList = new ArrayList<>();
            // A null constraint publishes an empty list. Matching is a prefix test on the
            // minimized text against the lowercase whole name or last name.
            if (constraint != null) {
                // The typed text is normalized by Contact.minimize before being compared with the
                // lowercase names.
                String minConstaint = Contact.minimize(constraint.toString());
                // Utilisation du filtre précédent pour filtrer plus rapidement
                Iterator<Contact> it;
                String lastConstraint;
                List<Contact> lastFiltered;
                // The last constraint and result are written in publishResults and read here on
                // the worker thread, so both are copied together under the same lock.
                synchronized (this) {
                    lastConstraint = _lastConstraint;
                    lastFiltered = _lastFiltered;
                }
                // Reusing the previous result works because a longer prefix can only match a
                // subset of what the shorter one matched. Example: after "ma", typing "mar"
                // searches only the "ma" matches, while "mo" or a shorter text restarts from the
                // full list. The previous constraint must be non-empty for reuse.
                if (lastConstraint != null && lastConstraint.length() < minConstaint.length()) {
                    String partial = minConstaint.substring(0, lastConstraint.length());
                    if (partial.length() > 0 && partial.equals(lastConstraint)) {
                        // On peut utiliser le filtre déjà effectué
                        it = lastFiltered.iterator();
                    }
                    else {
                        it = _contacts.getList().iterator();
                    }
                }
                else {
                    it = _contacts.getList().iterator();
                }
                while (it.hasNext()) {
                    Contact contact = it.next();
                    boolean ok = contact.getLowerName().startsWith(minConstaint)
                            || contact.getLowerLastName().startsWith(minConstaint);
                    if (ok) {
                        filterList.add(contact);
                    }
                }
            }
            results.count = filterList.size();
            results.values = filterList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            synchronized (this) {
                // The constraint and result are stored as a pair, so the next performFiltering
                // reuses a result only together with the text that produced it.
                _lastConstraint = (String)constraint;
                _lastFiltered = (List<Contact>)results.values;
            }
            // The same list object becomes the adapter's data, and notifyDataSetChanged then
            // redraws the rows.
            _adapter.setFiltered((List<Contact>) results.values);
            _adapter.notifyDataSetChanged();
        }
    }
}
