/*
 * Lists an account's friends and groups as rows and routes taps on them to friend screens and
 * contextual menus. updateView clears and rebuilds the rows, and friends inside groups also get
 * this view as their click and long-press listener, so onClick and onLongClick can cast any view
 * they receive to ViewFriendListItem. A long press opens a menu to edit, share or delete. Choosing
 * share opens a second menu for PDF, text or SMS. Both menus report back to onContextualClick with
 * the friend as data. After a deletion, the parent activity refreshes all its views.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendOrGroup;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.lib.gui.DlgContextual;

import java.util.ArrayList;
import java.util.List;

public class ViewFriends extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, DlgContextual.OnContextualClickListener, FriendUi.OnFriendDeletedListener {

    /**
     * Button ids for the contextual menus. Both menu levels use the same listener, so every value
     * must differ from all the others.
     */
    private final int CTX_VIEW = 1;
    private final int CTX_EDIT = 2;
    private final int CTX_SHARE = 3;
    private final int CTX_DELETE = 4;
    private final int CTX_SHARE_PDF = 5;
    private final int CTX_SHARE_TEXT = 6;
    private final int CTX_SHARE_SMS = 7;

    private ActAccount _parent;
    private LinearLayout _layoutContent;
    private Account _account;

    public ViewFriends(ActAccount parent, Account account) {
        super(parent);
        ((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_friends, this);
        _account = account;
        _parent = parent;
        _layoutContent = (LinearLayout) findViewById(R.id.layoutContent);

        // The constructor builds no rows; updateView must be called before the list shows
        // anything.
        List<Float> cashValues = new ArrayList<>();
        for (Friend friend : _account.getFriends().getList()) {
            if (friend.getName().length() > 0) {
                cashValues.add((float) (friend.getExpense() - friend.getParticipation()));
            }
        }
    }

    public Account getAccount() {
        return _account;
    }

    /**
     * Only replaces the account; the rows change at the next updateView.
     */
    public void setAccount(Account account) {
        _account = account;
    }

    public void updateView() {
        // Rebuilds from scratch each time, so repeated calls do not duplicate rows; a null account
        // leaves the list empty.
        _layoutContent.removeAllViews();
        if (_account != null) {
            for (FriendOrGroup friendOrGroup : _account.getFriendsAndGroups().getList()) {
                if (friendOrGroup.isFriend()) {
                    ViewFriendListItem friendItem = new ViewFriendListItem(_parent, friendOrGroup.getFriend(), ViewFriendListItem.Type.TYP_SHOWCASH);
                    friendItem.setOnClickListener(this);
                    friendItem.setOnLongClickListener(this);
                    _layoutContent.addView(friendItem);
                } else if (friendOrGroup.isGroup()) {
                    // Passing this as both listeners makes friend rows inside a group open the
                    // same screens and menus as top-level friend rows.
                    ViewGroupListItem groupItem = new ViewGroupListItem(_parent, friendOrGroup.getGroup(), ViewGroupListItem.Type.TYP_BUTTON, this, this);
                    _layoutContent.addView(groupItem);
                }
            }
        }
    }

    @Override
    public void onContextualClick(int id, Object data) {
        // The cast matches the friend that each menu in this class is built with as its data.
        Friend friend = (Friend) data;
        switch (id) {
            case CTX_VIEW: {
                Intent intent = new Intent(getContext(), ActFriend.class);
                // The activity gets the friend's id as a string extra under the key "id", the same
                // as in onClick.
                intent.putExtra("id", friend.getId().toString());
                getContext().startActivity(intent);
                break;
            }
            case CTX_EDIT:
                _parent.editFriend(friend);
                break;
            // Opens a nested menu whose buttons come back to this same method with the share ids
            // handled below.
            case CTX_SHARE: {
                DlgContextual dlgContextual = new DlgContextual(_parent, 0, friend);
                dlgContextual.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareFriendPdf, String.format(_parent.getString(R.string.buttonShareFriendPdfDescription), friend.getFirstName()));
                dlgContextual.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareFriendText, String.format(_parent.getString(R.string.buttonShareFriendTextDescription), friend.getFirstName()));
                dlgContextual.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareFriendSms, String.format(_parent.getString(R.string.buttonShareFriendSmsDescription), friend.getFirstName()));
                dlgContextual.setOnClickListener(this);
                dlgContextual.show();
                break;
            }
            // The deletion reports back through onFriendDeleted, which refreshes the parent's
            // views.
            case CTX_DELETE:
                (new FriendUi(_parent, friend)).deleteFriend(this);
                break;
            case CTX_SHARE_PDF: {
                // Each share case builds a generator for the friend and adds that same friend as
                // the only recipient before sending.
                PdfGenerator generator = new PdfGenerator(_parent, friend);
                generator.addRecipient(friend);
                generator.generateAndSend(null);
                break;
            }
            case CTX_SHARE_TEXT: {
                HtmlGenerator generator = new HtmlGenerator(_parent, friend);
                generator.addRecipient(friend);
                generator.generateAndSend();
                break;
            }
            case CTX_SHARE_SMS:
                SmsGenerator generator = new SmsGenerator(_parent, friend);
                generator.addRecipient(friend);
                generator.generateAndSend();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        ViewFriendListItem item = (ViewFriendListItem) view;
        Friend friend = item.getFriend();
        DlgContextual dlgContextual = new DlgContextual(_parent, 0, friend);
        dlgContextual.addButton(CTX_EDIT, R.drawable.ic_action_edit_green, R.string.buttonEditFriend, String.format(getContext().getString(R.string.buttonEditFriendDescription), friend.getFirstName()));
        dlgContextual.addButton(CTX_SHARE, R.drawable.ic_action_save_purple, R.string.buttonExportAndShareFriend, String.format(getContext().getString(R.string.buttonExportAndShareFriendDescription), friend.getFirstName()));
        // Delete is offered only when the friend's account grants write access; edit and share are
        // always listed.
        if (friend.getAccount().hasWriteAccess()) {
            dlgContextual.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteFriend, String.format(getContext().getString(R.string.buttonDeleteFriendDescription), friend.getFirstName()));
        }
        dlgContextual.setOnClickListener(this);
        dlgContextual.show();
        // Returning true marks the long press as handled, so no plain click follows it.
        return true;
    }

    @Override
    public void onClick(View _view) {
        // The cast holds because only ViewFriendListItem rows get this listener.
        ViewFriendListItem item = (ViewFriendListItem) _view;
        Intent intent = new Intent(getContext(), ActFriend.class);
        intent.putExtra("id", item.getFriend().getId().toString());
        getContext().startActivity(intent);
    }

    @Override
    public void onFriendDeleted() {
        _parent.updateViews();
    }
}
