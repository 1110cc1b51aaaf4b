/*
 * Holds one phone contact, deriving first, last and lowercased accent-folded names whenever the
 * display name is set. Emails, phone numbers and the picture are filled lazily by initFromPhone,
 * which runs the three loaders once and then marks the contact as loaded. For the device owner the
 * loaders read the user profile rather than the contact's row, and keep a picture URI already set
 * from the profile. The index helpers then pick a default entry from the loaded lists.
 */
package com.vellavel.abcbacore.business;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.vellavel.abcbacore.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Contact {

    /**
     * Row id in the contacts provider; the non-owner loaders use it to build the photo URI and the
     * CONTACT_ID filter.
     */
    private long _id;
    private String _key = "";
    private String _name = "";
    private String _firstName = "";
    private String _lastName = "";
    private String _lowerName = "";
    private String _lowerLastName = "";
    private List<EmailAddress> _emails = new ArrayList<>();
    private List<PhoneNumber> _phoneNumbers = new ArrayList<>();
    private Uri _pictureUri = null;
    /**
     * Guards initFromPhone so repeated calls don't append the same emails and numbers a second
     * time.
     */
    private boolean _initiatedFromPhone = false;
    /**
     * Switches the loaders to read from the user profile instead of the contact with this id.
     */
    private boolean _isDeviceOwner = false;

    public long getId(){
        return _id;
    }
    public void setId(long id){
        _id = id;
    }

    public String getKey(){
        return _key;
    }
    public void setKey(String key){
        _key = key;
    }

    public String getName(){
        return _name;
    }
    public void setName(String name){
        // Every derived name is recomputed from the same value, so they never drift apart; for
        // example "Émile Zola" gives first "Émile", last "Zola", lower name "emile zola" and lower
        // last name "zola".
        _name = name;
        _firstName = extractFirstName(_name);
        _lastName = extractLastName(_name);
        _lowerName = minimize(_name);
        _lowerLastName = minimize(_lastName);
    }

    public String getFirstName(){
        return _firstName;
    }

    public String getLastName(){
        return _lastName;
    }
    public String getLowerName(){ return _lowerName; }
    public String getLowerLastName(){ return _lowerLastName; }

    public List<EmailAddress> getEmails(){
        return _emails;
    }
    // returns -1 if there is no email, 0 if no preffered email was found
    public int getPrefferedEmailIndex(){
        // An empty list keeps -1. Each non-matching entry sets 0, so the first TYPE_HOME entry
        // wins: for [work, home] the loop returns 1, and for [work, other] it returns 0.
        int ret = -1;
        int i=0;
        for (EmailAddress e : _emails){
            if (e.typeCode == ContactsContract.CommonDataKinds.Email.TYPE_HOME){
                ret = i;
                break;
            }
            i++;
            ret = 0;
        }
        return ret;
    }

    public List<PhoneNumber> getPhoneNumbers(){
        return _phoneNumbers;
    }
    // returns -1 if there is no phone, 0 if no preffered phone was found
    public int getPrefferedPhoneIndex(){
        // Same rule as the email version with TYPE_MOBILE: -1 for no numbers, the first mobile's
        // index if any, else 0.
        int ret = -1;
        int i=0;
        for (PhoneNumber p : _phoneNumbers){
            if (p.typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
                ret = i;
                break;
            }
            i++;
            ret = 0;
        }
        return ret;
    }

    public Uri getPicture(){
        return _pictureUri;
    }
    public void setPictureUri(Uri pictureUri){
        _pictureUri = pictureUri;
    }

    public boolean isDeviceOwner(){ return _isDeviceOwner;}
    public void setIsDeviceOwner(boolean isDeviceOwner){ _isDeviceOwner = isDeviceOwner;}

    public void initFromPhone(Context context){
        // The flag is set only after all three loaders have run.
        if (!_initiatedFromPhone){
            loadPicture(context);
            loadEmails(context);
            loadPhoneNumbers(context);
            _initiatedFromPhone = true;
        }
    }

    private void loadPicture(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        if (isDeviceOwner() && (_pictureUri != null)) {
            // we already loaded it from ContactsContract.Profile
            return;
        }
        // The stream is opened only to test whether a photo exists; the stored value is the photo
        // sub-directory of this contact's URI, not the image data.
        Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, baseUri);
        if (stream == null) {
            _pictureUri = null;
        } else {
            // we really have a picture
            _pictureUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    private void loadEmails(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor emails;
        // The same projection serves both queries; the owner branch filters the profile's generic
        // data rows by MIME type, while the other branch filters by this contact's id.
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Contactables.DATA,
                ContactsContract.CommonDataKinds.Contactables.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Contactables.TYPE,
                ContactsContract.CommonDataKinds.Contactables.LABEL };
        if (isDeviceOwner()){
            emails = contentResolver.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    projection,
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ?",
                    new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                    ContactsContract.CommonDataKinds.Contactables.IS_PRIMARY + " DESC");
        } else {
            emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + _id,
                    null,
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
        }
        while(emails.moveToNext()) {
            EmailAddress email = new EmailAddress();
            email.typeCode = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            // Custom types carry their own label text; the other types get the platform's
            // localized label for the type code, with "" as the custom fallback.
            if (email.typeCode == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                email.type = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                email.icon = ContextCompat.getDrawable(context, R.drawable.ic_at_green);
            } else {
                email.type = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), email.typeCode, "");
                if (email.typeCode == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                    email.icon = ContextCompat.getDrawable(context, R.drawable.ic_home_green);
                } else if (email.typeCode == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                    email.icon = ContextCompat.getDrawable(context, R.drawable.ic_work_green);
                } else {
                    email.icon = ContextCompat.getDrawable(context, R.drawable.ic_at_green);
                }
            }
            email.email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            _emails.add(email);
        }
        // The cursor is closed after the loop; the list is appended to, not cleared.
        emails.close();
    }

    private void loadPhoneNumbers(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor phones;
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Contactables.DATA,
                ContactsContract.CommonDataKinds.Contactables.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Contactables.TYPE,
                ContactsContract.CommonDataKinds.Contactables.LABEL };
        if (isDeviceOwner()){
            phones = contentResolver.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    projection,
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?",
                    new String[]{ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");
        } else {
            phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + _id,
                    null,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");
        }

        while(phones.moveToNext()) {
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.typeCode = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            if (phoneNumber.typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
                phoneNumber.type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                // A custom phone type can have no label, so an empty string is stored to keep type
                // non-null.
                if (phoneNumber.type == null){
                    phoneNumber.type = "";
                }
                phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_green);
            } else {
                phoneNumber.type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneNumber.typeCode, "");
                // Maps each platform phone type to one of the app's icons; unlisted types get the
                // generic phone icon.
                switch (phoneNumber.typeCode) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_home_green);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_mobile_green);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_work_green);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_fax_green);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_car_green);
                        break;
                    // Work mobile and work pager share the mobile icon.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_mobile_green);
                        break;
                    default:
                        phoneNumber.icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_green);
                        break;
                }
            }
            phoneNumber.phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
            _phoneNumbers.add(phoneNumber);
        }
        phones.close();
    }

    static public String extractFirstName(String name){
        // Returns the text before the first space, or the whole name when there is no space or the
        // name starts with one: "Ada Lovelace" gives "Ada", " Ada" gives " Ada".
        if (name == null) return "";
        String fn = name;
        int indSpace = fn.indexOf(' ');
        if (indSpace > 0){
            fn = fn.substring(0, indSpace);
        }
        return fn;
    }

    static public String extractLastName(String name){
        // Returns everything after the first space, so "Jean Paul Sartre" gives "Paul Sartre"; no
        // space, a leading space or a single trailing space ("Ada ") gives "".
        if (name == null) return "";
        String ln = "";
        int indSpace = name.indexOf(' ');
        if ((indSpace > 0) && (indSpace < name.length()-1)){
            ln = name.substring(indSpace + 1);
        }
        return ln;
    }

    /**
     * Unlike getPrefferedPhoneIndex, this returns 0 both when there is no mobile number and when
     * the list is empty.
     */
    public int findMobileIndex(){
        int ret = 0;
        int i = 0;
        for (PhoneNumber pn : _phoneNumbers){
            if (pn.typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
                ret = i;
                break;
            }
            i++;
        }
        return ret;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Lowercases the text, then folds French accented vowels to plain letters so lookups match
     * regardless of accents: "Hélène" becomes "helene". A null value gives "".
     */
    static public String minimize(String value){
        if (value == null) return "";
        return value.toLowerCase().replaceAll("[éèêë]", "e").replaceAll("[ùüû]", "u").replaceAll("[îï]", "i").replaceAll("[àâä]",
                "a").replaceAll("[oôö]", "o");
    }

    /** class definitions */
    public class EmailAddress{
        public String type;
        public int typeCode;
        public String email;
        public Drawable icon;
    }

    public class PhoneNumber{
        public String type;
        public int typeCode;
        public String phone;
        public Drawable icon;
    }
}
