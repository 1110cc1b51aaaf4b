/*
 * Builds a row showing a contact's picture and name, reloading the contact through initFromPhone
 * each time updateData runs, which happens on construction and on setContact.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Contact;

public class ViewContactItem extends LinearLayout
{
	private Contact _contact;
	private ImageView _image;
	private TextView _title;

	public ViewContactItem(Context context, Contact contact)
	{
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_contact_item, this);

		_contact = contact;
		_image = (ImageView)findViewById(R.id.image);
		_title = (TextView)findViewById(R.id.title);

		updateData();
	}

	public ImageView getImage()
	{
		return _image;
	}
	public void setImage(ImageView image)
	{
		_image = image;
	}
	public TextView getTitle()
	{
		return _title;
	}
	public void setTitle(TextView title)
	{
		_title = title;
	}
	public Contact getContact()
	{
		return _contact;
	}
	public void setContact(Contact contact)
	{
		_contact = contact;
		updateData();
	}

	public void updateData()
	{
		// Called before reading picture and name, so both come from the contact as just
		// initialised.
		_contact.initFromPhone(getContext());

		// With no picture the image URI is set to null, which clears any picture left from a
		// previous contact.
		if (_contact.getPicture() != null)
			_image.setImageURI(_contact.getPicture());
		else
			_image.setImageURI(null);

		_title.setText(_contact.getName());
	}
}
