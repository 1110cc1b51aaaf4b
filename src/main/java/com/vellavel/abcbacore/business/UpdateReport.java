/*
 * Wraps a protobuf UpdateReport builder that callers fill in directly through get(). set replaces
 * the builder with one parsed from bytes, and hasData reports whether any listed section has
 * content.
 */
package com.vellavel.abcbacore.business;

import com.vellavel.abcbacore.protobuf.Protos;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public class UpdateReport {
    private Protos.UpdateReport.Builder _report = Protos.UpdateReport.newBuilder();

    class Item {
        public Action action;
        public String name;
    }

    enum Action {
        UNDEFINED,
        ADDED,
        UPDATED,
        DELETED
    }

    public Protos.UpdateReport.Builder get() {
        return _report;
    }

    /**
     * If parsing fails, the stack trace is printed and the previous report is kept.
     */
    public void set(byte[] bytes) {
        try {
            _report = Protos.UpdateReport.newBuilder(Protos.UpdateReport.parseFrom(bytes));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    public boolean hasData() {
        return  _report.hasAccount() ||
                _report.getOperationCount() > 0 ||
                _report.getCategoryCount() > 0 ||
                _report.getCurrencyCount() > 0 ||
                _report.getFriendCount() > 0 ||
                _report.hasRefundPreferences();
    }

    /**
     * Skips an email that is already listed; addUsers does no such check.
     */
    public void addUser(String email) {
        if (!_report.getUsersList().contains(email))
            _report.addUsers(email);
    }

    public void addUsers(List<String> emails) {
        _report.addAllUsers(emails);
    }
}
