/*
 * Currency-creation screen that only gives ActEditCurrencyBase the new-currency title; the base
 * class does all the editing.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

public class ActNewCurrency extends ActEditCurrencyBase
{
	
	// Implement ActEditCurrencyBase
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.titleNewCurrency);
	}
	
}
