/*
 * Shows the list of accounts and serves as the hub from which accounts are created, edited,
 * cloned, deleted, shared and exported, and from which the whole database is imported or exported.
 * Creating and editing go through the application's shared account editor: the activity loads an
 * account into it, launches a create or edit screen for a result, and onActivityResult then
 * applies or reverts the editor's changes and saves the shared data. Long-pressing an account
 * opens a contextual dialog whose button ids come back to onContextualClick, which may open
 * further dialogs that report to the same method again. An account or operation id passed in the
 * launch intent is held until a resume where the data is initialized, then opened once. The drawer
 * selection decides which fragment fills the content area, and the accounts fragment is kept so
 * refreshes and update events can be forwarded to it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.AccountEditor;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.generator.HSSFGenerator;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfConfigurator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.abcbacore.helper.DriveRestManager;
import com.vellavel.abcbacore.helper.PermissionManager;
import com.vellavel.abcbacore.helper.UpdateManager;
import com.vellavel.lib.gui.DlgContextual;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class ActAccountList
        extends AbcbaActivity
        implements View.OnClickListener, View.OnLongClickListener,
                   DlgContextual.OnContextualClickListener, DlgEditbox.OnEditboxClickListener,
                   DlgPdfOptions.Listener, UpdateManager.Listener,
                   FragmentDrawer.Listener, ViewAccountItem.OnAccountClickListener,
                   EasyPermissions.PermissionCallbacks
{
    // CHECKSTYLE:OFF
    private static final int REQUEST_NEW_ACCOUNT       = 0  ;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them only after the
     * drive manager has had the first chance to consume a result.
     */
    private static final int REQUEST_EDIT_ACCOUNT      = 1  ;
    private static final int REQUEST_IMPORT_FILE       = 2  ;
    private static final int REQUEST_DRIVE_SIGN_IN     = 5  ;
    /**
     * Button ids for the contextual dialogs. Each dialog reports the chosen id back to
     * onContextualClick, so every id must stay distinct. 10 to 15 are share formats, 40 and 41 are
     * the whole-database export choice, 50 and 51 the per-account file export choice, and 60 and
     * 61 the per-account drive export choice.
     */
    private final int CTX_VIEW                         = 1  ;
    private final int CTX_EDIT                         = 2  ;
    private final int CTX_EXPORT                       = 3  ;
    private final int CTX_SHARESETTINGS                = 4  ;
    private final int CTX_SYNCHRONIZE                  = 5  ;
    private final int CTX_DELETE                       = 6  ;
    private final int CTX_SHARE_PDF                    = 10 ;
    private final int CTX_SHARE_XLS                    = 11 ;
    private final int CTX_SHARE_TEXT                   = 12 ;
    private final int CTX_SHARE_SMS                    = 13 ;
    private final int CTX_SHARE_DB                     = 14 ;
    private final int CTX_SHARE_DRIVE                  = 15 ;
    private final int CTX_IMPORT_DB                    = 20 ;
    private final int CTX_EXPORT_DB                    = 21 ;
    private final int CTX_TOGGLE_THEME                 = 22 ;
    private final int CTX_CLONE                        = 30 ;
    private final int CTX_EXPORT_DB_ONLY               = 40 ;
    private final int CTX_EXPORT_DB_PICTURES           = 41 ;
    private final int CTX_EXPORT_ACCOUNT_DB_ONLY       = 50 ;
    private final int CTX_EXPORT_ACCOUNT_DB_PICTURES   = 51 ;
    private final int CTX_EXPORT_ACCOUNT_DRIVE_ONLY    = 60 ;
    private final int CTX_EXPORT_ACCOUNT_DRIVE_PICTURES= 61 ;
    // CHECKSTYLE:ON

    private UUID               _accountToOpen        = null;
    /**
     * Ids read from the launch intent, kept until onResume opens them and then reset to null, so a
     * later resume does not open them again.
     */
    private UUID               _operationToOpen      = null;
    /**
     * Set only when the accounts drawer entry is selected and null before that, which is why
     * updateView and onUpdateEvent test it.
     */
    private FragmentAccounts   _fragmentAccounts     ;
    /**
     * Created in onCreate. It gets the first look at every activity result and is used on resume
     * to sign in again silently.
     */
    private DriveRestManager   _driveRestManager     ;

    private FloatingActionButton _actionButton;

    private Toolbar          _toolbar           ;
    private FragmentDrawer   _drawerFragment    ;
    private ImageView        _imageIcon         ;
    private TextView         _textCommentCreateAccount;

    /**
     * Intent extra keys holding UUID strings. onCreate parses them with UUID.fromString, which
     * throws IllegalArgumentException on a malformed value.
     */
    public static String PARAM_OPEN_ACCOUNT   = "id";
    public static String PARAM_OPEN_OPERATION = "operation";
    /**
     * Opens the list with no account or operation to open afterwards.
     */
    public static void startActivity(Activity act)
    {
        startActivity(act, null, null);
    }

    public static void startActivity(Activity act, String accountId, String operationId)
    {
        act.startActivity(getIntent(act, accountId, operationId));
    }

    /**
     * Only the new-event item is handled here, by showing a toast; every other item goes to the
     * superclass, whose answer is returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if(item.getItemId() == R.id.action_newEvent)
        {
            Toast.makeText(this, "Clicked on new event", Toast.LENGTH_LONG).show();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing list instance forward and finishes activities
     * above it, and FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. Null or empty ids
     * are left out, so for example getIntent(ctx, "", null) carries no extras and onCreate's
     * hasExtra checks both fail.
     */
    public static Intent getIntent(Context context, String accountId, String operationId)
    {
        Intent result = new Intent(context, ActAccountList.class);
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(accountId != null && !accountId.isEmpty())
            result.putExtra(PARAM_OPEN_ACCOUNT, accountId);
        if(operationId != null && !operationId.isEmpty())
            result.putExtra(PARAM_OPEN_OPERATION, operationId);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_list);

        Intent intent = getIntent();
        // Only ids present in the intent are parsed; the fields stay null otherwise, and onResume
        // relies on that null test.
        if(intent.hasExtra(PARAM_OPEN_ACCOUNT))
            _accountToOpen   = UUID.fromString(intent.getStringExtra(PARAM_OPEN_ACCOUNT));
        if(intent.hasExtra(PARAM_OPEN_OPERATION))
            _operationToOpen = UUID.fromString(intent.getStringExtra(PARAM_OPEN_OPERATION));

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        // The action bar can be null, so the home icon is enabled only when it exists.
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        _drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer gets the drawer layout and toolbar, and this activity as listener, so drawer
        // selections reach onDrawerItemSelected.
        _drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.layoutDrawer), _toolbar);
        _drawerFragment.setDrawerListener(this);
        _drawerFragment.setVersion(String.format(getString(R.string.textVersion), _app.getVersionName()));

        _actionButton = (FloatingActionButton)findViewById(R.id.fab);
        _actionButton.setOnClickListener(this);

        _imageIcon = (ImageView)findViewById(R.id.imageIcon);
        _textCommentCreateAccount = (TextView)findViewById(R.id.textCommentCreateAccount);
        // The empty-state icon and hint start hidden; startCreateAccountAnimation and
        // stopCreateAccountAnimation show and hide them.
        _imageIcon.setVisibility(View.GONE);
        _textCommentCreateAccount.setVisibility(View.GONE);

        // Must exist before onActivityResult and onResume run, since both call it without a null
        // check.
        _driveRestManager = new DriveRestManager(this);

        // Selecting the accounts entry in code builds the accounts fragment and sets the title, so
        // the list appears at startup with no user action; no view is involved, so null is passed.
        onDrawerItemSelected(null, FragmentDrawer.DrawerItem.DRAWER_ACCOUNTS);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // The new account is bound to the shared data and added to it before the create screen
        // opens. That is why a later cancel has to remove it from the database again.
        if(v == _actionButton)
        {
            Account acc = new Account();
            acc.setData(_data);
            acc.addToData(true);
            _app.getAccountEditor().setAccount(acc);
            startActivityForResult(new Intent(this, ActNewAccount.class), REQUEST_NEW_ACCOUNT);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }

    /**
     * Refreshes the accounts list when its fragment exists; the call is safe to make before the
     * fragment has been created.
     */
    private void updateView()
    {
        _data.getAccountCount();

        if(_fragmentAccounts != null)
            _fragmentAccounts.updateView();
    }

    /**
     * Runs when the create screen confirms or the user answers yes. Nothing happens when the
     * editor holds no account. Default categories are added only after the editor's changes are
     * applied, and the whole data is then saved before the list is refreshed.
     */
    protected void onNewAccountConfirm()
    {
        AccountEditor        accountEditor  = _app.getAccountEditor();
        Account              account        = accountEditor.getAccount();

        if(account != null)
        {
            // Persist changes in editor (rowId is then registered in account object)
            accountEditor.applyChanges();
            account.createDefaultCategories(this);
            _data.saveToDb();

            updateView();
        }
    }

    /**
     * Reverts the editor and removes the account that was added to the data when the create button
     * was pressed, then saves the data. Nothing is removed or refreshed when the editor holds no
     * account.
     */
    protected void onNewAccountCancel()
    {
        // Cancel changes in editor
        _app.getAccountEditor().revertChanges();

        Account account = _app.getAccountEditor().getAccount();
        if(account != null)
        {
            account.removeFromDb();
            _data.saveToDb();

            updateView();
        }
    }

    /**
     * Writes only when the editor reports a change. The account row is written first, then the
     * data is marked updated and the main database saved. An unchanged edit saves nothing and
     * leaves the list unrefreshed.
     */
    private void onEditAccountConfirm()
    {
        AccountEditor accountEditor = _app.getAccountEditor();

        if(accountEditor.hasChanged())
        {
            Account account = accountEditor.getAccount();
            if(account != null)
            {
                // Persist changes in editor
                accountEditor.applyChanges();
                account.insertOrUpdateDb(); //Update in database
                account.setDataUpdated();
                _data.saveToDb(); // And now on main database

                updateView();
            }
        }
    }

    /**
     * Unlike the confirm path, this saves and refreshes even when nothing changed.
     */
    private void onEditAccountCancel()
    {
        _app.getAccountEditor().revertChanges();
        _data.saveToDb();
        updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result the drive manager recognises, such as its sign-in, is fully handled there and
        // skips the switch below.
        if(_driveRestManager.onActivityResult(requestCode, resultCode, data))
            return;

        if(_app != null)
        {
            switch(requestCode)
            {
            case REQUEST_NEW_ACCOUNT:

                // Result codes 1 and 2 come from the create screen. Code 0 is also
                // Activity.RESULT_CANCELED, so leaving with the back button lands in that case.
                // Any other code leaves the editor untouched.
                switch(resultCode)
                {
                case 1: // Confirmed
                    onNewAccountConfirm();
                break;

                case 2: // Cancelled
                    onNewAccountCancel();
                break;

                case 0: // Left without an answer
                    // A valid account triggers a question. The dialog cannot be cancelled, so one
                    // of the confirm or cancel paths always runs. An account that is missing or
                    // fails check is cancelled at once.
                    if(_app.getAccountEditor().getAccount() != null
                    && _app.getAccountEditor().getAccount().check() == DataObject.CheckError.SUCCESS)
                    {
                        // Account is correct, ask
                        String            openingTitle = getResources().getString(R.string.dialogSaveAccountTitle);
                        String            dialogMsg    = String.format(getResources().getString(R.string.dialogSaveNewAccount));

                        new AlertDialog.Builder(this)
                            .setTitle(openingTitle)
                            .setMessage(dialogMsg)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(getResources().getString(R.string.buttonYes),
                                               new DialogInterface.OnClickListener()
                                                                   {
                                                                       public void onClick(DialogInterface dialog,
                                                                                           int             whichButton)
                                                                       {
                                                                           onNewAccountConfirm();
                                                                       }
                                                                   })
                            .setNegativeButton(getResources().getString(R.string.buttonNo),
                                               new DialogInterface.OnClickListener()
                                                                   {
                                                                       public void onClick(DialogInterface dialog,
                                                                                           int             whichButton)
                                                                       {
                                                                           onNewAccountCancel();
                                                                       }
                                                                   })
                            .setCancelable(false)
                            .show();
                    }
                    else
                    {
                        // Account seems not to be correct, cancel
                        onNewAccountCancel();
                    }
                break;
                }

            break; case REQUEST_EDIT_ACCOUNT:

                switch(resultCode)
                {
                case 1: // Confirmed
                    onEditAccountConfirm();
                break;

                case 2: // Cancelled
                    onEditAccountCancel();
                break;

                case 0: // Left without an answer
                    // When the editor has no change, nothing is done. A changed but missing or
                    // invalid account is reverted without asking, and a changed valid one triggers
                    // a question that cannot be cancelled.
                    if(_app.getAccountEditor().hasChanged())
                    {
                        Account account = _app.getAccountEditor().getAccount();
                        if(account == null || account.check() != DataObject.CheckError.SUCCESS)
                        {
                            onEditAccountCancel();
                        }
                        else
                        {
                            // Account is correct, ask
                            String            openingTitle = getResources().getString(R.string.dialogSaveAccountTitle);
                            String            dialogMsg    = String.format(getResources().getString(R.string.dialogSaveEditAccount));

                            new AlertDialog.Builder(this)
                                .setTitle(openingTitle)
                                .setMessage(dialogMsg)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(getResources().getString(R.string.buttonYes),
                                                   new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        onEditAccountConfirm();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.buttonNo),
                                                   new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        onEditAccountCancel();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        }
                    }
                break;
                }

            break; case REQUEST_IMPORT_FILE:

                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        Uri uri = data.getData();
                        if (uri != null)
                        {
                            // Start importation activity, passing data Uri
                            Intent intent = new Intent(this, ActImportAccounts.class);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Nothing below runs until the shared data is initialized, so pending ids wait for a later
        // resume.
        if(_data.isInitialized())
        {
            updateView();

            // Requests an update on every resume with this activity as listener, so update events
            // come back through onUpdateEvent.
            _app.getUpdateManager().requireUpdate(this, this);

            // A pending account takes priority and is opened along with any pending operation. An
            // operation alone is looked up in the data's operations by id. Both fields are cleared
            // so each is opened once.
            if(_accountToOpen != null)
            {
                ActAccount.startActivity(this, _accountToOpen, _operationToOpen);
                _accountToOpen   = null;
                _operationToOpen = null;
            }
            else if(_operationToOpen != null)
            {
                ActOperation.start(this, _data.getOperations().get(_operationToOpen));
                _operationToOpen = null;
            }
        }

        // If data if backed on Google drive and drive registration has been done,
        // we silently do it again to enable drive features
        if(_data.hasBackupedAccount() || _data.hasGoogleDriveSynchronizedAccount())
        {
            // The silent sign-in happens only when some account is backed up or synchronized on
            // drive and the drive manager says registration is needed.
            if(DriveRestManager.isDriveRegistrationNeeded(this))
                _driveRestManager.signInAsynchronously(null);
        }
    }

    @Override
    public void onContextualClick(int buttonId, Object object)
    {
        // The object is the account attached to the dialog, or null for the whole-database export
        // dialog built by exportDB. The friend iterator is built up front for the three share
        // generators.
        Account        account   = (Account)object;
        List<Friend>   toSend    = null;

        if(account != null)
        {
            toSend = account.getFriends().getList();
        }
        Iterator<Friend> itToSend = toSend != null ? toSend.iterator() : null;

        switch(buttonId)
        {
        case    CTX_IMPORT_DB:
            importDB();
        break;

        case    CTX_EXPORT_DB:
            exportDB();
        break;

        case    CTX_SHARE_DB:
            // When the account has pictures, the user chooses between database only and database
            // with pictures. Sizes are shown in KiB by integer division: a 2,560,000-byte database
            // with 1,024,000 bytes of pictures shows 2500 and 3500. Without pictures, the export
            // runs at once without them.
            if(account.getPictureSize() > 0)
            {
                String dbOnly     = String.valueOf(_data.getDbSize()/1024);
                String dbPictures = String.valueOf((_data.getDbSize() + account.getPictureSize())/1024);

                String strDbOnly     = String.format(getString(R.string.buttonExportDbOnlyDescription)     , dbOnly    );
                String strDbPictures = String.format(getString(R.string.buttonExportDbPicturesDescription), dbPictures);

                DlgContextual dlg = new DlgContextual(this, R.string.dialogExportTitle, account);

                dlg.addButton(CTX_EXPORT_ACCOUNT_DB_ONLY    , R.drawable.db          , R.string.buttonExportDbOnly    , strDbOnly    );
                dlg.addButton(CTX_EXPORT_ACCOUNT_DB_PICTURES, R.drawable.db_pictures , R.string.buttonExportDbPictures, strDbPictures);

                dlg.setOnClickListener(this);
                dlg.show();
            }
            else
            {
                _data.exportAndSendAsynchronously(this, account, false);
            }
        break;

        case    CTX_SHARE_DRIVE:
            // Same size choice as the share case above, but the chosen ids route the export to
            // drive.
            if(account.getPictureSize() > 0)
            {
                String dbOnly     = String.valueOf(_data.getDbSize()/1024);
                String dbPictures = String.valueOf((_data.getDbSize() + account.getPictureSize())/1024);

                String strDbOnly     = String.format(getString(R.string.buttonExportDbOnlyDescription)     , dbOnly    );
                String strDbPictures = String.format(getString(R.string.buttonExportDbPicturesDescription), dbPictures);

                DlgContextual dlg = new DlgContextual(this, R.string.dialogExportTitle, account);

                dlg.addButton(CTX_EXPORT_ACCOUNT_DRIVE_ONLY    , R.drawable.db          , R.string.buttonExportDbOnly    , strDbOnly    );
                dlg.addButton(CTX_EXPORT_ACCOUNT_DRIVE_PICTURES, R.drawable.db_pictures , R.string.buttonExportDbPictures, strDbPictures);

                dlg.setOnClickListener(this);
                dlg.show();
            }
            else
            {
                _data.exportAndSendToDrive(this, account, false);
            }
        break;

        // Follow-ups from the size dialog; the boolean tells the export whether to include
        // pictures.
        case    CTX_EXPORT_ACCOUNT_DB_ONLY:
            _data.exportAndSendAsynchronously(this, account, false);
        break;

        case    CTX_EXPORT_ACCOUNT_DB_PICTURES:
            _data.exportAndSendAsynchronously(this, account, true);
        break;

        case    CTX_EXPORT_ACCOUNT_DRIVE_ONLY:
            _data.exportAndSendToDrive(this, account, false);
        break;

        case    CTX_EXPORT_ACCOUNT_DRIVE_PICTURES:
            _data.exportAndSendToDrive(this, account, true);
        break;

        // Follow-ups from exportDB's dialog for the whole database. The account is null here and
        // is not used.
        case    CTX_EXPORT_DB_ONLY:
            _data.send(this);
        break;

        case    CTX_EXPORT_DB_PICTURES:
            _data.exportAndSendAsynchronously(this, true);
        break;

        // The options dialog reports back through onPdfOptionConfirm with the same account.
        case    CTX_SHARE_PDF:
            DlgPdfOptions dlg = new DlgPdfOptions(this, account);
            dlg.setListener(this);
            dlg.show();
        break;

        case    CTX_SHARE_XLS:
            // Recipients are the account's friends with a non-empty name; a friend whose name is
            // empty is skipped. The text and SMS cases below use the same rule.
            HSSFGenerator hssfGenerator = new HSSFGenerator(this, account);
            while(itToSend.hasNext())
            {
                Friend friend = itToSend.next();
                if(friend.getName().length() > 0)
                    hssfGenerator.addRecipient(friend);
            }
            hssfGenerator.generateAndSend();
        break;

        case    CTX_SHARE_TEXT:
            HtmlGenerator htmlGenerator = new HtmlGenerator(this, account);
            while(itToSend.hasNext())
            {
                Friend friend = itToSend.next();
                if(friend.getName().length() > 0)
                htmlGenerator.addRecipient(friend);
            }
            htmlGenerator.generateAndSend();
        break;

        case    CTX_SHARE_SMS:
            SmsGenerator smsGenerator = new SmsGenerator(this, account);
            while(itToSend.hasNext())
            {
                Friend friend = itToSend.next();
                if(friend.getName().length() > 0)
                smsGenerator.addRecipient(friend);
            }
            smsGenerator.generateAndSend();
        break;

        // Opens the account by passing its id as a string extra.
        case    CTX_VIEW:
            Intent intent = new Intent(this, ActAccount.class);
            intent.putExtra("id", account.getId().toString());
            startActivity(intent);
        break;

        // Loads the account into the shared editor. The edit screen's result is handled under
        // REQUEST_EDIT_ACCOUNT.
        case    CTX_EDIT:
            _app.getAccountEditor().setAccount(account);
            startActivityForResult(new Intent(this, ActEditAccount.class), REQUEST_EDIT_ACCOUNT);
        break;

        case    CTX_SHARESETTINGS:
            ActShareAccount.startActivity(this, account);
        break;

        // Flags the account for forced synchronization, requests an update with this activity as
        // listener, then opens ActSorry.
        case    CTX_SYNCHRONIZE:
            account.forceSynchronization(true);
            _app.getUpdateManager().requireUpdate(this, this);
            ActSorry.startActivity(this);
        break;

        case     CTX_EXPORT:
            // Second-level menu. The five ids it offers come back into this method with the same
            // account.
            DlgContextual ctxMenu = new DlgContextual(this, 0, account);

            ctxMenu.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareAccountPdf , R.string.buttonShareAccountPdfDescription);
            ctxMenu.addButton(CTX_SHARE_XLS, R.drawable.share_xls, R.string.buttonShareAccountXls , R.string.buttonShareAccountXlsDescription);
            ctxMenu.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareAccountText, R.string.buttonShareAccountTextDescription);
            ctxMenu.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareAccountSms , R.string.buttonShareAccountSmsDescription);
            ctxMenu.addButton(CTX_SHARE_DB, R.drawable.share_db, R.string.buttonShareAccountDb, R.string.buttonShareAccountDbDescription);

            ctxMenu.setOnClickListener(this);
            ctxMenu.show();
        break;

        case CTX_CLONE:

            // The edit box is pre-filled from formatCopyOfAccount with the current name. On
            // confirm it calls onEditboxConfirm with this account as the target.
            final DlgEditbox dlgEdit = new DlgEditbox(this, account);

            dlgEdit.setText(R.string.dialogEnterNewAccountName);
            dlgEdit.setEditText(String.format(getResources().getString(R.string.formatCopyOfAccount), account.getName()));
            dlgEdit.setEditHint(R.string.editDefaultAccountName);

            dlgEdit.setOnClickListener(this);
            dlgEdit.show();
        break;

        case    CTX_DELETE:
            // The message shows the account name and its operation count. Yes removes the account,
            // saves, recalculates and refreshes. No has a null listener, so the dialog just
            // closes.
            String            title   = getResources().getString(R.string.dialogDeleteAccountTitle);
            String            message = String.format(getResources().getString(R.string.formatDeleteAccount),
                                                      account.getName(),
                                                      account.getOperationCount());

            new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(getResources().getString(R.string.buttonYes),
                                   new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        account.setDataUpdated();
                        account.removeFromDb();
                        _data.saveToDb();
                        _data.calculate();

                        updateView();

                        _app.getUpdateManager().requireUpdate(ActAccountList.this, ActAccountList.this); // Forcing so synchronization is run again
                    }
                }).setNegativeButton(getResources().getString(R.string.buttonNo), null)
                  .setCancelable(false)
                  .show();
        break;

        case    CTX_TOGGLE_THEME:
        break;
        }
    }

    /**
     * Results are passed on to PermissionManager together with this activity, which implements the
     * EasyPermissions callbacks.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms)
    {

    }

    /**
     * Records that drive permission is granted, then requests an update so drive work can proceed.
     */
    @Override public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        _app.getUpdateManager().setPermissionOkForDrive();
        _app.getUpdateManager().requireUpdate(this, this);
    }


    /**
     * While the app is locked, the locked page is shown and no file is picked. Otherwise a chooser
     * lists openable content of type application/octet-stream, and the pick returns under
     * REQUEST_IMPORT_FILE.
     */
    public void importDB()
    {
        if(_app.isLocked())
        {
            AppAbcba.showLockedPage(this);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream"); //We specify that we want to filter on mime type !
        startActivityForResult(Intent.createChooser(intent, getText(R.string.dialogSelectFile)), REQUEST_IMPORT_FILE);
    }

    /**
     * Offers the database-only or database-with-pictures choice when the data holds pictures,
     * sized in KiB the same way as the per-account case. The dialog carries no account. Without
     * pictures the database is sent directly.
     */
    public void exportDB()
    {
        if(_data.getPictureSize() > 0)
        {
            String dbOnly     = String.valueOf(_data.getDbSize()/1024);
            String dbPictures = String.valueOf((_data.getDbSize() + _data.getPictureSize())/1024);

            String strDbOnly     = String.format(getString(R.string.buttonExportDbOnlyDescription)     , dbOnly    );
            String strDbPictures = String.format(getString(R.string.buttonExportDbPicturesDescription), dbPictures);

            DlgContextual dlg = new DlgContextual(this, R.string.dialogExportTitle, null);

            dlg.addButton(CTX_EXPORT_DB_ONLY    , R.drawable.db          , R.string.buttonExportDbOnly    , strDbOnly    );
            dlg.addButton(CTX_EXPORT_DB_PICTURES, R.drawable.db_pictures , R.string.buttonExportDbPictures, strDbPictures);

            dlg.setOnClickListener(this);
            dlg.show();
        }
        else
        {
            _data.send(this);
        }
    }

    /**
     * Reached from the drawer's migrate entry; the work is asynchronous.
     */
    private void migrateEvents()
    {
        _data.migrateEventsAsynchronously(this);
    }

    /**
     * A null target is ignored. Cloning, recalculating and saving run on a background thread
     * behind a processing dialog. The dismiss and the refresh are posted back to the UI thread,
     * because views may only be touched there.
     */
    @Override
    public void onEditboxConfirm(final String text, Object target)
    {
        if(target != null)
        {
            final Account account = (Account)target;
            final DlgProcessing dlgProcessing = new DlgProcessing(this);
            dlgProcessing.setText(R.string.dialogProcessing);
            dlgProcessing.show();

            final Thread thread = new Thread(new Runnable()
            {
                @Override public void run()
                {
                    // cloneToData returns the copy, which is then given the name typed in the edit
                    // box.
                    account.cloneToData().setName(text);
                    _data.calculate();
                    _data.saveToDb();

                    ActAccountList.this.runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            try
                            {
                                // Any exception from dismiss is swallowed, so a failure there
                                // cannot stop the refresh that follows.
                                dlgProcessing.dismiss();
                            }
                            catch(Exception e)
                            { }
                            ActAccountList.this.updateView();
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Runs only when the icon is not already visible, so repeated calls do not restart the
     * animation. The hint shows at once. The icon is set INVISIBLE so it keeps its layout space,
     * then made VISIBLE by the listener when the fall-down animation starts.
     */
    public void startCreateAccountAnimation()
    {
        if(_imageIcon.getVisibility() != View.VISIBLE)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fell_down);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override public void onAnimationStart(Animation animation)
                {
                    _imageIcon.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation)
                {

                }
                @Override public void onAnimationRepeat(Animation animation)
                {

                }
            });
            _textCommentCreateAccount.setVisibility(View.VISIBLE);
            _imageIcon.setVisibility(View.INVISIBLE);
            _imageIcon.startAnimation(animation);
        }
    }
    /**
     * Hides the icon and hint and clears the animation, but only while the icon is visible.
     */
    public void stopCreateAccountAnimation()
    {
        if(_imageIcon.getVisibility() == View.VISIBLE)
        {
            _imageIcon.setVisibility(View.GONE);
            _textCommentCreateAccount.setVisibility(View.GONE);
            _imageIcon.clearAnimation();
        }
    }

    /**
     * Called by the PDF options dialog. A null account is ignored.
     */
    @Override public void onPdfOptionConfirm(Account account, PdfConfigurator configurator)
    {
        if(account != null)
        {
            account.shareAsPdf(this, configurator);
        }
    }

    /**
     * Update events go to the accounts fragment when it exists and are dropped otherwise.
     */
    @Override
    public void onUpdateEvent(Account account, UpdateManager.UpdateStatus status)
    {
        if(_fragmentAccounts != null)
            _fragmentAccounts.onUpdateEvent(account, status);
    }

    /**
     * Only the accounts entry produces a fragment, which replaces the content area and is also
     * kept in _fragmentAccounts. The other entries run their action and leave the current fragment
     * in place, but still set the title to the empty string.
     */
    @Override public void onDrawerItemSelected(View view, FragmentDrawer.DrawerItem id)
    {
        FragmentAccounts fragment = null;
        String          title    = "";

        switch(id)
        {
        case DRAWER_ACCOUNTS:
            fragment        = _fragmentAccounts = FragmentAccounts.newInstance(_data, 1);
            title           = getString(R.string.titleAccountList);
            break;

        case DRAWER_IMPORT:
            importDB();
            break;

        case DRAWER_EXPORT:
            exportDB();
            break;

        case DRAWER_MIGRATE:
            migrateEvents();
            break;

        case DRAWER_SETTINGS:
            ActSettings.startActivity(this);
            break;

        case DRAWER_PRIVACY_POLICY:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlPrivacyPolicy))));
            break;
        }

        if(fragment != null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layoutContent, fragment);
            fragmentTransaction.commit();
        }

        getSupportActionBar().setTitle(title);
    }

    /**
     * Opens the account with no operation to show.
     */
    @Override public void onAccountClick(Account account)
    {
        ActAccount.startActivity(this, account.getId(), null);
    }

    /**
     * Edit and clone need write access. Share settings is offered only to the owner, with its
     * label depending on whether the account is synchronized. Synchronize appears only for
     * synchronized accounts, while export and delete are always offered. Returning true consumes
     * the long click.
     */
    @Override public boolean onAccountLongClick(Account account)
    {
        DlgContextual dlgCtx = new DlgContextual(this, 0, account);

        if(account.hasWriteAccess())
        {
            dlgCtx.addButton(CTX_EDIT, R.drawable.ic_action_edit_green, R.string.buttonEditAccount, R.string.buttonEditAccountDescription);
            dlgCtx.addButton(CTX_CLONE, R.drawable.ic_action_copy_orange, R.string.buttonCloneAccount, R.string.buttonCloneAccountDescription);
        }

        dlgCtx.addButton(CTX_EXPORT, R.drawable.ic_action_save_purple, R.string.buttonExportAndShareAccount, R.string.buttonExportAndShareAccountDescription);

        if(account.isOwner())
        {
            if(account.isSynchronized())
            {
                dlgCtx.addButton(CTX_SHARESETTINGS, R.drawable.ic_action_share_blue, R.string.buttonShareSettings, R.string.buttonShareSettingsDescription);
            }
            else
            {
                dlgCtx.addButton(CTX_SHARESETTINGS, R.drawable.ic_action_share_blue, R.string.buttonShareAccount, R.string.buttonShareAccountDescription);
            }
        }

        if(account.isSynchronized())
        {
            dlgCtx.addButton(CTX_SYNCHRONIZE, R.drawable.ic_action_refresh_cyan, R.string.buttonSynchronize, R.string.buttonSynchronizeDescription);
        }
        dlgCtx.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteAccount, R.string.buttonDeleteAccountDescription);

        dlgCtx.setOnClickListener(this);
        dlgCtx.show();

        return true;
    }
}
