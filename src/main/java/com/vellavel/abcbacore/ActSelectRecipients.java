/*
 * Lists the friends of an account who can receive its share link by the chosen channel, then sends
 * the link by SMS or email to the checked ones. StartActivity passes the account id and the
 * channel type as strings. onCreate resolves them and builds one ViewFriendShareItem per eligible
 * friend, going straight to onConfirm when none qualifies. Sending builds the text in the
 * account's locale, adds the checked recipients of the matching kind, restores the locale and
 * hands off to SmsGenerator or HtmlGenerator, which are told to close the activity after sending.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.helper.ServerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ActSelectRecipients
 * <p>
 * Activity for selecting friends as recipients of account share by email or sms
 */
public class ActSelectRecipients  extends AbcbaActivity implements ViewEditTitle.OnTitleListener {

    /**
     * The constant names, through name(), serve as the intent extra keys.
     */
    private enum Params {
        PARAMS_ACCOUNT_ID,
        PARAMS_TYPE,
    }

    /**
     * Travels in the intent as its name and is parsed back with Type.valueOf in onCreate.
     */
    public enum Type {
        TYPE_SMS,
        TYPE_EMAIL,
    }

    // Model
    private Account _account;
    private Type _type;

    // Views
    private ViewEditTitle _viewTitle;
    private LinearLayout _layoutRecipients;
    /**
     * Mirrors the children added to _layoutRecipients; both are cleared together in
     * buildRecipientList and this list is read when sending.
     */
    private List<ViewFriendShareItem> _friendViews = new ArrayList<ViewFriendShareItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean hasRecipients = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_recipients);

        // Intent
        Intent intent = getIntent();
        // Both extras are required; without either one the activity finishes.
        if (!intent.hasExtra(Params.PARAMS_ACCOUNT_ID.name()) || !intent.hasExtra(Params.PARAMS_TYPE.name())) {
            finish();
        } else {
            UUID id = UUID.fromString(intent.getStringExtra(Params.PARAMS_ACCOUNT_ID.name()));
            _account = _data.getAccounts().get(id);
            // Type.valueOf throws IllegalArgumentException for a name that is not a Type constant.
            _type = Type.valueOf(intent.getStringExtra(Params.PARAMS_TYPE.name()));
            // Views
            _viewTitle = (ViewEditTitle) findViewById(R.id.viewTitle);
            _viewTitle.setListener(this);
            _layoutRecipients = (LinearLayout) findViewById(R.id.layoutRecipients);
            // Recipients
            hasRecipients = buildRecipientList();
        }

        // With no eligible friend the selection screen is skipped and sending starts at once.
        if (!hasRecipients) {
            onConfirm();
        }
    }

    /* ************************************************************************
     * Launcher
     */
    public static void StartActivity(Activity parent, Account account, Type type) {
        // account and type must be non-null, since getId and name are called on them unguarded.
        Intent intent = new Intent(parent, ActSelectRecipients.class);
        intent.putExtra(Params.PARAMS_ACCOUNT_ID.name(), account.getId().toString());
        intent.putExtra(Params.PARAMS_TYPE.name(), type.name());
        parent.startActivity(intent);
    }


    /* ************************************************************************
     * Recipient management
     */
    private boolean buildRecipientList() {
        // Layout and list are cleared first so a repeated call does not duplicate entries; returns
        // true when at least one friend was added.
        boolean hasValidFriend = false;
        _layoutRecipients.removeAllViews();
        _friendViews.clear();
        for (Friend friend : _account.getFriends().getList()) {
            if (addFriend(friend)) {
                hasValidFriend = true;
            }
        }
        return hasValidFriend;
    }

    /**
     * A friend qualifies only with a non-empty name plus, for email, a non-empty email or, for
     * SMS, a non-empty mobile; e.g. a friend with a name and mobile but an empty email is shown
     * for TYPE_SMS only.
     */
    private boolean addFriend(Friend friend) {
        boolean show = false;
        // Name
        if (friend.getName().length() > 0) {
            // We need either a valid mobile or an email (according to the sharing format used)
            if (((_type == Type.TYPE_EMAIL) && !friend.getEmail().isEmpty()) ||
                    ((_type == Type.TYPE_SMS) && !friend.getMobile().isEmpty())) {
                ViewFriendShareItem viewFriend = new ViewFriendShareItem(this, friend);
                // Each item is told whether this activity sends by SMS, whatever contact details
                // the friend has.
                viewFriend.forceIsSMS(_type == Type.TYPE_SMS);
                _layoutRecipients.addView(viewFriend);
                _friendViews.add(viewFriend);
                show = true;
            }
        }
        return show;
    }


    /* ************************************************************************
     * ViewEditTitle.OnTitleListener
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        switch (_type) {
            case TYPE_SMS:
                sendSMS();
                break;
            case TYPE_EMAIL:
                sendEmail();
                break;
        }
    }

    private void sendSMS() {
        // The account's locale is forced before getString so the share text uses it, and restored
        // before generateAndSend.
        _account.forceResourceLocale(this);
        String link = String.format(getString(R.string.formatShareSms),
                _account.getName(), ServerManager.getShareLink(_account));
        SmsGenerator generator = new SmsGenerator(this, link);
        generator.closeActivityAfterSending(true);
        for (ViewFriendShareItem item : _friendViews) {
            // Takes checked items whose isSMS is true; sendEmail applies the opposite test.
            if (item.isChecked() && item.isSMS()) {
                generator.addRecipient(item.getFriend());
            }
        }
        _account.restoreLocale(this);
        generator.generateAndSend();
    }

    private void sendEmail() {
        _account.forceResourceLocale(this);
        // The subject takes only the account name, while the body takes the name and the share
        // link.
        String subject = String.format(getString(R.string.formatShareEmailSubject), _account.getName());
        String content = String.format(getString(R.string.formatShareEmail), _account.getName(),
                ServerManager.getShareLink(_account));
        HtmlGenerator generator = new HtmlGenerator(this, subject, content);
        generator.closeActivityAfterSending(true);
        for (ViewFriendShareItem item : _friendViews) {
            if (item.isChecked() && !item.isSMS()) {
                generator.addRecipient(item.getFriend());
            }
        }
        _account.restoreLocale(this);
        generator.generateAndSend();
    }
}
