/*
 * Builds one account with three friends directly on the business objects. It checks how an
 * operation splits its amount, which shares check() refuses, and how a foreign amount is brought
 * into the default currency. The helpers friend, expense and dollar each add their object to the
 * account's data, so everything a test makes shares one AbcbaData. Tests that read results call
 * calculate on the operation first, then read each friend's result through balance, which
 * recalculates that friend.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share, balance and conversion rules operations rest on, checked on the business objects. */
@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest
{
    /**
     * Set up before the three friends below, since field initialisers run in order and friend()
     * needs this account.
     */
    private final Account _account = new Account();
    private final Friend _ann = friend("Ann");
    private final Friend _bob = friend("Bob");
    private final Friend _cid = friend("Cid");

    private Friend friend(String name)
    {
        // Only the first friend() call finds the account without data. It then gives the account a
        // new AbcbaData and registers the account before any friend is added.
        if (_account.getData() == null)
        {
            _account.setData(new AbcbaData(RuntimeEnvironment.getApplication()));
            _account.addToData(false);
            _account.setName("Rules");
        }
        Friend friend = new Friend();
        friend.setAccount(_account);
        friend.setName(name);
        friend.addToData(false);
        return friend;
    }

    /** An expense paid by Ann; each share is a coefficient, or a fixed amount when negative. */
    private Operation expense(Currency currency, double paid, double... shares)
    {
        Operation op = new Operation();
        op.setAccount(_account);
        op.setTitle("Op");
        op.setCategory(new com.vellavel.abcbacore.business.Category());
        op.setCurrency(currency);
        op.addToData(false);
        // Shares go to Ann, Bob and Cid in that order, so at most three can be passed; only Ann,
        // the first, gets the paid amount.
        Friend[] friends = {_ann, _bob, _cid};
        for (int i = 0; i < shares.length; i++)
        {
            Allotment allotment = new Allotment();
            allotment.setOperation(op);
            allotment.setFriend(friends[i]);
            allotment.setExpense(i == 0 ? paid : 0);
            // A share of zero still counts as a coefficient; only a negative share becomes a fixed
            // participation, so -20 gives 20.
            allotment.setIsCoefficient(shares[i] >= 0);
            if (shares[i] >= 0)
                allotment.setCoefficient(shares[i]);
            else
                allotment.setParticipation(-shares[i]);
            allotment.addToData(true);
        }
        return op;
    }

    private double balance(Friend friend)
    {
        // The friend is recalculated here so the expense and participation read after it are
        // current.
        friend.calculate();
        return friend.getExpense() - friend.getParticipation();
    }

    @Test
    public void fixedSharesComeOffFirstAndCoefficientsSplitTheRest()
    {
        // Cid's fixed 20 comes off the 100 first, and the 80 left splits 3:1, giving Ann 60 and
        // Bob 20. Since Ann paid all 100, the balances are +40, -20 and -20.
        Operation op = expense(_account.getDefaultCurrency(), 100, 3, 1, -20);
        op.calculate();
        assertEquals(60, op.getAllotments().get(_ann).getParticipationInOperationCurrency(), 0.001);
        assertEquals(20, op.getAllotments().get(_bob).getParticipationInOperationCurrency(), 0.001);
        assertEquals(40, balance(_ann), 0.001);
        assertEquals(-20, balance(_bob), 0.001);
        assertEquals(-20, balance(_cid), 0.001);
    }

    @Test
    public void sharesThatCannotMatchTheAmountOrNoAmountAreRefused()
    {
        // A fixed 20 is more than the 10 paid. In the next case, coefficient 0 leaves the 5 that
        // is not fixed with no one to take it.
        assertEquals(DataObject.CheckError.ERR_ParticipationNotEqualToExpense, expense(dollar(), 10, 1, -20).check());
        assertEquals(DataObject.CheckError.ERR_ParticipationNotEqualToExpense, expense(dollar(), 10, 0, -5).check());
        assertEquals(DataObject.CheckError.ERR_MissingOperationExpense, expense(dollar(), 0, 1).check());
    }

    /** A cash withdrawal, shared by no one, and a change, with one friend alone, are kept. */
    @Test
    public void withdrawalAndChangeOfOneFriendAreAccepted()
    {
        // A single coefficient of 0 means nobody shares the withdrawal.
        Operation withdrawal = expense(dollar(), 100, 0);
        withdrawal.setType(Operation.Type.TYP_WITHDRAWAL);
        assertEquals(DataObject.CheckError.SUCCESS, withdrawal.check());
        Operation change = expense(dollar(), 100, 1);
        change.setType(Operation.Type.TYP_CHANGE);
        assertEquals(DataObject.CheckError.SUCCESS, change.check());
    }

    @Test
    public void foreignAmountsConvertByRateUnlessARealCostIsGiven()
    {
        Operation op = expense(dollar(), 30, 1, 2);
        op.calculate();
        // With a rate of 2, 30 dollars give 15 in the default currency, and Bob's coefficient of 2
        // out of 3 makes his share 10.
        assertEquals(15, op.getExpenseInDefaultCurrency(), 0.001);
        assertEquals(-10, balance(_bob), 0.001);
        // A real cost replaces the rate conversion: Bob's two thirds of 12 give a balance of -8.
        op.setRealCostInDefaultCurrency(12);
        op.invalidate();
        op.calculate();
        assertEquals(12, op.getExpenseInDefaultCurrency(), 0.001);
        assertEquals(-8, balance(_bob), 0.001);
    }

    private Currency dollar()
    {
        Currency dollar = new Currency();
        dollar.setAccount(_account);
        dollar.setName("USD");
        // Each call adds a new currency to the account; the test above shows this rate of 2
        // halving amounts into the default currency.
        dollar.setRate(2);
        dollar.addToData(false);
        return dollar;
    }
}
