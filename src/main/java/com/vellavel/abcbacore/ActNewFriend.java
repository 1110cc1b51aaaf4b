/*
 * Friend-creation screen that sets the creation flag before calling the base onCreate with the
 * new-friend title.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

public class ActNewFriend extends ActEditFriendBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setIsCreation(true);
		super.onCreate(savedInstanceState, R.string.titleNewFriend);
	}

}
