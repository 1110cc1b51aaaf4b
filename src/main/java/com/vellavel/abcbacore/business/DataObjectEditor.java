package com.vellavel.abcbacore.business;

// this interface allows to access DataObjects without knowing which property was modified

public interface DataObjectEditor {
    /**
     * True if any tracked field differs from its value when editing began.
     */
    boolean hasChanged();

    void applyChanges();

    void revertChanges();
}
