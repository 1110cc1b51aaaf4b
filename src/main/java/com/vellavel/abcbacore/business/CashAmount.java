/*
 * Tracks one currency's wallet balance together with its cost in the default currency, logging
 * each change as a History entry with the delta and the running totals. add records incoming sums
 * with an explicit real cost, while remove takes sums out at the current average cost and flags a
 * warning if the balance drops below zero. Date queries look up the last entry before a date and
 * price sums at that entry's average. invalidate resets everything and invalidates each logged
 * operation, after which add and remove are ignored until calculate runs.
 */
package com.vellavel.abcbacore.business;

import com.vellavel.containers.SortedMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CashAmount
    implements Comparable<CashAmount>, HierarchyCalculation
{
    private double _amount = 0.;
    /**
     * Running cost in the default currency; divided into _amount it gives the average rate.
     */
    private double _realValueInDefaultCurrency = 0.;
    private List<History> _history = new ArrayList<History>();
    /**
     * Set once the balance falls below -0.005; while set, date lookups find nothing and sums are
     * priced at the currency rate.
     */
    private boolean _warning = false;
    private boolean _valid = false;
    private Currency _currency;
    /**
     * Built on first request by getDateOperations and reset to null by invalidate.
     */
    private SortedMap<String, DateWalletOperations>   _dateOperations;

    public CashAmount(Currency newCurrency){
        _valid = true;
        _currency = newCurrency;
    }
    /**
     * Snapshot taken after one operation: the change it made and the wallet totals that followed.
     */
    public class History implements Comparable <History>{
        public double _deltaAmount;
        public double _deltaRealCost;
        public double _walletAmount;
        public double _walletRealCost;
        public Operation _operation;
        @Override
        public int compareTo(History other){
            return _operation.compareTo(other._operation);
        }
    }
    public double get(){
        return _amount;
    }
    /**
     * Balance after the last operation strictly before the date, or 0 if none or under warning.
     */
    public double get(Date date) {
        History h = getHistory(date);
        return h != null ? h._walletAmount : 0.;
    }
    public String getString(){
        return _currency.formatPrice(_amount);
    }
    public double getRealCostInDefaultCurrency(){
        return _realValueInDefaultCurrency;
    }
    public double getRealCostInDefaultCurrency(double sum){
        // Average-cost pricing: balance 100 costing 80 prices a sum of 25 at 25 * 80 / 100 = 20;
        // under warning or at zero balance the currency rate is used.
        if (!_warning && _amount != 0.)
            return sum * _realValueInDefaultCurrency / _amount;
        return sum / _currency.getRate();
    }
    public double getRealCostInDefaultCurrency(double sum, Date date){
        History h = getHistory(date);
        // Unlike the overload below, this one returns 0 instead of falling back to the currency
        // rate.
        return (h != null && h._walletAmount != 0.) ? (sum * h._walletRealCost / h._walletAmount) : 0.;
    }
    public double getRealCostInDefaultCurrency(Date date, double sum){
        History h = getHistory(date);
        if (h != null && h._walletAmount != 0.)
            return sum * h._walletRealCost / h._walletAmount;
        return sum / _currency.getRate();
    }
    // Last history entry dated before the given date
    private History getHistory(Date date){
        History found = null;
        if (!_warning) {
            for (History h : _history) {
                if (!h._operation.getDate().before(date))
                    return found;
                found = h;
            }
        }
        return found;
    }
    public String getStringRealCostInDefaultCurrency(){
        return _currency.getAccount().getDefaultCurrency().formatPrice(_realValueInDefaultCurrency);
    }
    public String getStringRealCostInDefaultCurrency(double sum, Date date){
        return _currency.getAccount().getDefaultCurrency().formatPrice(getRealCostInDefaultCurrency(sum, date));
    }
    /**
     * Currency units per default unit: balance 100 costing 80 gives 1.25.
     */
    public double getRate(){
        return _amount / _realValueInDefaultCurrency;
    }
    public Currency getCurrency(){
        return _currency;
    }
    public List<DateWalletOperations> getDateOperations(){
        // Groups history entries under their formatted date key, keeping append order within each
        // date.
        if (_dateOperations == null) {
            _dateOperations = new SortedMap<String, DateWalletOperations>();
            for (History h : _history) {
                String date_str = DateWalletOperations.DateKeyFormat.format(h._operation.getDate());
                DateWalletOperations date_operations = _dateOperations.get(date_str);
                if (date_operations == null) {
                    date_operations = new DateWalletOperations(h._operation.getDate());
                    _dateOperations.put(date_str, date_operations);
                }
                date_operations._operations.add(h);
            }
        }
        return _dateOperations.list();
    }
    public boolean isWarning(){
        return _warning;
    }
    public String toString(){
        return getCurrency().getName();
    }

    @Override
    public boolean invalidate(){
        boolean wasValid = _valid;
        // Only a valid amount resets, so repeated calls do no work and return false.
        if (_valid) {
            _valid = false;
            _realValueInDefaultCurrency = 0.;
            _amount = 0.;
            _warning = false;
            for (History h : _history)
                h._operation.invalidate();
            _history.clear();
            _dateOperations = null;
        }
        return wasValid;
    }
    @Override
    public boolean calculate(){
        // Only re-enables recording; totals are rebuilt by later add and remove calls.
        _valid = true;
        return true;
    }
    @Override
    public int compareTo(CashAmount other) {
        return _currency.getName().compareTo(other._currency.getName());
    }
    public void add(double new_sum, double new_sum_real, Operation op){
        if (_valid) {
            _amount += new_sum;
            _realValueInDefaultCurrency += new_sum_real;
            History h = new History();
            h._deltaAmount = new_sum;
            h._deltaRealCost = new_sum_real;
            h._walletAmount = _amount;
            h._walletRealCost = _realValueInDefaultCurrency;
            h._operation = op;
            _history.add(h);
        }
    }
    public void remove(double rmv_sum, Operation op){
        if (_valid) {
            // Removes cost at the average rate: balance 100 costing 80 minus 25 leaves 75 costing
            // 60; at zero balance the removed cost equals the sum itself.
            double rmv_sum_real = _amount != 0. ? (_realValueInDefaultCurrency / _amount * rmv_sum) : rmv_sum;
            _amount -= rmv_sum;
            _realValueInDefaultCurrency -= rmv_sum_real;
            History h = new History();
            h._deltaAmount = -rmv_sum;
            h._deltaRealCost = -rmv_sum_real;
            h._walletAmount = _amount;
            h._walletRealCost = _realValueInDefaultCurrency;
            h._operation = op;
            _history.add(h);
            if (_amount < -0.005)
                _warning = true;
        }
    }
}
