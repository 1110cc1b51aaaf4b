/*
 * Shows the ways to share an account's share link: copy it to the clipboard, send it by SMS, by
 * email or through another app, and scan it as a QR code. The view stays hidden until setAccount
 * receives a synchronized account, and that call also renders the QR code. setParentActivity must
 * be called before any button is tapped, because each action uses that activity for system
 * services, strings or starting screens. Clicks are ignored while no account is set.
 */
package com.vellavel.abcbacore.gui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.ActSelectRecipients;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.helper.BarCodeGenerator;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.ServerManager;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewShareTheLink extends LinearLayout implements View.OnClickListener {
    private Activity _parentActivity = null;
    private Account _account = null;
    private ImageTextButton _buttonCopyTheLink;
    private ImageTextButton _buttonSendBySMS;
    private ImageTextButton _buttonSendByEmail;
    private ImageTextButton _buttonSendByOther;
    private ImageView _imageQRCode;

    public ViewShareTheLink(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_share_the_link, this);

        _buttonCopyTheLink = (ImageTextButton) findViewById(R.id.buttonCopyTheLink);
        _buttonSendBySMS = (ImageTextButton) findViewById(R.id.buttonSendBySMS);
        _buttonSendByEmail = (ImageTextButton) findViewById(R.id.buttonSendByEmail);
        _buttonSendByOther = (ImageTextButton) findViewById(R.id.buttonSendByOther);

        _buttonCopyTheLink.setOnClickListener(this);
        _buttonSendBySMS.setOnClickListener(this);
        _buttonSendByEmail.setOnClickListener(this);
        _buttonSendByOther.setOnClickListener(this);

        _imageQRCode = (ImageView)findViewById(R.id.imageBarcode);

        // Set the visibility to GONE by default
        setVisibility(GONE);
    }

    public void setParentActivity(Activity parentActivity) {
        _parentActivity = parentActivity;
    }

    public void setAccount(Account account) {
        _account = account;
        // A null or unsynchronized account hides the whole view, so its buttons cannot be tapped.
        if (_account != null && _account.isSynchronized()) {
            generateQRCode();
            setVisibility(VISIBLE);
        }
        else
            setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        if (_account != null) {
            if (view == _buttonCopyTheLink)
                copyToClipboard();
            else if (view == _buttonSendBySMS)
                sendBySMS();
            else if (view == _buttonSendByEmail)
                sendByEmail();
            else if (view == _buttonSendByOther)
                sendByOther();
        }
    }

    private void copyToClipboard() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager)_parentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The account name becomes the clip label and the share link becomes the clip text.
            ClipData clipData = ClipData.newPlainText(_account.getName(), getLink());
            clipboardManager.setPrimaryClip(clipData);
            // The confirmation appears only after setPrimaryClip returns; any exception skips it
            // and is logged instead.
            AbcbaSnackbar.make(this, R.string.toastLinkCopiedToClipboard, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception e) {
            Log.add("Unable to copy the link of event " + _account.getName() + " to clipboard: " + e.getMessage());
        }
    }


    private void sendBySMS() {
        // SMS and email both go through the recipient picker and differ only in the type they
        // pass.
        ActSelectRecipients.StartActivity(_parentActivity, _account, ActSelectRecipients.Type.TYPE_SMS);
    }

    private void sendByEmail() {
        ActSelectRecipients.StartActivity(_parentActivity, _account, ActSelectRecipients.Type.TYPE_EMAIL);
    }

    private void sendByOther() {
        // The account's locale is forced so the subject and body strings come out in the account's
        // language. It is restored right after formatting, before sending.
        _account.forceResourceLocale(_parentActivity);
        String subject = String.format(_parentActivity.getString(R.string.formatShareEmailSubject), _account.getName());
        // The body format takes the account name first and the share link second.
        String bodyHtml = String.format(_parentActivity.getString(R.string.formatShareEmail), _account.getName(), ServerManager.getShareLink(_account));

        HtmlGenerator generator = new HtmlGenerator(_parentActivity, subject, bodyHtml);
        generator.closeActivityAfterSending(true);
        _account.restoreLocale(_parentActivity);
        generator.generateAndSend();
    }

    private void generateQRCode() {
        // The link is encoded as a 600 by 600 pixel QR code straight into the image view; if
        // encoding fails, the image is left unchanged.
        BarCodeGenerator.barcodeToImageView(getLink(), 600, 600, _imageQRCode);
    }

    private String getLink() {
        // Single source of the link for both the clipboard and the QR code, taken from
        // ServerManager for the current account.
        return ServerManager.getShareLink(_account);
    }
}
