/*
 * Shows one contact email address as a row with an icon, the address as the title, and its type as
 * a description line. The constructor inflates the layout, finds the three views and fills them.
 * setEmail swaps the address and refills the views.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Contact;

public class ViewEmailItem extends LinearLayout {
  // IHM
  private ImageView _image;
  private TextView _title;
  private TextView _description;

  // Members
  private Contact.EmailAddress _email;

  public ViewEmailItem(Context context, Contact.EmailAddress cnt) {
    super(context);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_email_item, this);

    _email = cnt;

    _image = (ImageView) findViewById(R.id.image);
    _title = (TextView) findViewById(R.id.textTitle);
    _description = (TextView) findViewById(R.id.textDescription);

    updateData();
  }

  public ImageView getImage() {
    return _image;
  }

  /**
   * Only replaces the field; the view passed in is not added to this layout, yet updateData writes
   * into it afterwards.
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

  public Contact.EmailAddress getEmail() {
    return _email;
  }

  public void setEmail(Contact.EmailAddress contact) {
    _email = contact;
    updateData();
  }


  /**
   * With a null email the views keep whatever they showed before. A null or zero-length type hides
   * the description line.
   */
  public void updateData() {
    if (_email != null) {
      _image.setImageDrawable(_email.icon);

      _title.setText(_email.email);

      if ((_email.type == null) || (_email.type.length() == 0)) {
        _description.setVisibility(View.GONE);
      } else {
        _description.setText(_email.type);
        _description.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Changes only the title colour, to the normalText colour; nothing here changes it back.
   */
  public void setSelected() {
    _title.setTextColor(getContext().getResources().getColor(R.color.normalText));
  }
}
