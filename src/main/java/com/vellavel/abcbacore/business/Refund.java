/*
 * Models one settlement step between balances. Balances below -0.005 become payer candidates,
 * balances above 0.005 become payee candidates, and balances within that margin are dropped.
 * selectCandidates takes the first payer and, when the account's refund preferences match, a
 * preferred payee; calculateAmount then sets the transfer to the smaller of the payer's debt and
 * the payee's credit. setNextRefund copies both lists into another Refund, with the chosen pair
 * shifted by that amount, so a chain of Refund objects settles balances step by step. Candidates
 * must be loaded before selection, because the indices point into the lists.
 */
package com.vellavel.abcbacore.business;

import java.util.ArrayList;
import java.util.List;

public class Refund implements DataObject {

    /**
     * Pairs a friend or group with the balance it was added with and an occurrence marker. The
     * balance is a snapshot: later changes on the friend or group do not update it.
     */
    public class Candidate {
        public FriendOrGroup _friendOrGroup;
        public double _balance;
        public int _occurrence;

        public Candidate(FriendOrGroup friendOrGroup, double balance, int occurrence) {
            this._friendOrGroup = friendOrGroup;
            this._balance = balance;
            this._occurrence = occurrence;
        }
    }

    private Account          _account;
    /**
     * The indices are stored as given, without a range check; the candidate getters turn an
     * out-of-range index into null.
     */
    private int              _fromCandidateIndex = 0;
    private int              _toCandidateIndex = 0;
    private double           _amount;
    private List<Candidate>  _fromCandidates = new ArrayList<Candidate>();
    private List<Candidate>  _toCandidates = new ArrayList<Candidate>();

    private boolean          _isInData = false;

    public Account           getAccount() { return _account; }

    public void              setAccount(Account account) { _account = account; }

    /**
     * Returns null instead of throwing when the index is out of range, and calculateAmount then
     * counts that side as a zero balance.
     */
    public Candidate         getFromCandidate() { return _fromCandidateIndex >= 0 && _fromCandidateIndex < _fromCandidates.size() ? _fromCandidates.get(_fromCandidateIndex) : null; }
    public int               getFromCandidateIndex() { return _fromCandidateIndex; }

    public Candidate         getToCandidate() { return _toCandidateIndex >= 0 && _toCandidateIndex < _toCandidates.size() ? _toCandidates.get(_toCandidateIndex) : null; }
    public int               getToCandidateIndex() { return _toCandidateIndex; }

    public double            getAmount() { return _amount; }
    /**
     * Treats anything within 0.005 of zero as no amount, the same margin addCandidate uses to drop
     * settled balances.
     */
    public boolean           hasAmount() { return _amount > 0.005 || _amount < -0.005; }
    public void              setAmount(double value) { _amount = value; }

    public List<Candidate>   getFromCandidates() { return _fromCandidates; }

    public List<Candidate>   getToCandidates() { return _toCandidates; }

    /**
     * Reads the live balance from the friend or group; a balance between -0.005 and 0.005 adds
     * nothing to either list.
     */
    public void addCandidate(FriendOrGroup friendOrGroup, int occurrence) {
        double balance = friendOrGroup.getBalance();
        if (balance < -0.005)
            _fromCandidates.add(new Candidate(friendOrGroup, balance, occurrence));

        else if (balance > 0.005)
            _toCandidates.add(new Candidate(friendOrGroup, balance, occurrence));
    }

    /**
     * Used for derived balances, as in setNextRefund, where the caller passes what is left after
     * the previous step.
     */
    public void addCandidate(FriendOrGroup friendOrGroup, double balance, int occurrence) {
        if (balance < -0.005)
            _fromCandidates.add(new Candidate(friendOrGroup, balance, occurrence));

        else if (balance > 0.005)
            _toCandidates.add(new Candidate(friendOrGroup, balance, occurrence));
    }

    public void removeCandidates() {
        _fromCandidates.clear();
        _toCandidates.clear();
    }

    /**
     * Example: two payers and one payee gives true; exactly one payer and one payee gives false,
     * so the chain stops at this step. An empty side also gives false.
     */
    public boolean isNextRefundNeeded() {
        return (_fromCandidates.size() > 1 || _toCandidates.size() > 1) &&
                _fromCandidates.size() > 0 && _toCandidates.size() > 0;
    }

    /**
     * Both indices are reset to 0, so the payer is always the first in its list. The payee index
     * changes only when a preference matches. _account must be set whenever both lists are
     * non-empty.
     */
    public void selectCandidates() {
        _fromCandidateIndex = 0;
        _toCandidateIndex = 0;
        if (_fromCandidates.size() > 0 && _toCandidates.size() > 0) {
            FriendOrGroup fromFriendOrGroup = getFromCandidate()._friendOrGroup;
            RefundPreferences.CandidateSelection selection = _account.getRefundPreferences().selectToCandidate(
                    fromFriendOrGroup,
                    _toCandidates);
            if (selection != null)
                _toCandidateIndex = selection.index;
        }

        calculateAmount();
    }

    public void selectFromCandidate(int index) {
        _fromCandidateIndex = index;
        calculateAmount();
    }

    public void selectToCandidate(int index) {
        _toCandidateIndex = index;
        calculateAmount();
    }

    /**
     * Example: payer balance -30 and payee balance +20 give min(30, 20) = 20. With no payer the
     * result is min(0, credit), which is 0 for a positive credit.
     */
    public void calculateAmount() {
        Candidate fromCandidate = getFromCandidate();
        Candidate toCandidate = getToCandidate();

        _amount = Math.min(
                -(fromCandidate != null ? fromCandidate._balance : 0),
                (toCandidate != null ? toCandidate._balance : 0)
        );
    }

    /**
     * Example: with payer -30, payee +20 and amount 20, the next refund gets the payer at -10 and
     * the payee at 0. addCandidate then drops the payee. The pair just used gets occurrence 1 and
     * every other candidate gets 0. nextRefund's lists are cleared first.
     */
    public void setNextRefund(Refund nextRefund) {
        int i = 0;
        nextRefund.removeCandidates();
        for (Candidate fromCandidate : _fromCandidates) {
            double amount = fromCandidate._balance;
            int occurrence = 0;
            if (i == _fromCandidateIndex) {
                // Adding the positive amount moves the negative payer balance toward zero.
                amount += _amount;
                occurrence = 1;
            }
            nextRefund.addCandidate(fromCandidate._friendOrGroup, amount, occurrence);
            ++i;
        }
        i = 0;
        for (Candidate toCandidate : _toCandidates) {
            // i still advances past a null entry, so positions keep matching _toCandidateIndex.
            if (toCandidate != null) {
                double amount = toCandidate._balance;
                int occurrence = 0;
                if (i == _toCandidateIndex) {
                    amount -= _amount;
                    occurrence = 1;
                }
                nextRefund.addCandidate(toCandidate._friendOrGroup, amount, occurrence);
            }
            ++i;
        }
    }

    @Override
    public boolean isInData() { return _isInData; }

    @Override
    public void addToData(boolean calculate) {}

    @Override
    public void removeFromData() {}

    @Override
    public CheckError check() { return null; }
}
