/*
 * Keeps one CashAmount per Currency in a SortedMap and creates entries on demand when operations
 * add or remove money. invalidate and calculate pass through to every CashAmount.
 */
package com.vellavel.abcbacore.business;

import com.vellavel.containers.SortedMap;

import java.util.List;

public class Wallet implements HierarchyCalculation {
    private SortedMap<Currency, CashAmount> _mapAmounts = new SortedMap<Currency, CashAmount>();

    public boolean hasCurrency(Currency currency) {
        return _mapAmounts.containsKey(currency);
    }

    public boolean hasMoney() {
        return !_mapAmounts.list().isEmpty();
    }

    public List<CashAmount> getAmounts() {
        return _mapAmounts.list();
    }

    public CashAmount getAmount(Currency currency) {
        return hasCurrency(currency) ? _mapAmounts.get(currency) : null;
    }

    public CashAmount getOrCreateAmount(Currency currency) {
        CashAmount amount = getAmount(currency);
        // A null currency yields null with no new entry, and add and remove then do nothing.
        if (amount == null && currency != null) {
            amount = new CashAmount(currency);
            _mapAmounts.put(currency, amount);
        }
        return amount;
    }

    public void add(double value, double rate, Operation operation) {
        Currency currency = operation.getCurrency();
        if (operation.getType() == Operation.Type.TYP_CHANGE)
            currency = operation.getCurrency2();    // currency changes are counted in the second currency

        CashAmount amount = getOrCreateAmount(currency);
        if (amount != null)
            amount.add(value, rate, operation);
    }

    /**
     * Always uses the operation's first currency, even for currency changes, whereas add switches
     * to the second currency for those.
     */
    public void remove(double value, Operation operation) {
        CashAmount amount = getOrCreateAmount(operation.getCurrency());
        if (amount != null)
            amount.remove(value, operation);
    }

    public void clear() {
        _mapAmounts.clear();
    }

    // HierarchyCalculation impl
    @Override
    public boolean invalidate() {
        // Every amount is visited without stopping early; the result is true if any of them
        // reported an invalidation.
        boolean ret = false;
        for (CashAmount amount : _mapAmounts.list())
            if (amount.invalidate())
                ret = true;
        return ret;
    }

    @Override
    public boolean calculate() {
        // True only when every amount calculates successfully; an empty wallet returns true.
        boolean ret = true;
        for (CashAmount amount : _mapAmounts.list())
            if (!amount.calculate())
                ret = false;
        return ret;
    }
}
