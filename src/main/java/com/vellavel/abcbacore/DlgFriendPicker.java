/*
 * Lists an account's friends as clickable rows and reports the one chosen. The constructor wires
 * the back, icon and new-friend images and builds the rows through updateFriendList. Tapping a row
 * dismisses the dialog and passes that friend with the caller's id. The new-friend image calls
 * onNewFriendRequested but leaves the dialog open, so the caller can add a friend and then call
 * updateFriendList to rebuild the open list.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;

public class DlgFriendPicker extends Dialog implements View.OnClickListener {

	private Account _account;
	/**
	 * Set by the caller and returned unchanged with each selection. setId can replace it before a
	 * row is tapped.
	 */
	private int _id;
	
	public interface OnFriendSelectListener{
		public void onFriendSelected(Friend friend,int id);
		public void onNewFriendRequested();
	}
	
	private OnFriendSelectListener _listener = null;
	
	private ImageView _imageBack; 
    private ImageView _imageIcon;
    private ImageView _imageNewFriend;
    
	private LinearLayout _layoutContent = null;

	
	public DlgFriendPicker(Context context, Account account, int id) {
		super(context,R.style.DialogBackground);
		
		this.setContentView(R.layout.dlg_friend_picker);
		this.setCancelable(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width=LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		_account = account;
		_id = id;
		
		_imageBack = (ImageView)findViewById(R.id.imageBack);
	    _imageIcon = (ImageView)findViewById(R.id.imageIcon);
	    _imageNewFriend = (ImageView)findViewById(R.id.imageNewFriend);
	    
	    _layoutContent = (LinearLayout)findViewById(R.id.layoutContent);

	    _imageBack.setOnClickListener(this);
	    _imageIcon.setOnClickListener(this);
	    _imageNewFriend.setOnClickListener(this);
	    
	    updateFriendList();
	    
	    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	}

	public void setId(int id) {
		_id = id;
	}

	public void setOnFriendSelectListener(OnFriendSelectListener listener){
		_listener = listener;
	}
	
	public void updateFriendList(){
	   // Removes the old rows first, so repeated calls never duplicate entries.
	   _layoutContent.removeAllViews();
       for(Friend friend:_account.getFriends().getList())
       	 if (friend.getName().length()>0){
       		ViewFriendItem item = new ViewFriendItem(getContext(),friend);
       		item.setOnClickListener(this);
       		_layoutContent.addView(item);
       	 }
	}
	
	@Override
	public void onClick(View view) {
		if (view ==_imageBack|| view ==_imageIcon){
			this.dismiss();
			return;
		}
		
		if (view ==_imageNewFriend){
			if (_listener!=null)
				_listener.onNewFriendRequested();
			return;
		}
		
		// Any other view reaching this point is cast to ViewFriendItem, since the rows are the
		// only other views given this listener. The dialog is dismissed before the listener runs.
		this.dismiss();
		
		ViewFriendItem item = (ViewFriendItem)view;
		if (_listener!=null)
			_listener.onFriendSelected(item.getFriend(), _id);
		
	}

}
