/*
 * Builds the chain of Refund steps for an account. calculate(Account) refills the first Refund
 * with every valid friend or group and selects its pair; calculate(int) then derives each
 * following Refund from the previous one through setNextRefund, reusing existing list entries and
 * removing surplus ones once no further step is needed. _noRefundToDo stays true unless some
 * step's amount exceeds 0.005.
 */
package com.vellavel.abcbacore.business;

import java.util.ArrayList;
import java.util.List;

public class Refunds {
    private List<Refund>     _list = new ArrayList<Refund>();
    private boolean          _noRefundToDo;

    public List<Refund>      getList() { return _list; }

    public boolean           isRefundToDo() { return !_noRefundToDo; }

    public void add(Refund refund) { _list.add(refund); }

    public void remove(Refund refund) { _list.remove(refund); }

    public void removeAll() { _list.clear(); }

    public void calculate(Account account) {
        _noRefundToDo = true;
        // With at most one friend the existing list is kept unchanged, and isRefundToDo reports
        // false.
        if (account.getFriendCount() <= 1)
            return;

        // reuse the first refund, or create it
        Refund refund;
        if (_list.isEmpty()) {
            refund = new Refund();
            refund.setAccount(account);
            add(refund);
        } else
            refund = _list.get(0);

        refund.removeCandidates();

        // add candidates
        List<FriendOrGroup> friendsAndGroups = account.getFriendsAndGroups().getFixedOrderList();
        for (FriendOrGroup friendOrGroup : friendsAndGroups) {
            if (friendOrGroup.isValid())
                refund.addCandidate(friendOrGroup, 0);
        }

        refund.selectCandidates();
        if (refund.getAmount() > 0.005)
            _noRefundToDo = false;

        calculate(0);
    }

    /**
     * Example: balances A -30, B -10 and C +40 in that order, with no preferences, give A to C for
     * 30 first. The next step holds B -10 and C +10; with one payer and one payee the recursion
     * stops after this second refund.
     */
    public void calculate(int refundIndex) {
        if (_list.size() <= refundIndex)
            return;

        Refund refund = _list.get(refundIndex);

        // remove next refunds if all candidates are used
        if (!refund.isNextRefundNeeded()) {
            while(true)
                if (_list.size() > refundIndex + 1)
                    _list.remove(refundIndex + 1);
                else
                    break;
            return;
        }

        Refund nextRefund;
        if (_list.size() > refundIndex + 1) {
            nextRefund = _list.get(refundIndex + 1);
        } else {
            nextRefund = new Refund();
            nextRefund.setAccount(refund.getAccount());
            add(nextRefund);
        }
        refund.setNextRefund(nextRefund);

        nextRefund.selectCandidates();
        if (nextRefund.getAmount() > 0.005)
            _noRefundToDo = false;

        calculate(refundIndex + 1);
    }
}
