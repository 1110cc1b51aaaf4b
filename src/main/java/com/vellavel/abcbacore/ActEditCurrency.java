/*
 * Currency editing screen built on the shared base with the edit-currency title.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

public class ActEditCurrency extends ActEditCurrencyBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.titleEditCurrency);
	}
}
