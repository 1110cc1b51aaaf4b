/*
 * Shows a thanks screen with two buttons: one opens a store details page through an ACTION_VIEW
 * intent on a market URI, and the other closes the activity. The activity itself is the click
 * listener for both buttons.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.vellavel.lib.gui.ImageTextButton;

public class ActThanks extends AbcbaActivity implements View.OnClickListener {
    ImageTextButton _buttonContact;
    ImageTextButton _buttonOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thanks);
        _buttonContact = (ImageTextButton) findViewById(R.id.buttonContact);
        _buttonOk = (ImageTextButton) findViewById(R.id.buttonOk);

        _buttonContact.setOnClickListener(this);
        _buttonOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference against the fields set in onCreate, so a click from any
        // other view does nothing.
        if (view == _buttonContact) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(Uri.parse("market://details?id=com.vellavel.abcba"));
            startActivity(goToMarket);
        }
        else if (view == _buttonOk) {
            finish();
        }
    }
}
