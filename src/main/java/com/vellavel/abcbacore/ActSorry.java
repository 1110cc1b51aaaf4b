/*
 * Shows a static apology screen with an OK button that closes it. Other screens open it through
 * the static startActivity, which passes no extras.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellavel.lib.gui.ImageTextButton;

public class ActSorry extends AbcbaActivity implements View.OnClickListener
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    ImageTextButton _buttonOk;
    ImageTextButton _buttonContact;

    //------------------------------------------------------------------------------------------------------------------
    // Activity implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sorry);
        // The activity registers itself as click listener, and onClick finishes only when the
        // click comes from this button.
        _buttonOk = (ImageTextButton) findViewById(R.id.buttonOk);
        _buttonOk.setOnClickListener(this);
    }

    //------------------------------------------------------------------------------------------------------------------
    // View.OnClickListener
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        if (view == _buttonOk) {
            finish();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    public static void startActivity(Activity activity)
    {
        // No data is passed, and onCreate reads nothing from the intent.
        Intent intent = new Intent(activity, ActSorry.class);
        activity.startActivity(intent);
    }
}
