/*
 * Account editing screen built on the shared base with the edit-account title, starting with
 * result 0.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActEditAccount extends ActEditAccountBase implements ViewEditTitle.OnTitleListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.titleEditAccount);
		setResult(0);
	}
}
