/*
 * Shows one friend of the current account: name, picture, operation count, expense and
 * participation totals, current balance, and a list of the friend's allotments by date between a
 * header and a footer view. The friend is looked up by the "id" extra, and the activity finishes
 * when there is no current account or no such friend. Editing goes through the application's
 * FriendEditor and ActEditFriend, and the returned result code decides whether changes are applied
 * and saved, reverted, or offered in a save dialog. A menu offers PDF, text and SMS sharing and,
 * with write access, deletion through FriendUi.
 */
package com.vellavel.abcbacore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.lib.gui.DlgContextual;

import java.util.UUID;

/**
 * @class ActFriend
 * @brief Show Friend.
 */
public class ActFriend extends AbcbaActivity implements View.OnClickListener, DlgContextual.OnContextualClickListener, FriendUi.OnFriendDeletedListener, ViewFriendOperationItem.OnOperationClickListener
{
    /**
     * Ids given to DlgContextual.addButton and handed back to onContextualClick to pick the
     * action.
     */
    private final int CTX_DELETE = 4;
    private final int CTX_SHARE_PDF = 5;
    private final int CTX_SHARE_TEXT = 6;
    private final int CTX_SHARE_SMS = 7;

    ViewFriendHeader        _header;
    ViewFriendFooter        _footer;
    AdaDateOperations       _adaDateOperations;
    Friend                  _friend;
    AppBarLayout            _appBarLayout;
    CollapsingToolbarLayout _collapsingToolbar;
    FloatingActionButton    _actionButton;
    ImageView               _imageEdit;
    ImageView               _imageMenu;
    ImageView               _imagePicture;
    TextView                _textOperationCount;
    TextView                _textExpense;
    TextView                _textParticipation;
    LinearLayout            _layoutBalance;
    TextView                _textAction;
    TextView                _textBalance;
    ListView                _listOperations;
    /**
     * Set in onCreate and used for deletion, with this activity as the listener that receives
     * onFriendDeleted.
     */
    FriendUi                _friendUi = null;

    //region Base Events
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friend);

        // Bind to the layout (view)
        _appBarLayout = findViewById(R.id.appBar);
        _collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        _actionButton = findViewById(R.id.fab);
        _imageEdit = findViewById(R.id.imageEdit);
        _imageMenu = findViewById(R.id.imageMenu);
        _imagePicture = findViewById(R.id.imagePicture);
        _textOperationCount = findViewById(R.id.textOperationCount);
        _textExpense = findViewById(R.id.textExpense);
        _textParticipation = findViewById(R.id.textParticipation);
        _layoutBalance = findViewById(R.id.layoutBalance);
        _textAction= findViewById(R.id.textAction);
        _textBalance = findViewById(R.id.textBalance);
        _listOperations = findViewById(R.id.listOperations);

        Account account = _app.getCurrentAccount();
        if (account!=null)
        {
            // Retrieve friend
            UUID friendId = UUID.fromString(getIntent().getExtras().getString("id"));
            _friend=account.getFriends().get(friendId);
            if (_friend != null)
            {
                // Set click listeners
                _actionButton.setOnClickListener(this);
                _imageEdit.setOnClickListener(this);
                _imageMenu.setOnClickListener(this);

                if (_friendUi == null)
                    _friendUi = new FriendUi(this, _friend);
                else
                    _friendUi.setFriend(_friend);

                // Create header and footer and attach to ListView
                _header = new ViewFriendHeader(this, _friend);
                _footer = new ViewFriendFooter(this, _friend);
                // This activity is passed as the listener that receives onClick(Operation) when a
                // list item is tapped.
                _adaDateOperations = new AdaDateOperations(this, _friend.getFriendAllotments().getListByDate(), _friend,this);
                // Header and footer are added before setAdapter, as older ListView versions
                // require, and marked not selectable.
                _listOperations.addHeaderView(_header,null,false);
                _listOperations.addFooterView(_footer,null,false);

                _listOperations.setAdapter(_adaDateOperations);

                // Show the edit icon only while the action button is hidden
                _appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
                {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                    {
                        // Runs on every collapse offset change; visibility is set only when it
                        // differs, so repeated offsets change nothing.
                        if (_actionButton.getVisibility()==View.VISIBLE)
                        {
                            if (_imageEdit.getVisibility()!=View.GONE)
                                _imageEdit.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (_imageEdit.getVisibility()!=View.VISIBLE)
                                _imageEdit.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
            else
                finish();
        }
        else
            finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also refreshes the screen when returning from ActEditFriend, after onActivityResult has
        // handled the edit.
        updateView();
    }
    //endregion

    //region Initialisation
    public void updateView()
    {
        if (_friend!=null)
        {
            // Update title
            _collapsingToolbar.setTitle(_friend.getName());

            // Update picture
            _friend.getIcon(_imagePicture, false);

            // Update statistics
            Account account = _friend.getAccount();
            int nbOperations = _friend.getAllotments().size();
            String strOperations = String.format(getResources().getString(R.string.formatOperations), nbOperations);
            _textOperationCount.setText(strOperations);
            _textExpense.setText(account.getDefaultCurrency().formatPrice(_friend.getStatExpense()));
            _textParticipation.setText(account.getDefaultCurrency().formatPrice(_friend.getStatParticipation()));

            // Update actual balance
            int backgroundId;
            String action;
            String balance;
            // A positive value shows the must-receive text. Example: expense 10.00 and
            // participation 12.50 give -2.50, shown as 2.50 on the negative background with the
            // owes text. Anything within 0.005 of zero counts as settled and shows a zero amount
            // on the positive background.
            double actualBalance = _friend.getExpense() - _friend.getParticipation();
            if (actualBalance < -0.005)
            {
                balance = account.getDefaultCurrency().formatPrice(-actualBalance);
                backgroundId = R.drawable.negative_background;
                action = getResources().getString(R.string.textActionOwes);
            }
            else if (actualBalance > 0.005)
            {
                balance = account.getDefaultCurrency().formatPrice(actualBalance);
                backgroundId = R.drawable.positive_background;
                action = getResources().getString(R.string.textActionMustReceive);
            }
            else
            {
                balance = account.getDefaultCurrency().formatPrice(0.0);
                backgroundId = R.drawable.positive_background;
                action = getResources().getString(R.string.textActionMustReceive);
            }
            _textAction.setText(action);
            _textBalance.setText(balance);
            _layoutBalance.setBackgroundResource(backgroundId);

            // Update header and footer
            _header.updateView();
            _footer.updateView();
        }
    }
    
    @Override
    public void onClick(View iView)
    {
        // Both the edit image and the floating button start editing. The friend goes into the
        // FriendEditor first because ActEditFriendBase reads it from there and finishes when none
        // is set.
        if ((iView==_imageEdit) || (iView==_actionButton))
        {
            // Save current friend into app editor
            _app.getFriendEditor().setFriend(_friend);

            // Do edition
            Intent intent = new Intent(this, ActEditFriend.class);
            // Request code 0; onActivityResult ignores it and acts on the result code only.
            startActivityForResult(intent,0);
        }
        else if (iView == _imageMenu)
        {
            // The friend travels with the dialog and comes back as iObject, but onContextualClick
            // uses _friend instead.
            DlgContextual dlg = new DlgContextual(this,0, _friend);

            // Exports
            dlg.addSubtitle(R.string.buttonExportAndShareFriend);
            dlg.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareFriendPdf, String.format(getString(R.string.buttonShareFriendPdfDescription), _friend.getFirstName()));
            dlg.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareFriendText, String.format(getString(R.string.buttonShareFriendTextDescription), _friend.getFirstName()));
            dlg.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareFriendSms, String.format(getString(R.string.buttonShareFriendSmsDescription), _friend.getFirstName()));

            // Account
            if (_friend.getAccount().hasWriteAccess())
            {
                dlg.addSubtitle(_friend.getName());
                dlg.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteFriend, String.format(getString(R.string.buttonDeleteFriendDescription), _friend.getFirstName()));
            }

            // Show the contextual menu
            dlg.setOnClickListener(this);
            dlg.show();
        }
    }
    //endregion

    //region Friend edition
    private void onEditOk()
    {
        // Get friend editor
        FriendEditor friendEditor = _app.getFriendEditor();

        // Apply data from parameters
        if (friendEditor.hasChanged())
        {
            // Apply modification
            Friend friend = friendEditor.getFriend();
            if (friend!=null)
            {
                // applyChanges copies the edits into the friend, which is written with
                // insertOrUpdateDb; setDataUpdated is called only when the account reports
                // isOwner, and saveToDb then persists the data.
                friendEditor.applyChanges();
                friend.insertOrUpdateDb();
                if (friend.getAccount().isOwner())
                    friend.setDataUpdated();

                // Save data to database
                _data.saveToDb();

                // Update view
                updateView();
            }
        }
    }

    private void onEditCancel()
    {
        // Reverts the editor's pending changes and refreshes, because ActEditFriendBase stores
        // view content into data when paused.
        _app.getFriendEditor().revertChanges();
        updateView();
    }

    //endregion

    //region Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Codes 1 and 2 come from ActEditFriendBase's confirm and cancel. RESULT_CANCELED is the
        // value it preset in onCreate, so it arrives when the editor is left by neither, for
        // example by Back.
        if (resultCode == 1)
            onEditOk();
        else if (resultCode == 2)
            onEditCancel();
        else if (resultCode == RESULT_CANCELED)
        {
            // With no changes nothing happens. A valid friend with a unique name gets a Yes/No
            // save dialog, a duplicate name shows a toast and reverts, and a failing check or
            // missing friend reverts silently.
            if (_app.getFriendEditor().hasChanged())
            {
                Friend friend = _app.getFriendEditor().getFriend();
                if (friend != null)
                {
                    // Check friend content
                    DataObject.CheckError error = friend.check();
                    if (error == DataObject.CheckError.SUCCESS)
                    {
                        if (friend.hasUniqueName())
                        {
                            String title = getResources().getString(R.string.dialogSaveFriendTitle);
                            String message = String.format(getResources().getString(R.string.dialogSaveEditFriend));
                            // Not cancelable, so it can only be closed through Yes, which runs
                            // onEditOk, or No, which runs onEditCancel.
                            new AlertDialog.Builder(this).
                                    setTitle(title).
                                    setMessage(message).
                                    setIconAttribute(android.R.attr.alertDialogIcon).
                                    setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                                    {
                                        // Update data
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            onEditOk();
                                        }
                                    }).
                                    setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                                    {
                                        // No: revert friend changes
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            onEditCancel();
                                        }
                                    }).setCancelable(false).show();
                        }
                        else
                        {
                            Toast.makeText(this, String.format(getResources().getString(R.string.formatExistingFriend), friend.getName()), Toast.LENGTH_LONG).show();
                            onEditCancel();
                        }
                    }
                    else
                        onEditCancel();
                }
                else
                    onEditCancel();
            }
        }
    }
    //endregion

    //region Contextual click
    @Override
    public void onContextualClick(int iId, Object iObject)
    {
        switch(iId)
        {
            case CTX_DELETE:
                // FriendUi performs the deletion and is given this activity as listener;
                // onFriendDeleted then closes the screen.
                _friendUi.deleteFriend(this);
                break;
            case CTX_SHARE_PDF:
                // Each generator is built for this friend and gets the friend as its recipient
                // before generating and sending.
                PdfGenerator pdf = new PdfGenerator(this, _friend);
                pdf.addRecipient(_friend);
                pdf.generateAndSend(null);
                break;
            case CTX_SHARE_TEXT:
                HtmlGenerator html = new HtmlGenerator(this, _friend);
                html.addRecipient(_friend);
                html.generateAndSend();
                break;
            case CTX_SHARE_SMS:
                SmsGenerator sms = new SmsGenerator(this, _friend);
                sms.addRecipient(_friend);
                sms.generateAndSend();
                break;
        }
    }
    //endregion

    //region Interface FriendUi.OnFriendDeletedListener
    @Override
    public void onFriendDeleted()
    {
        finish();
    }
    //endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only the header is told of the new configuration; the rest of the screen stays as it is.
        _header.onConfigurationChanged();
    }

    //region Interface ViewFriendOperationItem.OnOperationClickListener
    @Override
    public void onClick(Operation iOperation)
    {
        // An operation tapped in the list opens in ActOperation.
        ActOperation.start(this, iOperation);
    }

    //endregion
}
