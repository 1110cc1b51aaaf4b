/*
 * Shows an account's operations in a ListView backed by an AdaDateOperations adapter, which
 * receives this view as its row listener. A tap opens the operation screen. A long press opens a
 * contextual menu whose choices come back through onContextualClick, which also handles the nested
 * share menu it opens. Editing, cloning, new operations and recurrences are handed to the owning
 * ActAccount, while deletion is done here and followed by a refresh of the parent's views.
 */
package com.vellavel.abcbacore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.lib.gui.DlgContextual;

import java.util.Iterator;
import java.util.Map;

public class ViewOperations extends LinearLayout implements
        DlgContextual.OnContextualClickListener, ViewOperationItem.OnOperationClickListener
{
    /**
     * Menu item ids given to DlgContextual and returned to onContextualClick; 10 to 12 belong to
     * the share submenu, and all ids must stay distinct because one method dispatches on them.
     */
    private final int                                 CTX_VIEW           = 1;
    private final int                                 CTX_EDIT           = 2;
    private final int                                 CTX_SHARE          = 3;
    private final int                                 CTX_CLONE          = 4;
    private final int                                 CTX_RECURRENCE     = 5;
    private final int                                 CTX_DELETE         = 6;
    private final int                                 CTX_SHARE_TEXT     = 10;
    private final int                                 CTX_SHARE_SMS      = 11;
    private final int                                 CTX_SHARE_PDF      = 12;

    private ActAccount                                _parent;
    private Account                                   _account;
    private ListView                                  _listOperations;
    private AdaDateOperations                         _adapterDateOperations;

    public ViewOperations(ActAccount activity, Account account)
    {
        super(activity);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_operations, this);

        _parent = activity;
        _account = account;
        _listOperations = findViewById(R.id.listOperations);

        // The adapter is built once from the date-ordered list and receives this view; later
        // changes reach the list only through notifyDataSetChanged in updateView.
        _adapterDateOperations = new AdaDateOperations(getContext(), _account.getOperations().getListByDate(), this);
        _listOperations.setAdapter(_adapterDateOperations);
        // A transparent selector hides the list's own press highlight.
        _listOperations.setSelector(android.R.color.transparent);
    }

    //
    // Accesseurs
    //

    public Account getAccount() { return _account; }
    /**
     * Only swaps the account field; the adapter keeps the list it was created with.
     */
    public void setAccount(Account account) { _account = account; }

    public void removeOperation(Operation operation)
    {
        // The account comes from the operation itself, not from _account, so the save goes to the
        // data the operation belongs to.
        Account account = operation.getAccount();

        // The operation is invalidated and marked updated before it is removed from the database,
        // and the account data is saved afterwards.
        operation.invalidate();
        operation.setDataUpdated();
        operation.removeFromDb();

        account.getData().saveToDb();

        // With an owning activity, all of its views are refreshed; otherwise only this list is.
        if (_parent != null)
            _parent.updateViews();
        else
            updateView();
    }

    //
    // Fonctions principales
    //

    public void updateView()
    {
        _adapterDateOperations.notifyDataSetChanged();
        // An empty, writable account starts the parent's create-operation animation; any other
        // state stops it.
        if (_account.getOperationCount() <= 0 && _account.hasWriteAccess())
            _parent.startCreateOperationAnimation();
        else
            _parent.stopCreateOperationAnimation();
    }

    public void onAdd()
    {
        // Passing null asks the parent to create a fresh operation rather than open an existing
        // one.
        _parent.newOperation(null);
    }

    @Override
    public void onContextualClick(int id, Object data)
    {
        // The data is the operation attached when the dialog was built. The iterator over all
        // allotments is created up front and used only by the share cases, which address every
        // friend in the allotment map.
        final Operation operation = (Operation) data;
        Iterator<Map.Entry<Friend, Allotment>> iterator = operation.getAllotments().getFriendMap().entrySet().iterator();

        switch (id)
        {
            case CTX_VIEW:
                Intent intent = new Intent(getContext(), ActOperation.class);
                intent.putExtra("id", operation.getId().toString());
                getContext().startActivity(intent);
                break;
            case CTX_EDIT:
                _parent.editOperation(operation);
                break;
            case CTX_SHARE: {
                // Opens a second contextual menu with the share ids and this class as listener, so
                // the choice comes back into this method. The PDF option appears only when the
                // operation has a receipt.
                DlgContextual dlg = new DlgContextual(_parent, 0, operation);
                if (operation.getReceipt() != null)
                    dlg.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareOperationPdf, R.string.buttonShareOperationPdfDescription);
                dlg.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareOperationText, R.string.buttonShareOperationTextDescription);
                dlg.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareOperationSms, R.string.buttonShareOperationSmsDescription);
                dlg.setOnClickListener(this);
                dlg.show();
                break;
            }
            case CTX_CLONE: {
                // When the app is locked and the data already holds 40 or more operations, the
                // locked page is shown instead of cloning.
                if (_parent._app.isLocked() && _account.getData().getOperationCount() >= 40) {
                    AppAbcba.showLockedPage(_parent);
                    break;
                }
                final DlgProcessing dlgProcessing = new DlgProcessing(_parent);
                dlgProcessing.setText(R.string.dialogProcessing);
                dlgProcessing.show();

                // Cloning runs off the UI thread behind a processing dialog. Dismissing the dialog
                // and passing the clone to the parent are posted back to the UI thread because
                // they touch views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Operation newOperation = operation.cloneToData(operation.getAccount());

                        _parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dlgProcessing.dismiss();
                                } catch (Exception e) {
                                    // ignored: the dialog may no longer be attached
                                }
                                _parent.newOperation(newOperation);
                            }
                        });
                    }
                }).start();
                break;
            }
            case CTX_RECURRENCE:
                _parent.editRecurrence(operation);
                break;
            case CTX_DELETE: {
                String title = getResources().getString(R.string.dialogDeleteOperationTitle);
                String message = String.format(getResources().getString(R.string.formatDeleteOperation), operation.getTitle(), operation.getExpenseStringInOperationCurrency());
                // The confirmation cannot be dismissed with Back or by tapping outside it; only
                // Yes deletes, and No does nothing.
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeOperation(operation);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.buttonNo), null)
                        .setCancelable(false)
                        .show();
                break;
            }
            case CTX_SHARE_PDF: {
                // Envoyer par PDF
                PdfGenerator pdf = new PdfGenerator(_parent, operation);
                while (iterator.hasNext())
                    pdf.addRecipient(iterator.next().getValue().getFriend());
                pdf.generateAndSend(null);
                break;
            }
            case CTX_SHARE_TEXT: {
                // Envoyer par courriel ou autre
                HtmlGenerator html = new HtmlGenerator(_parent, operation);
                while (iterator.hasNext())
                    html.addRecipient(iterator.next().getValue().getFriend());
                html.generateAndSend();
                break;
            }
            case CTX_SHARE_SMS: {
                // Envoyer par SMS
                SmsGenerator sms = new SmsGenerator(_parent, operation);
                while (iterator.hasNext())
                    sms.addRecipient(iterator.next().getValue().getFriend());
                sms.generateAndSend();
                break;
            }
        }
    }

    //
    // Events
    //

    @Override
    public void onOperationClick(Operation operation)
    {
        // Opens the operation screen through ActOperation.start, whereas the view menu item builds
        // its Intent with the id string directly.
        ActOperation.start(getContext(), operation );
    }

    @Override
    public boolean onOperationLongClick(Operation operation)
    {
        // Edit, clone and delete are added only when the operation's account has write access;
        // share is always offered. Returning true consumes the long press, so no click follows.
        DlgContextual dlg = new DlgContextual(_parent, 0, operation);
        if (operation.getAccount().hasWriteAccess()) {
            dlg.addButton(CTX_EDIT, R.drawable.ic_action_edit_green, R.string.buttonEditOperation, R.string.buttonEditOperationDescription);
            dlg.addButton(CTX_CLONE, R.drawable.ic_action_copy_orange, R.string.buttonCloneOperation, R.string.buttonCloneOperationDescription);
        }
        dlg.addButton(CTX_SHARE, R.drawable.ic_action_save_purple, R.string.buttonExportAndShareOperation, R.string.buttonExportAndShareOperationDescription);
        if (operation.getAccount().hasWriteAccess())
            dlg.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteOperation, R.string.buttonDeleteOperationDescription);
        dlg.setOnClickListener(this);
        dlg.show();
        return true;
    }
}
