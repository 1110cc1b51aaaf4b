/*
 * Friend editing screen: sets the base's creation flag to false before the base onCreate runs,
 * with the edit-friend title.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

public class ActEditFriend extends ActEditFriendBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean bCreateNewFriend = false;
		setIsCreation(bCreateNewFriend);
		super.onCreate(savedInstanceState, R.string.titleEditFriend);
	}
}
