/*
 * Shows a dialog where the user picks which sections go into a PDF export for one account. The
 * constructor loads stored choices into a PdfConfigurator, and updateView copies them into the
 * checkboxes and hides rows that don't apply. Tapping a row toggles its checkbox, and some toggles
 * show or hide other rows. Confirming copies every checkbox back into the config, stores it,
 * passes the account and config to the listener, and closes the dialog. The receipts row is hidden
 * whenever operations is unchecked, and the times and locations rows are hidden when both
 * operations and friends are unchecked.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.generator.PdfConfigurator;

public class DlgPdfOptions extends Dialog implements View.OnClickListener {

    /**
     * Called on confirm with the dialog's account and the config that has just been filled from
     * the checkboxes and written back.
     */
    interface Listener {
        void onPdfOptionConfirm(Account account, PdfConfigurator config);
    }

    private ImageView _imageBack;
    private ImageView _imageIcon;
    private ImageView _imageConfirm;

    private LinearLayout _layoutDetails;
    private CheckBox _checkDetails;
    private LinearLayout _layoutWhoOwesToWhom;
    private CheckBox _checkWhoOwesToWhom;
    private LinearLayout _layoutBalance;
    private CheckBox _checkBalance;
    private LinearLayout _layoutIncomes;
    private CheckBox _checkIncomes;
    private LinearLayout _layoutExpenses;
    private CheckBox _checkExpenses;
    private LinearLayout _layoutOperations;
    private CheckBox _checkOperations;
    private LinearLayout _layoutReceipts;
    private CheckBox _checkReceipts;
    private LinearLayout _layoutOperationTimes;
    private CheckBox _checkOperationTimes;
    private LinearLayout _layoutOperationLocations;
    private CheckBox _checkOperationLocations;
    private LinearLayout _layoutFriends;
    private CheckBox _checkFriends;

    private Account _account;
    private PdfConfigurator _pdfConfig;

    /**
     * May stay null; confirming then still stores the config and closes the dialog, but nobody is
     * notified.
     */
    Listener _listener;

    public DlgPdfOptions(Activity activity, Account account) {
        super(activity, R.style.DialogBackground);

        setContentView(R.layout.dlg_pdf_options);
        setCancelable(true);

        // Dims the activity behind the dialog by the app-wide amount and resizes the window when
        // the soft keyboard opens.
        WindowManager.LayoutParams loc = getWindow().getAttributes();
        loc.dimAmount = AppAbcba.DIM_AMOUNT;
        getWindow().setAttributes(loc);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        _imageBack = findViewById(R.id.imageBack);
        _imageIcon = findViewById(R.id.imageIcon);
        _imageConfirm = findViewById(R.id.imageConfirm);

        _layoutDetails = findViewById(R.id.layoutDetails);
        _checkDetails = findViewById(R.id.checkDetails);
        _layoutWhoOwesToWhom = findViewById(R.id.layoutWhoOwesToWhom);
        _checkWhoOwesToWhom = findViewById(R.id.checkWhoOwesToWhom);
        _layoutBalance = findViewById(R.id.layoutBalance);
        _checkBalance = findViewById(R.id.checkBalance);
        _layoutIncomes = findViewById(R.id.layoutIncomes);
        _checkIncomes = findViewById(R.id.checkIncomes);
        _layoutExpenses = findViewById(R.id.layoutExpenses);
        _checkExpenses = findViewById(R.id.checkExpenses);
        _layoutOperations = findViewById(R.id.layoutOperations);
        _checkOperations = findViewById(R.id.checkOperations);
        _layoutReceipts = findViewById(R.id.layoutReceipts);
        _checkReceipts = findViewById(R.id.checkReceipts);
        _layoutOperationTimes = findViewById(R.id.layoutOperationTimes);
        _checkOperationTimes = findViewById(R.id.checkOperationTimes);
        _layoutOperationLocations = findViewById(R.id.layoutOperationLocations);
        _checkOperationLocations = findViewById(R.id.checkOperationLocations);
        _layoutFriends = findViewById(R.id.layoutFriends);
        _checkFriends = findViewById(R.id.checkFriends);

        // With a null account the dialog dismisses itself at once: no click listeners are set, no
        // config is loaded and updateView is not run.
        if (account != null) {
            _account = account;

            _imageBack.setOnClickListener(this);
            _imageIcon.setOnClickListener(this);
            _imageConfirm.setOnClickListener(this);

            _layoutDetails.setOnClickListener(this);
            _layoutWhoOwesToWhom.setOnClickListener(this);
            _layoutBalance.setOnClickListener(this);
            _layoutIncomes.setOnClickListener(this);
            _layoutExpenses.setOnClickListener(this);
            _layoutOperations.setOnClickListener(this);
            _layoutReceipts.setOnClickListener(this);
            _layoutOperationTimes.setOnClickListener(this);
            _layoutOperationLocations.setOnClickListener(this);
            _layoutFriends.setOnClickListener(this);

            // The config starts from the stored choices, so the checkboxes open with the previous
            // selection rather than defaults.
            _pdfConfig = new PdfConfigurator();
            _pdfConfig.readFromParams(activity);

            updateView();
        } else {
            dismiss();
        }
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Picks the branch by comparing the clicked view with the stored references; each option row
     * toggles its own checkbox, so tapping anywhere on the row works.
     */
    @Override
    public void onClick(View v) {
        if (v == _imageBack || v == _imageIcon) {
            dismiss();
        } else if (v == _imageConfirm) {
            // All ten checkboxes are copied, including those on hidden rows, so a hidden option
            // keeps whatever state it last had.
            _pdfConfig.setIncludeDetails(_checkDetails.isChecked());
            _pdfConfig.setIncludeWhoOwesToWhom(_checkWhoOwesToWhom.isChecked());
            _pdfConfig.setIncludeBalance(_checkBalance.isChecked());
            _pdfConfig.setIncludeIncomes(_checkIncomes.isChecked());
            _pdfConfig.setIncludeExpenses(_checkExpenses.isChecked());
            _pdfConfig.setIncludeOperations(_checkOperations.isChecked());
            _pdfConfig.setIncludeReceipts(_checkReceipts.isChecked());
            _pdfConfig.setIncludeOperationTimes(_checkOperationTimes.isChecked());
            _pdfConfig.setIncludeOperationLocations(_checkOperationLocations.isChecked());
            _pdfConfig.setIncludeFriends(_checkFriends.isChecked());

            // Stored before the listener runs, so the listener gets a config that has already been
            // written back.
            _pdfConfig.writeToParams(getContext());

            if (_listener != null) {
                _listener.onPdfOptionConfirm(_account, _pdfConfig);
            }
            dismiss();
        } else if (v == _layoutDetails) {
            _checkDetails.toggle();
        } else if (v == _layoutWhoOwesToWhom) {
            _checkWhoOwesToWhom.toggle();
        } else if (v == _layoutBalance) {
            _checkBalance.toggle();
        } else if (v == _layoutIncomes) {
            _checkIncomes.toggle();
        } else if (v == _layoutExpenses) {
            _checkExpenses.toggle();
        } else if (v == _layoutOperations) {
            _checkOperations.toggle();
            // Example: checking operations on an account with getPictureSize() of 0 shows times
            // and locations but keeps receipts hidden; with a size of 3, receipts shows too.
            if (_checkOperations.isChecked()) {
                _layoutReceipts.setVisibility(_account.getPictureSize() > 0 ? View.VISIBLE : View.GONE);
                _layoutOperationTimes.setVisibility(View.VISIBLE);
                _layoutOperationLocations.setVisibility(View.VISIBLE);
            } else {
                _layoutReceipts.setVisibility(View.GONE);
                // Times and locations are shared with the friends option, so unchecking operations
                // hides them only when friends is also unchecked.
                if (_checkFriends.isChecked() == false) {
                    _layoutOperationTimes.setVisibility(View.GONE);
                    _layoutOperationLocations.setVisibility(View.GONE);
                }
            }
        } else if (v == _layoutReceipts) {
            _checkReceipts.toggle();
        } else if (v == _layoutOperationTimes) {
            _checkOperationTimes.toggle();
        } else if (v == _layoutOperationLocations) {
            _checkOperationLocations.toggle();
        } else if (v == _layoutFriends) {
            _checkFriends.toggle();
            if (_checkFriends.isChecked()) {
                _layoutOperationTimes.setVisibility(View.VISIBLE);
                _layoutOperationLocations.setVisibility(View.VISIBLE);
            } else {
                // This mirrors the operations branch: the shared rows stay visible while
                // operations is still checked.
                if (_checkOperations.isChecked() == false) {
                    _layoutOperationTimes.setVisibility(View.GONE);
                    _layoutOperationLocations.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the account-driven row visibility first, then loads the checkboxes from the config,
     * then applies the dependency rules, which can hide rows that the account checks had just
     * shown.
     */
    public void updateView() {
        if (_account != null) {
            if (_account.hasIncome()) {
                _layoutIncomes.setVisibility(View.VISIBLE);
            } else {
                _layoutIncomes.setVisibility(View.GONE);
            }
            // Receipts are offered only when the account has pictures; the check at the end can
            // still hide the row if operations is unchecked.
            if (_account.getPictureSize() > 0) {
                _layoutReceipts.setVisibility(View.VISIBLE);
            } else {
                _layoutReceipts.setVisibility(View.GONE);
            }
        }

        _checkDetails.setChecked(_pdfConfig.isIncludeDetails());
        _checkWhoOwesToWhom.setChecked(_pdfConfig.isIncludeWhoOwesToWhom());
        _checkBalance.setChecked(_pdfConfig.isIncludeBalance());
        _checkIncomes.setChecked(_pdfConfig.isIncludeIncomes());
        _checkExpenses.setChecked(_pdfConfig.isIncludeExpenses());
        _checkOperations.setChecked(_pdfConfig.isIncludeOperations());
        _checkReceipts.setChecked(_pdfConfig.isIncludeReceipts());
        _checkFriends.setChecked(_pdfConfig.isIncludeFriends());
        _checkOperationTimes.setChecked(_pdfConfig.isIncludeOperationTimes());
        _checkOperationLocations.setChecked(_pdfConfig.isIncludeOperationLocations());

        // Example: with operations unchecked and friends checked, receipts is hidden while times
        // and locations keep their current visibility.
        if (_checkOperations.isChecked() == false) {
            _layoutReceipts.setVisibility(View.GONE);
            if (_checkFriends.isChecked() == false) {
                _layoutOperationTimes.setVisibility(View.GONE);
                _layoutOperationLocations.setVisibility(View.GONE);
            }
        }
    }

}
