/*
 * Lists who owes whom in an account, one ViewRefundItem per refund with an amount. updateView
 * reuses rows by position, adds missing ones, trims extras and toggles the empty-state text and
 * the hint. Choosing a candidate stores a refund preference, recalculates the account's refunds,
 * saves and redraws. Clicking an amount builds a refund Operation with allotments from the
 * refund's candidates and hands it to the parent activity.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Refund;

public class ViewRefunds extends LinearLayout implements ViewRefundItem.OnCandidateSelectedListener {

    private Account _account;
    private ActAccount _parent;
    private LinearLayout _layoutWhoOwesToWhom;
    private TextView _textNobodyOwes;
    private LinearLayout _layoutScroll;
    private LinearLayout _layoutContent;
    private TextView _textClickFriend;

    public ViewRefunds(ActAccount parent, Account account) {
        super(parent);

        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_refunds, this);
        _parent = parent;
        _account = account;

        _layoutWhoOwesToWhom = (LinearLayout)findViewById(R.id.layoutWhoOwesToWhom);
        _textNobodyOwes = (TextView)findViewById(R.id.textNobodyOwes);
        _layoutScroll = (LinearLayout)findViewById(R.id.layoutScroll);
        _layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
        _textClickFriend = (TextView)findViewById(R.id.textClickFriend);

    }

    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        _account = account;
    }

    public void updateView() {
        // index counts every refund and tags each row, so callbacks can look up the full list;
        // refundIndex counts only shown rows and is the child position. Example: refunds with
        // amounts 0, 5 and 3 give children 0 and 1, tagged 1 and 2.
        int index = 0;
        int refundIndex = 0;
        // The hint stays hidden unless some shown refund has more than one candidate on both
        // sides, the same size test ViewRefundItem uses to make the "to" tile selectable.
        boolean allChoiceAreElude = true;
        for(Refund refund: _account.getRefunds().getList()) {
            if(refund.hasAmount()) {
                ViewRefundItem item = (ViewRefundItem)_layoutContent.getChildAt(refundIndex);
                if(item == null) {
                    item = new ViewRefundItem(_parent);
                    _layoutContent.addView(item);
                }
                item.init(refund, index, this);

                ++refundIndex;
                if(refund.getFromCandidates().size() > 1 && refund.getToCandidates().size() > 1)
                    allChoiceAreElude = false;
            }
            ++index;
        }

        // Drops the trailing rows left over from an earlier, longer list.
        while(_layoutContent.getChildCount() > refundIndex)
            _layoutContent.removeViewAt(_layoutContent.getChildCount() - 1);

        if(refundIndex == 0) {
            _layoutScroll.setVisibility(GONE);
            _layoutWhoOwesToWhom.setVisibility(GONE);
            _textNobodyOwes.setVisibility(VISIBLE);
        } else {
            _layoutScroll.setVisibility(VISIBLE);
            _layoutWhoOwesToWhom.setVisibility(VISIBLE);
            _textNobodyOwes.setVisibility(GONE);
        }

        if(allChoiceAreElude)
            _textClickFriend.setVisibility(GONE);
        else
            _textClickFriend.setVisibility(VISIBLE);
    }

    @Override
    public void onCandidateSelected(int refundIndex, int candidateIndex, boolean isFromCandiate) {
        // refundIndex is the full-list position from updateView, so it is checked against the
        // whole refund list.
        if(_account == null || refundIndex >= _account.getRefunds().getList().size())
            return;

        Refund refund = _account.getRefunds().getList().get(refundIndex);

        if(refund != null) {

            Refund.Candidate from = refund.getFromCandidate();
            Refund.Candidate to = refund.getToCandidate();

            if(isFromCandiate) {
                // candidateIndex is the pressed menu button's id, which is a position in this
                // candidate list.
                Refund.Candidate candidate = refund.getFromCandidates().get(candidateIndex);
                if(candidate != null)
                    from = candidate;
            } else {
                Refund.Candidate candidate = refund.getToCandidates().get(candidateIndex);
                if(candidate != null)
                    to = candidate;
            }

            // Write refund preference.
            _account.getRefundPreferences().setPreference(from._friendOrGroup, to._friendOrGroup, from._occurrence);
            // Recalculate.
            _account.getRefunds().calculate(_account);
            // Saves the account data after the recalculation, then redraws, since amounts and
            // candidates may have changed.
            _account.getData().saveToDb();
            updateView();
        }
    }

    @Override
    public void onAmountClick(int refundIndex) {

        if(_account == null || refundIndex >= _account.getRefunds().getList().size())
            return;

        // Read-only accounts get a message instead of a new operation.
        if(!_account.hasWriteAccess()) {
            DlgTextbox dlg = new DlgTextbox(_parent);
            dlg.setText(R.string.dialogReadOnly);
            dlg.show();
            return;
        }

        // Past 40 operations a locked app opens the locked page before any operation is built.
        if(_parent._app.isLocked() && _account.getData().getOperationCount() >= 40) {
            AppAbcba.showLockedPage(_parent);
            return;
        }

        Refund refund = _account.getRefunds().getList().get(refundIndex);

        if(refund != null) {
            // The refund becomes an operation titled "from -> to" with the short names; the
            // operation and each allotment are added with addToData(true).
            Operation operation = new Operation();
            operation.setAccount(_account);
            operation.setTitle(refund.getFromCandidate()._friendOrGroup.getShortName() + " -> " + refund.getToCandidate()._friendOrGroup.getShortName());
            operation.setType(Operation.Type.TYP_REFUND);
            operation.addToData(true);

            // The paying side gets the expense: a group splits the amount by each friend's default
            // coefficient over the group's, e.g. 90 with coefficients 1 and 2 out of 3 gives 30
            // and 60; a single friend gets the whole amount.
            if (refund.getFromCandidate()._friendOrGroup.isGroup()) {
                Group group = refund.getFromCandidate()._friendOrGroup.getGroup();
                for (Friend friend : group.getFriends().getList()) {
                    Allotment allotment = new Allotment();
                    allotment.setOperation(operation);
                    allotment.setFriend(friend);
                    allotment.setExpense(refund.getAmount() * friend.getDefaultCoefficient() / group.getDefaultCoefficient());
                    allotment.addToData(true);
                }
            } else if (refund.getFromCandidate()._friendOrGroup.isFriend()) {
                Allotment allotment = new Allotment();
                allotment.setOperation(operation);
                allotment.setFriend(refund.getFromCandidate()._friendOrGroup.getFriend());
                allotment.setExpense(refund.getAmount());
                allotment.addToData(true);
            }

            // The receiving side gets only coefficients: group members keep their default
            // coefficients, and a lone friend gets 1.
            if (refund.getToCandidate()._friendOrGroup.isGroup()) {
                for (Friend friend : refund.getToCandidate()._friendOrGroup.getGroup().getFriends().getList()) {
                    Allotment allotment = new Allotment();
                    allotment.setOperation(operation);
                    allotment.setFriend(friend);
                    allotment.setCoefficient(friend.getDefaultCoefficient());
                    allotment.addToData(true);
                }
            } else if (refund.getToCandidate()._friendOrGroup.isFriend()) {
                Allotment allotment = new Allotment();
                allotment.setOperation(operation);
                allotment.setFriend(refund.getToCandidate()._friendOrGroup.getFriend());
                allotment.setCoefficient(1);
                allotment.addToData(true);
            }

            // The finished operation goes to the parent activity.
            _parent.newOperation(operation);
        }
    }
}
