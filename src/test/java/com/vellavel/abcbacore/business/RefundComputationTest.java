/*
 * Checks how Refunds turns friends' balances into settlement steps; negative amounts are payers
 * and positive ones are payees. The chain helper builds the four-friend case and runs calculate,
 * and steps renders each resulting Refund as payer>payee amount for comparison. The payer
 * preferences stored on the shared account change which payee is chosen first.
 */
package com.vellavel.abcbacore.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The settlement steps proposed on the refunds page, from balances and refund preferences (plain JVM). */
public class RefundComputationTest
{
    private final Account _account = new Account();
    /**
     * All four friends belong to the account whose refund preferences the refunds read.
     */
    private final FriendOrGroup _ann = friend("Ann"), _bob = friend("Bob"), _cid = friend("Cid"), _dan = friend("Dan");

    @Test
    public void eachStepMovesTheSmallerSideUntilEveryBalanceIsSettled()
    {
        Refunds refunds = chain();
        // Ann's -30 against Cid's 25 moves 25 and leaves Ann at -5; Ann then pays Dan 5, and Bob's
        // -10 settles Dan's remaining 10.
        assertEquals("Ann>Cid 25.0 | Ann>Dan 5.0 | Bob>Dan 10.0", steps(refunds));

        refunds.getList().get(0).removeCandidates();
        refunds.getList().get(0).addCandidate(_ann, -10, 0);
        refunds.getList().get(0).addCandidate(_cid, 10, 0);
        refunds.getList().get(0).selectCandidates();
        // With the first refund's candidates replaced by a single 10 pair, recalculation leaves
        // one step.
        refunds.calculate(0);
        assertEquals("Ann>Cid 10.0", steps(refunds));
    }

    @Test
    public void payerPreferencesChooseThePayeeByPriorityAmongTheCandidates()
    {
        _account.getRefundPreferences().setPreference(_ann, _bob, 0);
        _account.getRefundPreferences().setPreference(_ann, _dan, 1);
        // Bob is not a payee, so Ann's preference for him has no effect; Dan at priority 1 is paid
        // first, 15, Ann's other 15 goes to Cid, and Bob pays Cid's remaining 10.
        assertEquals("Ann>Dan 15.0 | Ann>Cid 15.0 | Bob>Cid 10.0", steps(chain()));

        _account.getRefundPreferences().setPreference(_ann, _cid, 1);
        // With Cid at the same priority as Dan, the steps fall back to the order seen without
        // preferences.
        assertEquals("Ann>Cid 25.0 | Ann>Dan 5.0 | Bob>Dan 10.0", steps(chain()));
    }

    @Test
    public void balancesWithinHalfACentAreNoCandidates()
    {
        Refund refund = new Refund();
        refund.setAccount(_account);
        // Both amounts are under half a cent, so selectCandidates keeps neither.
        refund.addCandidate(_ann, -0.004, 0);
        refund.addCandidate(_bob, 0.004, 0);
        refund.selectCandidates();
        assertEquals(0, refund.getFromCandidates().size() + refund.getToCandidates().size());
        assertFalse(refund.hasAmount());
    }

    /** Ann owes 30 and Bob 10; Cid is owed 25 and Dan 15. */
    private Refunds chain()
    {
        Refunds refunds = new Refunds();
        Refund refund = new Refund();
        refund.setAccount(_account);
        refund.addCandidate(_ann, -30, 0);
        refund.addCandidate(_bob, -10, 0);
        refund.addCandidate(_cid, 25, 0);
        refund.addCandidate(_dan, 15, 0);
        refund.selectCandidates();
        refunds.add(refund);
        refunds.calculate(0);
        return refunds;
    }

    private static String steps(Refunds refunds)
    {
        StringBuilder text = new StringBuilder();
        for (Refund refund : refunds.getList())
            text.append(text.length() > 0 ? " | " : "").append(refund.getFromCandidate()._friendOrGroup.getFriend().getName())
                .append('>').append(refund.getToCandidate()._friendOrGroup.getFriend().getName()).append(' ').append(refund.getAmount());
        return text.toString();
    }

    private FriendOrGroup friend(String name)
    {
        Friend friend = new Friend();
        friend.setAccount(_account);
        friend.setName(name);
        return new FriendOrGroup(friend);
    }
}
