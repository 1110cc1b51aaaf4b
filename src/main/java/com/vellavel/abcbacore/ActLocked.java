/*
 * Shown while the app is locked. One button opens the store page of the unlock package through an
 * ACTION_VIEW intent; the other asks the application to check the lock state again and closes this
 * screen.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.vellavel.lib.gui.ImageTextButton;

public class ActLocked extends AbcbaActivity implements View.OnClickListener {

    ImageTextButton _buttonBuy;
    ImageTextButton _buttonCheckLicence;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_locked);

        _buttonBuy = (ImageTextButton) findViewById(R.id.buttonBuy);
        _buttonCheckLicence = (ImageTextButton) findViewById(R.id.buttonCheckUnlock);

        _buttonBuy.setOnClickListener(this);
		_buttonCheckLicence.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == _buttonBuy) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse("market://details?id=com.vellavel.abcbaunlock"));
        	startActivity(intent);
        	
        } else if (view == _buttonCheckLicence) {
            // The screen closes whatever the check finds; it stays open only while the store page
            // is in use.
            _app.checkIsLocked();
        	this.finish();
        }
    }
}
