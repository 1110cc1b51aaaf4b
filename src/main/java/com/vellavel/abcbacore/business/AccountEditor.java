/*
 * Tracks edits to one account so they can be applied or undone. setAccount snapshots the icon,
 * name, language, auto-backup flag and description, and hands the default currency to a
 * CurrencyEditor. hasChanged compares the live account with that snapshot, revertChanges writes
 * the snapshot back, and applyChanges invalidates the account. The edits themselves are made
 * directly on the account object.
 */
package com.vellavel.abcbacore.business;

public class AccountEditor implements DataObjectEditor {
    private Account _account;
    /**
     * Placeholder values, kept until setAccount replaces them.
     */
    private String _initialIcon;
    private String _initialName;
    private String _initialLanguage;
    private boolean _initialAutoBackup;
    private String _initialDescription;
    private CurrencyEditor _currencyEditor;

    public AccountEditor() {
        _account = null;
        _initialIcon = "car";
        _initialName = "";
        _initialLanguage = "";
        _initialAutoBackup = false;
        _initialDescription = "";
        _currencyEditor = new CurrencyEditor();
    }

    @Override
    public void applyChanges() {
        if (_account != null) {
            _account.invalidate();
        }

        // The currency editor is applied even when no account is set.
        _currencyEditor.applyChanges();
    }

    @Override
    public void revertChanges() {
        if (_account != null) {
            // restore initial account values
            _account.setIcon(_initialIcon);
            _account.setName(_initialName);
            _account.setLanguage(_initialLanguage);
            _account.setAutoBackup(_initialAutoBackup);
            _account.setDescription(_initialDescription);

            _currencyEditor.revertChanges();
        }
    }

    @Override
    public boolean hasChanged() {
        boolean bHasChanged;

        if (_account != null) {
            bHasChanged =
                !_account.getIcon().equals(_initialIcon) ||
                !_account.getName().equals(_initialName) ||
                !_account.getLanguage().equals(_initialLanguage) ||
                _account.getAutoBackup() != _initialAutoBackup ||
                !_account.getDescription().equals(_initialDescription);

            if (_currencyEditor.hasChanged()) {
                bHasChanged = true;
            }
        } else {
            bHasChanged = false;
        }

        return bHasChanged;
    }

    /**
     * account must be non-null. The snapshot is taken when this is called, so later edits to the
     * account are what hasChanged detects.
     */
    public void setAccount(Account account) {
        _account = account;
        _initialIcon = account.getIcon();
        _initialName = _account.getName();
        _initialLanguage = _account.getLanguage();
        _initialAutoBackup = _account.getAutoBackup();
        _initialDescription = _account.getDescription();

        _currencyEditor.setCurrency(_account.getDefaultCurrency());
    }

    public Account getAccount() {
        return _account;
    }
}
