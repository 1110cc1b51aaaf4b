/*
 * Base activity that, in onCreate, takes the application object and its shared data for subclasses
 * to use. On pause it asks the update manager for an update unless the application reports
 * isAbcbaOnTop(); subclasses skip that request by calling onPause(false).
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vellavel.abcbacore.business.AbcbaData;

public class AbcbaActivity extends AppCompatActivity
{
	public AppAbcba _app;
	public AbcbaData _data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_app = (AppAbcba) getApplication();
		_data = _app.getData(this);
	}
	
	@Override
	protected void onPause()
	{
		onPause(true);
	}

	protected void onPause(boolean requestUpdate)
	{
		super.onPause();
		if (requestUpdate)
			if (_app != null)
				if (! _app.isAbcbaOnTop())
					_app.getUpdateManager().requireUpdate(this, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
