/*
 * Keeps the phone's contacts in a list plus lookups by lookup key and by display name, rebuilt by
 * initFromPhone. The user profile is loaded first, so that a phone contact with the same name can
 * take over the device-owner role when it is added. A name shared by two ordinary contacts is
 * stored with a null value, making getByName return null rather than an arbitrary match.
 */
package com.vellavel.abcbacore.business;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contacts {
    private final List<Contact> _list = new ArrayList<>();
    private final Map<String, Contact> _keyMap = new HashMap<>();
    /**
     * A null value means the name is ambiguous; getByName cannot tell this from an unknown name.
     */
    private final Map<String, Contact> _nameMap = new HashMap<>();
    private Contact _deviceOwner = null;
    /**
     * The contact that already replaced the profile entry, so that a third contact with the same
     * name can't replace it again.
     */
    private Contact _ownerTakeover = null;

    public List<Contact> getList(){
        return _list;
    }

    public Contact getDeviceOwner(){
        return _deviceOwner;
    }

    public void add(Contact contact){
        // add to main list
        if (contact == null) return;
        String name = contact.getName();
        String key = contact.getKey();
        // Contacts without a usable name and key are dropped, so both maps always have non-empty
        // keys.
        if ((name == null) || (key == null) || name.isEmpty() || key.isEmpty()) return;
        _list.add(contact);
        // A repeated key overwrites the earlier map entry, but both contacts stay in the list.
        _keyMap.put(key, contact);
        if (_nameMap.containsKey(name)){
            Contact existing = _nameMap.get(name);
            if (existing == null){
                // name already known as ambiguous, keep it that way
            } else {
                // we found an existing one
                if (existing.isDeviceOwner() && (existing != _ownerTakeover)){
                    // contact replace the deviceOwner in this case
                    _nameMap.put(name, contact);
                    _ownerTakeover = contact;
                    contact.setIsDeviceOwner(true);
                    _list.remove(existing);
                    _keyMap.remove(existing.getKey());
                }else if (contact.isDeviceOwner()){
                    // do nothing here as we keep the existing (not deviceOwner)
                } else {
                    // impossible to differentiate the right
                    _nameMap.put(name, null);
                }
            }
        } else {
            // first time this name is seen
            _nameMap.put(name, contact);
        }
        // Runs after the name handling, so a contact that has just taken over also becomes the
        // stored device owner.
        if (contact.isDeviceOwner()){
            _deviceOwner = contact;
        }
    }

    public void initFromPhone(Context context){
        if (!PermissionManager.hasPermissions(context, Manifest.permission.READ_CONTACTS)){
            Log.add("Cannot load contacts: permission not given by the user");
            return;
        }
        // All state is reset before loading, so a repeated call rebuilds the collection instead of
        // adding duplicates.
        _list.clear();
        _keyMap.clear();
        _nameMap.clear();
        _deviceOwner = null;
        _ownerTakeover = null;
        Cursor cursor;
        try {
            // get user profile as contact
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) return;
            // get user default profile
            Uri profileUri = ContactsContract.Profile.CONTENT_URI;
            // Profile failures are caught here so the contact list still loads.
            try {
                cursor = contentResolver.query(profileUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                        if ((name != null) && !name.isEmpty()) {
                            // use this one
                            Contact contact = new Contact();
                            contact.setIsDeviceOwner(true);
                            contact.setName(name);
                            contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Profile._ID)));
                            contact.setKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.LOOKUP_KEY)));
                            int colIndex = cursor.getColumnIndex(ContactsContract.Profile.PHOTO_URI);
                            if (!cursor.isNull(colIndex)){
                                String uri = cursor.getString(colIndex);
                                if ((uri != null) && !uri.isEmpty()){
                                    // we have picture
                                    contact.setPictureUri(Uri.parse(uri));
                                }
                            }
                            add(contact);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e){
                Log.add("Cannot load profile: " + e.toString());
            }

            // get all contacts whose name is not an email address
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                // Names containing "@" are skipped because the provider can use an email address
                // as a display name.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if ((name != null) && !name.isEmpty() && !name.contains("@")) {
                            Contact contact = new Contact();
                            contact.setName(name);
                            contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                            contact.setKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                            add(contact);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e){
            Log.add("Cannot load contacts: " + e.toString());
        }
    }

    public Contact getByKey(String key){
        return _keyMap.get(key);
    }

    public Contact getByName(String name){
        return _nameMap.get(name);
    }
}
