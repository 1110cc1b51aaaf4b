/*
 * Shows one account as five swipeable pages (operations, categories, friends, refunds and an
 * account summary) under a tab strip with a sliding selector bar. onCreate looks up the account
 * from the id in the launching intent, builds one view per page, wraps each in a fragment and adds
 * them to the pager adapter in POS_ order. Creating or editing an item hands the object to one of
 * the app's shared editors and starts a child screen for a result. onActivityResult then routes
 * the result code to confirm or cancel handlers, which apply or revert the editor, save the data
 * and refresh the affected page. Overflow, share and export menus all report their button ids to
 * onContextualClick, which runs the edit, clone, share, export, synchronize and delete actions.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.AccountEditor;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.CategoryEditor;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.OperationEditor;
import com.vellavel.abcbacore.generator.PdfConfigurator;
import com.vellavel.lib.gui.DlgContextual;

import java.util.UUID;

/**
 * Implements the click, pager, contextual-menu, edit-box and PDF-option callbacks, so every
 * control and dialog this screen opens reports back to this same instance.
 */
public class ActAccount extends FragmentActivity
	implements
	View.OnClickListener,
	ViewPager.OnPageChangeListener,
	DlgContextual.OnContextualClickListener,
	DlgEditbox.OnEditboxClickListener,
	DlgPdfOptions.Listener
{
	//-------------------------------------------------------------------------------
	// Class attributes
	//-------------------------------------------------------------------------------

	private static String PARAM_ACCOUNT_ID = "id";
	/**
	 * Optional extra. When it is present, onCreate stores the parsed id and onResume opens that
	 * operation once the screen is shown.
	 */
	private static String PARAM_OPERATION_ID = "operation";

	/**
	 * Page indexes used as ViewPager positions by onClick, onPageSelected and the selector offset
	 * math. They must match the order in which onCreate adds fragments to the adapter.
	 */
	public static final int POS_OPERATIONS = 0;
	public static final int POS_CATEGORIES = 1;
	public static final int POS_FRIENDS = 2;
    public static final int POS_REFUNDS = 3;
	public static final int POS_ACCOUNT = 4;

	/**
	 * Button ids given to DlgContextual and returned through onContextualClick. The share ids (20
	 * to 24) and export ids (30, 31) below share that switch, so no two ids may be equal.
	 */
	public static final int CTX_EDIT = 0;
	public static final int CTX_CLONE = 1;
	public static final int CTX_SHARE = 2;
    public static final int CTX_DELETE = 3;
    public static final int CTX_SHARESETTINGS = 4;
    public static final int CTX_SYNCHRONIZE = 5;
    public static final int CTX_SORT_OPERATIONS = 10;
    public static final int CTX_DEFAULT_CATEGORIES = 11;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to choose
	 * the confirm or cancel handler.
	 */
	public static final int REQ_NEW_OPERATION = 0;
	public static final int REQ_NEW_FRIEND = 1;
	public static final int REQ_NEW_CATEGORY = 2;
	public static final int REQ_EDIT_FRIEND = 3;
	public static final int REQ_EDIT_OPERATION = 4;
	public static final int REQ_EDIT_CATEGORY = 5;
	public static final int REQ_EDIT_ACCOUNT = 6;
	public static final int REQ_EDIT_RECURRENCE = 7;

	//-------------------------------------------------------------------------------
	// Share contextual buttons
	//-------------------------------------------------------------------------------

	private final int CTX_SHARE_PDF = 20;
	/**
	 * Like CTX_SHARE_PDF above, these are added by onShareAccount and come back through the same
	 * onContextualClick switch as the overflow menu ids.
	 */
	private final int CTX_SHARE_XLS = 21;
	private final int CTX_SHARE_TEXT = 22;
	private final int CTX_SHARE_SMS = 23;
	private final int CTX_SHARE_DB = 24;

    /**
     * Offered only when the account has pictures, to choose whether the database export includes
     * them (false for the first, true for the second).
     */
    private final int CTX_EXPORT_ACCOUNT_DB_ONLY = 30;
    private final int CTX_EXPORT_ACCOUNT_DB_PICTURES = 31;

	//-------------------------------------------------------------------------------
	// Private attributes
	//-------------------------------------------------------------------------------

	// Managers
	public AppAbcba _app = null;
	/**
	 * App-wide data from AppAbcba.getData. When it is null, onCreate finishes at once and none of
	 * the views are built.
	 */
	private AbcbaData _data = null;
	/**
	 * The account shown, found by the id in the intent. When it is null, onCreate, updateViews and
	 * onActivityResult all close the screen.
	 */
	private Account _account = null;
	/**
	 * Set in onCreate from the optional extra and cleared in onResume after the first lookup, so a
	 * later resume never reopens the operation.
	 */
	private UUID _operationToOpen = null;

	// Controls
	private TextView _titleView;
	private TextView _commentView;
	private TextView _textCommentCreateOperation;
	private LinearLayout _layoutOperations;
	private LinearLayout _layoutCategories;
	private LinearLayout _layoutFriends;
	private LinearLayout _layoutRefunds;
	private LinearLayout _layoutAccount;
	/**
	 * Highlight bar over the tab strip. Its size is set in onResume and onWindowFocusChanged, and
	 * its margin follows the pager in onPageScrolled.
	 */
	private FrameLayout _layoutSelector;
	private ImageView _imageBack;
	private ImageView _imageCommentCreateOperation;
	private ImageView _imageIcon;
	private ImageView _imageMenu;
	private ImageView _tabOperations;
	private ImageView _tabCategories;
	private ImageView _tabFriends;
	private ImageView _tabRefunds;
	private ImageView _tabAccount;
	/**
	 * Tab image currently highlighted. onClick, the overflow menu and updateViews compare it with
	 * the tab fields to know which page is active.
	 */
	private ImageView _tabSelected;
	private ViewPager _viewPager;
	private FloatingActionButton _actionButton;

	// Page adapter
	private PageAdapterAccount _pageAdapter;
	/**
	 * Index of the selected page. It is saved and restored with the instance state and multiplies
	 * the tab size when onWindowFocusChanged places the selector.
	 */
	private int _posSelectedTab = 0;

	// Views handled
	private ViewOperations _viewOperations = null;
	/**
	 * Each view is built once in onCreate and wrapped in one fragment. The confirm and cancel
	 * handlers refresh only the view whose data changed, while updateViews refreshes all five.
	 */
	private ViewCategories _viewCategories = null;
	private ViewFriends _viewFriends = null;
    private ViewRefunds _viewRefunds = null;
	private ViewAccount _viewAccount = null;
	
	// The orientation
	private int _orientation;

    // Comment displayed
    private boolean _showCreateOperationComment = false;

	//-------------------------------------------------------------------------------
	// Interface for parent activity
	//-------------------------------------------------------------------------------

	public static void startActivity(Activity parent, UUID account, UUID operation)
	{
		// The ids travel as strings because onCreate parses them back with UUID.fromString. The
		// account id must not be null, since calling toString on it would throw.
		Intent intent = new Intent(parent, ActAccount.class);
        intent.putExtra(PARAM_ACCOUNT_ID, account.toString());

        // With no operation, the extra is left out, so hasExtra in onCreate is false and onResume
        // opens nothing.
        if (operation != null)
            intent.putExtra(PARAM_OPERATION_ID, operation.toString());

        parent.startActivity(intent);
	}

	//-------------------------------------------------------------------------------
	// Activity setup
	//-------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_account);

		// The application object supplies the shared data and the editors used by every create and
		// edit flow below.
		_app = (AppAbcba) this.getApplication();
		_data = _app.getData(this);

		// Retrieve common controls
		_titleView = (TextView) findViewById(R.id.accountTitle);
		_commentView = (TextView) findViewById(R.id.accountComment);
		_imageBack = (ImageView) findViewById(R.id.imageBack);
		_imageIcon = (ImageView) findViewById(R.id.imageIcon);
		_imageMenu = (ImageView) findViewById(R.id.imageMenu);
		_viewPager = (ViewPager) findViewById(R.id.viewPager);
		_layoutOperations = (LinearLayout) findViewById(R.id.layoutOperations);
		_layoutCategories = (LinearLayout) findViewById(R.id.layoutCategories);
		_layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);
		_layoutRefunds = (LinearLayout) findViewById(R.id.layoutRefunds);
		_layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		_layoutSelector = (FrameLayout) findViewById(R.id.layoutSelector);
		_tabOperations = (ImageView) findViewById(R.id.tabOperations);
		_tabCategories = (ImageView) findViewById(R.id.tabCategories);
		_tabFriends = (ImageView) findViewById(R.id.tabFriends);
		_tabRefunds = (ImageView) findViewById(R.id.tabRefunds);
		_tabAccount = (ImageView) findViewById(R.id.tabAccount);
        // Operations is page 0, so its tab starts highlighted before the pager reports any
        // selection.
        _tabSelected = _tabOperations;
        _tabSelected.setSelected(true);

        // Get display elements
        _textCommentCreateOperation = (TextView) findViewById(R.id.textCommentCreateOperation);
        _imageCommentCreateOperation = (ImageView) findViewById(R.id.imageCommentCreateOperation);
        // The create-operation hint starts hidden. Only startCreateOperationAnimation makes it
        // visible.
        _imageCommentCreateOperation.setVisibility(View.GONE);
        _textCommentCreateOperation.setVisibility(View.GONE);

		// Retrieve account and add listeners
		if (_data != null)
		{
			// Retrieve the identifier
			Intent params = this.getIntent();
			// UUID.fromString throws on a missing or malformed id, so this screen expects to be
			// launched through startActivity above.
			UUID id = UUID.fromString(params.getStringExtra(PARAM_ACCOUNT_ID));

			// Retrieve the account
			_account = _data.getAccounts().get(id);

			// If it failed, return to accounts page
			if (_account != null)
			{
                // If there is an operation to open when finished
                if (params.hasExtra(PARAM_OPERATION_ID))
                {
                    // Only parsed here. Opening the operation waits until onResume, after the
                    // views are set up.
                    String operation = params.getStringExtra(PARAM_OPERATION_ID);
                    _operationToOpen = UUID.fromString(operation);
                }

				// Tell app the current account
				_app.setCurrentAccount(_account);

				// Set title and comment
				_titleView.setText(_account.getName());

                // An empty description hides the comment line entirely instead of showing a blank
                // row. updateViews repeats the same rule after edits.
                if (_account.getDescription().length() > 0)
                {
                    _commentView.setText(_account.getDescription());
                    _commentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    _commentView.setVisibility(View.GONE);
                }

                // Set icon and bind listeners
				_imageIcon.setImageResource(_account.getIconRes(this, "white"));
				_imageIcon.setOnClickListener(this);
				_imageBack.setOnClickListener(this);
				_imageMenu.setOnClickListener(this);
				// The white overflow icon matches the white account icon set just above.
				_imageMenu.setImageResource(R.drawable.selector_action_overflow_white);
				_tabOperations.setOnClickListener(this);
				_tabCategories.setOnClickListener(this);
				_tabFriends.setOnClickListener(this);
				_tabRefunds.setOnClickListener(this);
				_tabAccount.setOnClickListener(this);

				// Prepare views
				_viewOperations = new ViewOperations(this, _account);
				// Every view receives this activity and the same account, so the pages all read
				// one shared Account object.
				_viewCategories = new ViewCategories(this, _account);
				_viewFriends = new ViewFriends(this, _account);
				_viewRefunds = new ViewRefunds(this, _account);
				_viewAccount = new ViewAccount(this, _account);

				// Add each page to adapter
				_pageAdapter = new PageAdapterAccount(this.getSupportFragmentManager());
				// Fragments are added in POS_ order, operations at 0 through account at 4.
				// Changing this order would break the tab mapping in onClick and onPageSelected.
				_pageAdapter.add(FragmentOperations.newInstance(_viewOperations));
				_pageAdapter.add(FragmentCategories.newInstance(_viewCategories));
				_pageAdapter.add(FragmentFriends.newInstance(_viewFriends));
				_pageAdapter.add(FragmentRefunds.newInstance(_viewRefunds));
				_pageAdapter.add(FragmentAccount.newInstance(_viewAccount));

				// Effectively bind pager adapter to pager control
				_viewPager.setAdapter(_pageAdapter);

				// Register view listener
				_viewPager.setOnPageChangeListener(this);

				// Get the current orientation
				_orientation = this.getResources().getConfiguration().orientation;
				
				// In landscape, the tab layouts are clickable too
				if (_orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// In landscape the whole tab row layouts are fetched again and made clickable
					// too. onClick treats each layout exactly like its tab image.
					_layoutOperations = (LinearLayout) findViewById(R.id.layoutOperations);
					_layoutCategories = (LinearLayout) findViewById(R.id.layoutCategories);
					_layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);
					_layoutRefunds = (LinearLayout) findViewById(R.id.layoutRefunds);
					_layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
					
					_layoutOperations.setOnClickListener(this);
					_layoutCategories.setOnClickListener(this);
					_layoutFriends.setOnClickListener(this);
					_layoutRefunds.setOnClickListener(this);
					_layoutAccount.setOnClickListener(this);
				}

				// Register onClick event
				_actionButton = (FloatingActionButton) findViewById(R.id.fab);
                // The floating button's visibility is then managed per page by onPageSelected.
                _actionButton.setOnClickListener(this);
			}
			else
			{
				// Unknown account id: nothing is wired and the views stay null, so the screen
				// closes.
				this.finish();
			}
		}
    	else
    		this.finish();
	}

	//-------------------------------------------------------------------------------
	// Update view
	//-------------------------------------------------------------------------------

	public void updateViews()
	{
		// A null _viewOperations means onCreate never finished its setup, so the screen closes.
		if ((_viewOperations != null) && (_account != null))
		{
			// Update views
			_titleView.setText(_account.getName());

            // The title and description are reapplied because an account edit may have changed
            // them.
            if (_account.getDescription().length() > 0)
            {
                _commentView.setText(_account.getDescription());
                _commentView.setVisibility(View.VISIBLE);
            }
            else
            {
                _commentView.setVisibility(View.GONE);
            }

			// Each page reloads from the account. onResume calls updateViews, so returning from
			// any child screen refreshes all five pages.
			_viewOperations.updateView();
			_viewCategories.updateView();
			_viewFriends.updateView();
			_viewRefunds.updateView();
			_viewAccount.updateView();

			// Manage the new operation display
			if (_tabSelected != _tabOperations)
                hideCreateOperationAnimation();
		}
		else
			finish();
	}

	//-------------------------------------------------------------------------------
	// Start activities for result
	//-------------------------------------------------------------------------------

    public void newOperation(Operation fromTemplate)
    {
		// Check if we have the right to create
		if (_app.isLocked() && (_account.getData().getOperationCount() >= 40))
			AppAbcba.showLockedPage(this);
        else
        {
            // Reached when the app is unlocked, or when it is locked and the account's data holds
            // fewer than 40 operations (39 still allows one more; 40 shows the locked page).
            // onClick passes null for a blank operation.
            ActNewOperation.startActivityForResult(this, _account, REQ_NEW_OPERATION, fromTemplate);
        }
    }

	/**
	 * Builds an empty friend tied to this account and places it in the app's shared FriendEditor.
	 * The child screen edits through that editor, and onNewFriendConfirm applies it afterwards.
	 */
	public void newFriend()
	{
		Friend friend = new Friend();
		friend.setAccount(_account);

		_app.getFriendEditor().setFriend(friend);

		// Start activity
		Intent start = new Intent(this, ActNewFriend.class);
		this.startActivityForResult(start, REQ_NEW_FRIEND);
	}

	/**
	 * Same pattern as newFriend: the new category lives only in the CategoryEditor until
	 * onNewCategoryConfirm adds it to the data.
	 */
	public void newCategory()
	{
		Category category = new Category();
		category.setAccount(_account);

		_app.getCategoryEditor().setCategory(category);

		// Start activity
		Intent start = new Intent(this, ActNewCategory.class);
		this.startActivityForResult(start, REQ_NEW_CATEGORY);
	}

	/**
	 * The account itself goes into the shared AccountEditor. onEditAccountConfirm applies the
	 * edits, and onEditAccountCancel reverts them.
	 */
	public void editAccount()
	{
		_app.getAccountEditor().setAccount(_account);

		// Start activity
		Intent start = new Intent(this, ActEditAccount.class);
		this.startActivityForResult(start, REQ_EDIT_ACCOUNT);
	}

	/**
	 * The existing category is placed in the editor, and the REQ_EDIT_CATEGORY result decides
	 * whether to apply or revert the edits.
	 */
	public void editCategory(Category category)
	{
		_app.getCategoryEditor().setCategory(category);

		// Start activity
		Intent start = new Intent(this, ActEditCategory.class);
		this.startActivityForResult(start, REQ_EDIT_CATEGORY);
	}

	/**
	 * The existing friend is placed in the editor, and the REQ_EDIT_FRIEND result decides whether
	 * to apply or revert the edits.
	 */
	public void editFriend(Friend friend)
	{
		_app.getFriendEditor().setFriend(friend);

		// Start activity
		Intent start = new Intent(this, ActEditFriend.class);
		this.startActivityForResult(start, REQ_EDIT_FRIEND);
	}

	/**
	 * The operation is passed by id in the intent instead of being put in an editor here. The
	 * result handlers still read the app's OperationEditor to apply or revert it.
	 */
	public void editOperation(Operation operation)
	{
        Intent start = new Intent(this, ActEditOperation.class);
        start.putExtra("operation", operation.getId().toString());

        this.startActivityForResult(start, REQ_EDIT_OPERATION);
	}

    public void editRecurrence(Operation operation)
    {
    }

	//-------------------------------------------------------------------------------
	// Update manager utils
	//-------------------------------------------------------------------------------
	
	@Override
	protected void onPause()
	{
		// An update is requested only when isAbcbaOnTop is false, and only if the application
		// object was obtained.
		super.onPause();
		
		// Require update
        if ((_app != null) && !_app.isAbcbaOnTop())
        	_app.getUpdateManager().requireUpdate(this, null);
	}
	
	/**
	 * Refreshes every page, sizes the selector to one tab, then opens any operation requested at
	 * launch.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Update display
		updateViews();

		// Handle selection layout
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _layoutSelector.getLayoutParams();
		// Portrait needs only the tab width. Landscape also needs the operations row height,
		// because the tabs stack vertically. onWindowFocusChanged sets these sizes again once the
		// layout is measured.
		if (_orientation == Configuration.ORIENTATION_PORTRAIT)
			layoutParams.width = _tabOperations.getWidth();
		else
		{
			layoutParams.width = _tabOperations.getWidth();
			layoutParams.height = _layoutOperations.getHeight();
		}
		_layoutSelector.setLayoutParams(layoutParams);

        // If there is an operation to open...
        if (_operationToOpen != null)
        {
            // Find the operation
            Operation operation = _account.getOperations().get(_operationToOpen);

            // And open it
            if (operation != null)
                ActOperation.start(this, operation);

            // Then reset operation to open
            _operationToOpen = null;
        }
	}

	/**
	 * Only the selected tab index is saved. The account, views and pager are rebuilt by onCreate
	 * from the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("posSelTab", _posSelectedTab);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Restored before onWindowFocusChanged runs, so the selector reappears under the same tab
		// after recreation.
		_posSelectedTab = savedInstanceState.getInt("posSelTab");
	}

	/**
	 * Places the selector under the selected tab: margin = page index × one tab size. For example,
	 * a tab width of 180 px and index 2 give a left margin of 360 px in portrait.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _layoutSelector.getLayoutParams();
		layoutParams.width = _tabOperations.getWidth();
		
		if (_orientation == Configuration.ORIENTATION_PORTRAIT)
			layoutParams.setMargins(_posSelectedTab * _tabOperations.getWidth(), 0, 0, 0);
		else
		{
			// Landscape moves the selector down instead. For example, a row height of 120 px at
			// index 3 gives a top margin of 360 px.
			layoutParams.setMargins(0, _posSelectedTab * _layoutOperations.getHeight(), 0, 0);
			layoutParams.height = _layoutOperations.getHeight();
		}
		
		_layoutSelector.setLayoutParams(layoutParams);
	}

	//-------------------------------------------------------------------------------
	// Operation manager
	//-------------------------------------------------------------------------------

	private void onNewOperationConfirm()
	{
        // The new operation comes from the shared editor. Operations that have, or were created
        // from, a recurrence may need a confirmation first.
        Operation operation = _app.getOperationEditor().getOperation();

        if (operation.hasOrCreatedFromRecurrence())
        {
            int occurrenceCount = operation.getRecurrenceOrCreatedFromRecurrence().getOccurrenceCountUntilToday();

            // With one or more occurrences up to today, the user must accept the count before the
            // operation is kept. No routes to onNewOperationCancel, which drops the operation. A
            // count of 0 skips the dialog.
            if (occurrenceCount > 0)
            {
                String title = this.getResources().getString(R.string.dialogConfirmRecurrenceTitle);
                String description = String.format(this.getResources().getString(R.string.dialogConfirmRecurrence), occurrenceCount);

                // setCancelable(false) forces Yes or No, so the editor is either applied or
                // removed and never left pending.
                new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(description)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onOperationConfirmed();
                        }
                    })
                    .setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            onNewOperationCancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
            }
            else
                onOperationConfirmed();
        }
        else
            onOperationConfirmed();
	}

	/**
	 * Reverts any pending edits, then removes the operation from the database and saves, so a
	 * cancelled creation is dropped rather than kept. Nothing happens when the editor holds no
	 * operation.
	 */
	private void onNewOperationCancel()
	{
        OperationEditor editor = _app.getOperationEditor();

        if (editor.getOperation() != null)
		{
			editor.revertChanges();
            editor.getOperation().removeFromDb();
			_data.saveToDb();

			_viewOperations.updateView();
		}
	}

	/**
	 * Does nothing if the editor reports no change. Otherwise it applies the edits, writes the
	 * account, marks it updated, saves all data and refreshes only the account page.
	 */
	private void onEditAccountConfirm()
	{
		AccountEditor editor = _app.getAccountEditor();

		if (editor.hasChanged())
		{
			Account account = editor.getAccount();

			if (account != null)
			{
				// Changes are applied before insertOrUpdateDb, so the database row receives the
				// edited values.
				editor.applyChanges();
				account.insertOrUpdateDb();
				account.setDataUpdated();

                _data.saveToDb();

				_viewAccount.updateView();
			}
		}
	}

	/**
	 * Reverts the editor, saves, and refreshes the account page so the restored values show.
	 */
	private void onEditAccountCancel()
	{
		_app.getAccountEditor().revertChanges();
		_data.saveToDb();

		_viewAccount.updateView();
	}

	/**
	 * Runs only when something changed. The recurrence prompt matches the one for new operations,
	 * but No calls onEditOperationCancel, which only reverts the edits and keeps the operation.
	 */
	private void onEditOperationConfirm()
	{
		OperationEditor editor = _app.getOperationEditor();

		if (editor.hasChanged())
		{
			Operation operation = editor.getOperation();

            if (operation.hasOrCreatedFromRecurrence())
            {
                int occurrenceCount = operation.getRecurrenceOrCreatedFromRecurrence().getOccurrenceCountUntilToday();

                // A count of 0 means no past occurrences, so the edit is applied without asking.
                if (occurrenceCount > 0)
                {
                    String title = this.getResources().getString(R.string.dialogConfirmRecurrenceTitle);
                    String description = String.format(this.getResources().getString(R.string.dialogConfirmRecurrence), occurrenceCount);

                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(description)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    onOperationConfirmed();
                                }
                            })
                            .setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    onEditOperationCancel();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                else
                    onOperationConfirmed();
            }
            else
                onOperationConfirmed();
		}
	}

    /**
     * Shared last step for new and edited operations: applies the editor's changes only when it
     * reports some, then saves and refreshes the operations page.
     */
    private void onOperationConfirmed()
    {
        OperationEditor editor = _app.getOperationEditor();

        if (editor.hasChanged())
        {
            Operation operation = editor.getOperation();

            if (operation != null)
            {
                editor.applyChanges();
                _data.saveToDb();

                _viewOperations.updateView();
            }
        }
    }

	/**
	 * Reverts the editor's changes, saves, and refreshes the operations list.
	 */
	private void onEditOperationCancel()
	{
		_app.getOperationEditor().revertChanges();
		_data.saveToDb();

		_viewOperations.updateView();
	}

	/**
	 * Applies the edits, adds the friend to the data, marks it updated, saves and refreshes the
	 * friends page. Unlike the edit handlers, there is no hasChanged check.
	 */
	private void onNewFriendConfirm()
	{
		FriendEditor editor = _app.getFriendEditor();
		Friend friend = editor.getFriend();

		if (friend != null)
		{
			editor.applyChanges();
			friend.addToData(true);
			friend.setDataUpdated();

            _data.saveToDb();

			_viewFriends.updateView();
		}
	}

	/**
	 * Nothing to undo here: in this activity a new friend reaches the data only through
	 * onNewFriendConfirm.
	 */
	private void onNewFriendCancel()
	{
	}

	/**
	 * Same steps as onNewFriendConfirm, for the category held by the CategoryEditor.
	 */
	private void onNewCategoryConfirm()
	{
		CategoryEditor editor = _app.getCategoryEditor();

		if (editor.getCategory() != null)
		{
			editor.applyChanges();
			editor.getCategory().addToData(true);
			editor.getCategory().setDataUpdated();

			_data.saveToDb();
			_viewCategories.updateView();
		}
	}

	/**
	 * Nothing to undo: in this activity a new category reaches the data only through
	 * onNewCategoryConfirm.
	 */
	private void onNewCategoryCancel()
	{
	}

	private void onEditCategoryConfirm()
	{
		CategoryEditor editor = _app.getCategoryEditor();

		if (editor.hasChanged())
		{
			// Changes are applied before the null check, unlike the account and friend handlers,
			// which check the object first.
			editor.applyChanges();

			Category category = editor.getCategory();

			if (category != null)
			{
				category.insertOrUpdateDb();
				category.setDataUpdated();

				_data.saveToDb();

				_viewCategories.updateView();
			}
		}
	}

	/**
	 * Reverts the edits and refreshes the page without saving to the database, unlike the account
	 * and operation cancels.
	 */
	private void onEditCategoryCancel()
	{
		_app.getCategoryEditor().revertChanges();
		_viewCategories.updateView();
	}

	/**
	 * Runs only when something changed. It applies the edits, writes the friend, saves and
	 * refreshes the friends page.
	 */
	private void onEditFriendConfirm()
	{
		FriendEditor editor = _app.getFriendEditor();

		if (editor.hasChanged())
		{
			Friend friend = editor.getFriend();

			if (friend != null)
			{
				editor.applyChanges();
				friend.insertOrUpdateDb();

				// The friend is marked updated only when its account is owned. Otherwise the edit
				// is written without that flag.
				if (friend.getAccount().isOwner())
					friend.setDataUpdated();

				_data.saveToDb();
				_viewFriends.updateView();
			}

		}
	}

	/**
	 * Reverts the edits and refreshes the page, without a database save.
	 */
	private void onEditFriendCancel()
	{
		_app.getFriendEditor().revertChanges();
		_viewFriends.updateView();
	}

	//-------------------------------------------------------------------------------
	// Implementation for the activity result
	//-------------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Without an account the screen has nothing to update, so any result simply closes it.
		if (_account != null)
		{
			// For every request, result 1 means confirmed and 2 means back. Any other code leads
			// to validation and, for a valid object, a Yes/No save prompt (accounts prompt only on
			// RESULT_CANCELED).
			switch (requestCode)
			{
				// If the request was to create a new operation
				case REQ_NEW_OPERATION:
				{
					switch (resultCode)
					{
						// Confirmed
						case 1:
							onNewOperationConfirm();
							break;
						// Back
						case 2:
							onNewOperationCancel();
							break;
						default:
						{
							// A missing or invalid new operation is dropped without asking. Only
							// one whose check() returns SUCCESS gets the save prompt.
							if ((_app == null) ||
								(_app.getOperationEditor() == null) ||
								(_app.getOperationEditor().getOperation() == null) ||
								(_app.getOperationEditor().getOperation().check() != DataObject.CheckError.SUCCESS))
							{
								onNewOperationCancel();
								break;
							}

							// Display a dialog
							String title = this.getResources().getString(R.string.dialogSaveOperationTitle);
							String description = String.format(this.getResources().getString(R.string.dialogSaveNewOperation));

							new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(description)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onNewOperationConfirm();
									}
								})
								.setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onNewOperationCancel();
									}
								})
								.setCancelable(false)
								.show();
			
							break;
						}
					}
				}
				// Ends the REQ_NEW_OPERATION case after the inner result switch.
				break;
				// If the request was to create a new friend
				case REQ_NEW_FRIEND :
					switch (resultCode)
					{
						// On confirm, we directly confirm the friend
						case 1:
							onNewFriendConfirm();
							break;
						// Back
						case 2:
							onNewFriendCancel();
							break;
						// Otherwise, we display a message box
						default:
						{
							// A missing or invalid new friend is dropped without asking.
							if ((_app == null) ||
								(_app.getFriendEditor().getFriend() == null) ||
								(_app.getFriendEditor().getFriend().check() != DataObject.CheckError.SUCCESS))
							{
								onNewFriendCancel();
								break;
							}

                            Friend friend = _app.getFriendEditor().getFriend();

                            // A valid friend whose name is not unique is rejected with a toast
                            // naming it, and creation is cancelled instead of prompting.
                            if (!friend.hasUniqueName())
                            {
                                String message = String.format(this.getResources().getString(R.string.formatExistingFriend), friend.getName());
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                                onNewFriendCancel();
                            }
                            else
                            {
                                // Display a dialog
                                String title = this.getResources().getString(R.string.dialogSaveFriendTitle);
                                String description = String.format(this.getResources().getString(R.string.dialogSaveNewFriend));

                                new AlertDialog.Builder(this)
                                        .setTitle(title)
                                        .setMessage(description)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                onNewFriendConfirm();
                                            }
                                        })
                                        .setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                onNewFriendCancel();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }

							break;
						}

					}
					break;

				// If the request was to create a new category
				case REQ_NEW_CATEGORY :
					// Same result handling as for new operations and friends, without a
					// name-uniqueness check.
					switch (resultCode)
					{
						// Confirmed
						case 1:
							onNewCategoryConfirm();
							break;
						// Back
						case 2:
							onNewCategoryCancel();
							break;
						default:
						{
							// A missing or invalid category is dropped silently. Only a valid one
							// gets the save prompt.
							if ((_app == null) ||
								(_app.getCategoryEditor().getCategory() == null) ||
								(_app.getCategoryEditor().getCategory().check() != DataObject.CheckError.SUCCESS))
							{
								onNewCategoryCancel();
								break;
							}

							// Display a dialog
							String title = this.getResources().getString(R.string.dialogSaveCategoryTitle);
							String description = String.format(this.getResources().getString(R.string.dialogSaveNewCategory));

							new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(description)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onNewCategoryConfirm();
									}
								})
								.setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onNewCategoryCancel();
									}
								})
								.setCancelable(false)
								.show();
							
							break;
						}
					}
					break;
					// If the request was to edit a friend
				case REQ_EDIT_FRIEND:
					// Editing uses the same result codes but keeps the friend when the user says
					// No, only reverting its edits.
					switch (resultCode)
					{
						// On confirm, we directly confirm the friend
						case 1:
							onEditFriendConfirm();
							break;
						// Back
						case 2:
							onEditFriendCancel();
							break;
						// Otherwise, we display a message box
						default:
						{
							// When there is no friend or nothing changed, the result is ignored
							// and no prompt appears.
							if ((_app == null) ||
                            	(_app.getFriendEditor().getFriend() == null) ||
								(_app.getFriendEditor().hasChanged() == false))
								break;
                            else
                            {
                                Friend friend = _app.getFriendEditor().getFriend();

                                // Invalid edits are reverted without asking. Valid ones must still
                                // pass the unique-name check before the save prompt.
                                if (friend.check() == DataObject.CheckError.SUCCESS)
                                {
                                    if (!friend.hasUniqueName())
                                    {
                                        String message = String.format(this.getResources().getString(R.string.formatExistingFriend), friend.getName());
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                        onEditFriendCancel();
                                    }
                                    else
                                    {
                                        // Display a dialog
                                        String title = this.getResources().getString(R.string.dialogSaveFriendTitle);
                                        String description = String.format(this.getResources().getString(R.string.dialogSaveEditFriend));

                                        new AlertDialog.Builder(this)
                                                .setTitle(title)
                                                .setMessage(description)
                                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                                .setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        onEditFriendConfirm();
                                                    }
                                                })
                                                .setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        onEditFriendCancel();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    }
                                }
                                else
                                    onEditFriendCancel();
                            }

							break;
						}
					}
					break;

				// If the request was to edit an operation
				case REQ_EDIT_OPERATION :
					// Result 1 goes through onEditOperationConfirm, so the recurrence prompt may
					// still appear after confirming.
					switch (resultCode)
					{
						// Confirmed
						case 1:
							onEditOperationConfirm();
							break;
						// Back
						case 2:
							onEditOperationCancel();
							break;
						default:
						{
							// When there is no operation or nothing changed, the result is
							// ignored.
							if ((_app == null) ||
								(_app.getOperationEditor().getOperation() == null) ||
								(_app.getOperationEditor().hasChanged() == false))
								break;

							// Invalid edits are reverted and saved without a prompt.
							if (_app.getOperationEditor().getOperation().check() != DataObject.CheckError.SUCCESS)
							{
								onEditOperationCancel();
								break;
							}

							// Display a dialog
							String title = this.getResources().getString(R.string.dialogSaveOperationTitle);
							String description = String.format(this.getResources().getString(R.string.dialogSaveEditOperation));

							new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(description)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditOperationConfirm();
									}
								})
								.setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditOperationCancel();
									}
								})
								.setCancelable(false)
								.show();
			
							break;
						}
					}
					break;
				case REQ_EDIT_CATEGORY:
					switch (resultCode)
					{
						// On confirm, we directly confirm the category
						case 1:
							onEditCategoryConfirm();
							break;
						// Back
						case 2:
							onEditCategoryCancel();
							break;
						// Otherwise, we display a message box
						default:
						{
							// When there is no category or nothing changed, the result is ignored.
							if ((_app == null) ||
								(_app.getCategoryEditor().getCategory() == null) ||
								(_app.getCategoryEditor().hasChanged() == false))
								break;

							// Display a message only if it's valid
							if (_app.getCategoryEditor().getCategory().check() != DataObject.CheckError.SUCCESS)
							{
								onEditCategoryCancel();
								break;
							}
							
							// Display a dialog
							String title = this.getResources().getString(R.string.dialogSaveCategoryTitle);
							String description = String.format(this.getResources().getString(R.string.dialogSaveEditCategory));

							new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(description)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditCategoryConfirm();
									}
								})
								.setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditCategoryCancel();
									}
								})
								.setCancelable(false)
								.show();

							break;
						}
					}
					break;
				// Result codes other than 1, 2 and RESULT_CANCELED match no case, so the editor is
				// left as it is.
				case REQ_EDIT_ACCOUNT:
					switch (resultCode)
					{
						// Confirmed
						case 1:
							onEditAccountConfirm();
							break;
						// Back
						case 2:
							onEditAccountCancel();
							break;
						// RESULT_CANCELED (0) is the only unmatched code handled for accounts. It
						// prompts only for a changed account that passes check().
						case Activity.RESULT_CANCELED:
							if ((_app == null) ||
								(_app.getAccountEditor().getAccount() == null) ||
								(_app.getAccountEditor().hasChanged() == false))
								break;
							
							// Display a message only if it's valid
							if (_app.getAccountEditor().getAccount().check() != DataObject.CheckError.SUCCESS)
							{
								onEditAccountCancel();
								break;
							}
							
							// Display a dialog
							String title = this.getResources().getString(R.string.dialogSaveAccountTitle);
							String description = String.format(this.getResources().getString(R.string.dialogSaveEditAccount));

							new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(description)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditAccountConfirm();
									}
								})
								.setNegativeButton(this.getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										onEditAccountCancel();
									}
								})
								.setCancelable(false)
								.show();

							break;
					}
					break;
			}
		}
		else
			this.finish();
	}

	//-------------------------------------------------------------------------------
	// Implementation of the activity menu
	//-------------------------------------------------------------------------------
	
	@Override
	public void onClick(View control)
	{
		// Tab images, and the row layouts in landscape, only move the pager. The highlight, button
		// and hint then follow from onPageSelected.
		if ((control == _tabOperations) || (control == _layoutOperations))
			_viewPager.setCurrentItem(POS_OPERATIONS);
		else if ((control == _tabCategories) || (control == _layoutCategories))
			_viewPager.setCurrentItem(POS_CATEGORIES);
		else if ((control == _tabFriends) || (control == _layoutFriends))
			_viewPager.setCurrentItem(POS_FRIENDS);
		else if ((control == _tabRefunds) || (control == _layoutRefunds))
			_viewPager.setCurrentItem(POS_REFUNDS);
		else if ((control == _tabAccount) || (control == _layoutAccount))
			_viewPager.setCurrentItem(POS_ACCOUNT);
		else if (control == _actionButton)
        {
            // The floating button creates an item for the active page. Refunds and account pages
            // have no create action here.
            if (_account.hasWriteAccess())
            {
                if (_tabSelected == _tabOperations)
                    newOperation(null);
                else if (_tabSelected == _tabCategories)
                    newCategory();
                else if (_tabSelected == _tabFriends)
                    newFriend();
            }
            else
            {
                // Read-only accounts get an explanation instead of a create screen.
                DlgTextbox alert = new DlgTextbox(this);
                alert.setText(R.string.dialogReadOnly);
                alert.show();
            }
        }
		else if (control == _imageMenu)
		{
			// Builds the overflow menu: a page-specific entry first, then account actions filtered
			// by write access, ownership and synchronization state.
			DlgContextual menu = new DlgContextual(this, 0, null);

            if (_tabSelected == _tabOperations)
            {
                // Title for operation sorting
                boolean ascending = AppAbcba.isSortAscending();
                // The button toggles the order, so its icon and texts describe the opposite of the
                // current one. When sorting is ascending, it offers the reverse chronological
                // sort.
                int iconRes = ascending ? R.drawable.sort_desc : R.drawable.sort_asc;
                int textRes = ascending ? R.string.buttonSortOperationChronologicalRev : R.string.buttonSortOperationChronological;
                int commentRes = ascending ? R.string.buttonSortOperationChronologicalRevComment : R.string.buttonSortOperationChronologicalComment;

                menu.addSubtitle(R.string.titleOperations);
                menu.addButton(CTX_SORT_OPERATIONS, iconRes, textRes, commentRes);
            }
            else if (_tabSelected == _tabCategories)
            {
                // The reset entry is offered only while the category list differs from the
                // default.
                if (_account.getCategories().isDefault(this) == false)
                {
                    // Menu for category editing
                    menu.addSubtitle(R.string.titleCategories);
                    menu.addButton(CTX_DEFAULT_CATEGORIES, R.drawable.ic_action_check_box_green, R.string.buttonDefaultCategories, R.string.buttonDefaultCategoriesComment);
                }
            }


            // Subtitle naming the account heads the account-wide actions.
            menu.addSubtitle(String.format(this.getString(R.string.formatTitleAccount), _account.getName()));

            if (_account.hasWriteAccess())
            {
                menu.addButton(CTX_EDIT, R.drawable.ic_action_edit_green, R.string.buttonEditAccount, R.string.buttonEditAccountDescription);
                menu.addButton(CTX_CLONE, R.drawable.ic_action_copy_orange, R.string.buttonCloneAccount, R.string.buttonCloneAccountDescription);
            }

            menu.addButton(CTX_SHARE, R.drawable.ic_action_save_purple, R.string.buttonExportAndShareAccount, R.string.buttonExportAndShareAccountDescription);

            // Only the owner can manage sharing. The label depends on whether the account is
            // already synchronized.
            if (_account.isOwner())
            {
                if (_account.isSynchronized())
                    menu.addButton(CTX_SHARESETTINGS, R.drawable.ic_action_share_blue, R.string.buttonShareSettings, R.string.buttonShareSettingsDescription);
                else
                    menu.addButton(CTX_SHARESETTINGS, R.drawable.ic_action_share_blue, R.string.buttonShareAccount, R.string.buttonShareAccountDescription);
            }

            // Synchronize appears for any synchronized account, owner or not.
            if (_account.isSynchronized())
                menu.addButton(CTX_SYNCHRONIZE, R.drawable.ic_action_refresh_cyan, R.string.buttonSynchronize, R.string.buttonSynchronizeDescription);

            // Delete requires write access, like edit and clone.
            if (_account.hasWriteAccess())
                menu.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteAccount, R.string.buttonDeleteAccountDescription);

			menu.setOnClickListener(this);
			menu.show();
		}
		else if ((control == _imageIcon) || (control == _imageBack))
		{
			// Both the icon and the back arrow close the screen.
			this.finish();
		}
	}

	//-------------------------------------------------------------------------------
	// Implementation of the activity contextual menu
	//-------------------------------------------------------------------------------

	public void onRemoveAccount()
	{
		// The confirmation names the account and its operation count, so the user sees how much
		// will be lost.
		String title = this.getResources().getString(R.string.dialogDeleteAccountTitle);
		String description = String.format(this.getResources().getString(R.string.formatDeleteAccount), _account.getName(), _account.getOperationCount());

		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(description)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setPositiveButton(this.getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener()
			{
				// On Yes the data reference is kept first, because the account itself is removed
				// in the next steps.
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Remove
					AbcbaData data = _account.getData();
					// The account is marked updated before removal. Then the data is saved,
					// recalculated, and the screen closes since its account no longer exists.
					_account.setDataUpdated();
					_account.removeFromDb();
					
					// Save changes
					data.saveToDb();
					
					// Calculate on success
					data.calculate();

					// Return to parent activity
                    finish();
				}
			})
			.setNegativeButton(this.getResources().getString(R.string.buttonNo), null)
			.setCancelable(false)
			.show();
	}

	/**
	 * Every format button id from this menu comes back into onContextualClick.
	 */
	public void onShareAccount()
	{
		// Show sharing menu
		DlgContextual menu = new DlgContextual(this, 0, null);

		// Share as PDF
		menu.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareAccountPdf, R.string.buttonShareAccountPdfDescription);

		// Share as Excel
		menu.addButton(CTX_SHARE_XLS, R.drawable.share_xls, R.string.buttonShareAccountXls, R.string.buttonShareAccountXlsDescription);

		// Share as text
		menu.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareAccountText, R.string.buttonShareAccountTextDescription);

		// Share as SMS
		menu.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareAccountSms, R.string.buttonShareAccountSmsDescription);

		// Share as database file
		menu.addButton(CTX_SHARE_DB, R.drawable.share_db, R.string.buttonShareAccountDb, R.string.buttonShareAccountDbDescription);
		
		// Show the menu
		menu.setOnClickListener(this);
		menu.show();
	}

	/**
	 * The account is passed as the edit box source, so onEditboxConfirm knows which account to
	 * clone. The proposed name is formatted from the current one.
	 */
	public void onCloneAccount()
	{
		// Display an edit box for new account name
		DlgEditbox editbox = new DlgEditbox(this, _account);

		editbox.setText(R.string.dialogEnterNewAccountName);
		editbox.setEditText(String.format(this.getResources().getString(R.string.formatCopyOfAccount), _account.getName()));
		editbox.setEditHint(R.string.editDefaultAccountName);

		editbox.setOnClickListener(this);
		editbox.show();
	}

	/**
	 * Handles ids from the overflow menu, the share menu and the export menu alike. Nothing runs
	 * without an account.
	 */
	@Override
	public void onContextualClick(int iButton, Object source)
	{
		// We must have an account
		if (_account != null)
		{
			switch (iButton)
			{
				case CTX_EDIT:
					editAccount();
					break;
				case CTX_CLONE:
					onCloneAccount();
					break;
				case CTX_SHARE:
					onShareAccount();
					break;
				// Delete
				case CTX_DELETE:
					onRemoveAccount();
					break;
				case CTX_SHARESETTINGS:
				{
					ActShareAccount.startActivity(this, _account);
					break;
				}
				case CTX_SYNCHRONIZE:
				{
					// The synchronization is forced first, then ActSorry is opened.
					_account.forceSynchronization(true);
					ActSorry.startActivity(this);
					break;
				}
                case CTX_SORT_OPERATIONS:
                {
                    // Flips the app-wide sort order, re-sorts this account's data and refreshes
                    // only the operations page.
                    boolean ascending = !AppAbcba.isSortAscending();
                    _app.setSortAscending(ascending);
                    _account.getData().sortOperations();
                    _viewOperations.updateView();
                    break;
                }
                case CTX_DEFAULT_CATEGORIES:
                {
                    // Stores the current categories as the default list, which also removes the
                    // reset entry from the next overflow menu.
                    _account.getCategories().setAsDefault(this, _account.getData());
                    Toast.makeText(this, this.getString(R.string.toastDefaultCategoryListSet), Toast.LENGTH_LONG).show();
                    break;
                }
				// Export as PDF
				case CTX_SHARE_PDF:
                    // PDF needs options first. The user's choice returns through
                    // onPdfOptionConfirm with the configurator.
                    DlgPdfOptions pdfOptions = new DlgPdfOptions(this, _account);
                    pdfOptions.setListener(this);
                    pdfOptions.show();
					break;
				// Export as Excel
				case CTX_SHARE_XLS:
					_account.shareAsXls(this);
					break;
				// Export as text
				case CTX_SHARE_TEXT:
					_account.shareAsText(this);
					break;
				// Export as SMS
				case CTX_SHARE_SMS:
					_account.shareAsSms(this);
					break;
				// Export as database and send it
				case CTX_SHARE_DB:
                {
                    // With pictures, offers two exports whose sizes are divided by 1024 with
                    // integer division. For example, sizes of 300000 and 700000 show 292 and 976
                    // (300000 + 700000 = 1000000, /1024).
                    if (_account.getPictureSize() > 0)
                    {
                        String dbOnly = String.valueOf(_account.getData().getDbSize() / 1024);
                        String dbPictures = String.valueOf((_account.getData().getDbSize() + _account.getPictureSize()) / 1024);

                        String sDbOnlyDescription = String.format(this.getString(R.string.buttonExportDbOnlyDescription), dbOnly);
                        String sDbPicturesDescription = String.format(this.getString(R.string.buttonExportDbPicturesDescription), dbPictures);

                        DlgContextual menu = new DlgContextual(this, R.string.dialogExportTitle, null);
                        menu.addButton(CTX_EXPORT_ACCOUNT_DB_ONLY, R.drawable.db, R.string.buttonExportDbOnly, sDbOnlyDescription);
                        menu.addButton(CTX_EXPORT_ACCOUNT_DB_PICTURES, R.drawable.db_pictures, R.string.buttonExportDbPictures, sDbPicturesDescription);
                        menu.setOnClickListener(this);
                        menu.show();
                    }
                    else
                    {
                        // Without pictures there is nothing to choose, so the database-only export
                        // (false) runs directly.
                        _account.getData().exportAndSendAsynchronously(this, _account, false);
                    }
					break;
				}
                case CTX_EXPORT_ACCOUNT_DB_ONLY:
                {
                    _account.getData().exportAndSendAsynchronously(this, _account, false);
                    break;
                }
                case CTX_EXPORT_ACCOUNT_DB_PICTURES:
                {
                    _account.getData().exportAndSendAsynchronously(this, _account, true);
                    break;
                }
			}
		}
	}

	/**
	 * Clones the source account under the typed name on a background thread while a processing
	 * dialog shows, then dismisses the dialog and closes the screen on the UI thread.
	 */
	@Override
	public void onEditboxConfirm(final String text, final Object source)
	{
		if (source != null)
		{
			final Account account = (Account) source;

            // The dialog is shown before the thread starts, so the user cannot act on the account
            // during the clone.
            final DlgProcessing dlgProcessing = new DlgProcessing(this);
            dlgProcessing.setText(R.string.dialogProcessing);
            dlgProcessing.show();

            Thread cloneThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // cloneToData returns the new account, which is renamed before the data is
                    // recalculated and saved.
                    account.cloneToData().setName(text);

                    // Calculate on success
                    _data.calculate();

                    // Save changes
                    _data.saveToDb();

                    // Dismissing the dialog and finishing must happen on the UI thread. Any
                    // exception from dismiss is swallowed so finish still runs.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try {dlgProcessing.dismiss();}catch (Exception ignored) {}

                            // Return to parent activity
                            finish();
                        }
                    });
                }
            });

            cloneThread.start();
		}
	}

    /**
     * Called by DlgPdfOptions with the chosen configurator. A null account shares nothing.
     */
    @Override
    public void onPdfOptionConfirm(Account account, PdfConfigurator configurator)
    {
        if (account != null)
            account.shareAsPdf(this, configurator);
    }

	//-------------------------------------------------------------------------------
	// Implementation of user feedback
	//-------------------------------------------------------------------------------

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Moves the selector continuously during a swipe: margin = tab size × (position +
		// positionOffset). For example, a width of 200 px at position 1 with offset 0.25 gives 250
		// px.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _layoutSelector.getLayoutParams();

		if (_orientation == Configuration.ORIENTATION_PORTRAIT)
			layoutParams.setMargins((int)((float)_tabOperations.getWidth() * ((float)position + positionOffset)), 0, 0, 0);
		else
			layoutParams.setMargins(0, (int)((float)_layoutOperations.getHeight() * ((float)position + positionOffset)), 0, 0);

		_layoutSelector.setLayoutParams(layoutParams);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Removes the old tab's highlight, picks the new tab, sets the floating button and hint for
	 * that page, then records the index used by the selector.
	 */
	@Override
	public void onPageSelected(int position)
	{
		if (_tabSelected != null)
			_tabSelected.setSelected(false);
		
		switch (position)
		{
			case POS_OPERATIONS:
				_tabSelected = _tabOperations;
                _actionButton.show();

                // Show action button
                if (_account.hasWriteAccess())
                    _actionButton.show();
                else
                    _actionButton.hide();

                // The hint returns on this page only if startCreateOperationAnimation asked for it
                // earlier and stopCreateOperationAnimation has not cleared the flag.
                if (_showCreateOperationComment)
                    startCreateOperationAnimation();
                else
                    hideCreateOperationAnimation();
				break;
			case POS_CATEGORIES:
				// As on the operations page, the create button appears only with write access.
				_tabSelected = _tabCategories;

                // Show action button
                if (_account.hasWriteAccess())
                    _actionButton.show();
                else
                    _actionButton.hide();

                hideCreateOperationAnimation();
				break;
			case POS_FRIENDS:
				_tabSelected = _tabFriends;

                // Show action button
                if (_account.hasWriteAccess())
                    _actionButton.show();
                else
                    _actionButton.hide();

                hideCreateOperationAnimation();
				break;
			case POS_REFUNDS:
				_tabSelected = _tabRefunds;
                // Refunds and account pages never show the create button, whatever the access
                // rights.
                _actionButton.hide();
                hideCreateOperationAnimation();
				break;
			case POS_ACCOUNT:
				_tabSelected = _tabAccount;
                _actionButton.hide();
                hideCreateOperationAnimation();
				break;
		}

        // Setting the highlight after the switch keeps exactly one tab selected once the pager
        // settles.
        _tabSelected.setSelected(true);
		_posSelectedTab = position;
	}

    /**
     * The arrow animation is loaded and started only when the hint is hidden, so repeated calls
     * don't restart it. The flag is set either way, so onPageSelected can restore the hint.
     */
    public void startCreateOperationAnimation()
    {
        if (_imageCommentCreateOperation.getVisibility() != View.VISIBLE)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_arrow_move_up);
            _imageCommentCreateOperation.setVisibility(View.VISIBLE);
            _textCommentCreateOperation.setVisibility(View.VISIBLE);
            _imageCommentCreateOperation.startAnimation(animation);
        }

        _showCreateOperationComment = true;
    }

    /**
     * Unlike hideCreateOperationAnimation, this also clears the flag, so going back to the
     * operations page won't show the hint again.
     */
    public void stopCreateOperationAnimation()
    {
        hideCreateOperationAnimation();
        _showCreateOperationComment = false;
    }

    /**
     * Hides the hint and stops the arrow without touching the flag. It is used when leaving the
     * operations page, so the hint can come back later.
     */
    public void hideCreateOperationAnimation()
    {
        if (_imageCommentCreateOperation.getVisibility() == View.VISIBLE)
        {
            _imageCommentCreateOperation.setVisibility(View.GONE);
            _textCommentCreateOperation.setVisibility(View.GONE);
            _imageCommentCreateOperation.clearAnimation();
        }
    }
}
