/*
 * Holds one friend's share of one operation: an expense amount plus either a weight coefficient or
 * a fixed participation, with _isCoeff choosing which. While registered, the allotment sits in its
 * operation's allotment collection and in its friend's list. setOperation and setFriend unlink and
 * relink it so both sides stay in step. Each link change invalidates the operation and the friend
 * so their totals are rebuilt. calculate asks for removal of an allotment that shares nothing, and
 * saveToDb unregisters it once its record is gone.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbAllotment;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.UUID;

public class Allotment
        extends DbObject
        implements HierarchyCalculation, DataObject, Comparable<Allotment>
{
    /**
     * Must be set before addToData and before any currency or string getter, since they all
     * dereference it.
     */
    private Operation _operation = null;
    private Friend _friend = null;
    private double _expense = 0.;
    private double _coefficient = 0.;
    private double _participation = 0.;
    /**
     * True when the share is given by _coefficient and false when by the fixed _participation;
     * calculate and the protocol-buffer methods pick the field by this flag.
     */
    private boolean _isCoeff = true;
    /**
     * Cleared by invalidate and set by calculate, so the empty-share check runs once per
     * invalidation.
     */
    private boolean _valid = false;
    /**
     * True between addToData and detachFromData; the two setters read it to decide whether to
     * relink.
     */
    private boolean _isInData = false;

    public Allotment() { super(); }
    public Allotment(UUID id) { super(id); }

    /**
     * The copy is built with the no-argument constructor, so it does not take this id and starts
     * unregistered; the setters therefore only assign, and validity is not copied.
     */
    public Allotment clone(){
        Allotment allotment = new Allotment();
        allotment.setOperation(_operation);
        allotment.setFriend(_friend);
        allotment.setExpense(_expense);
        allotment.setCoefficient(_coefficient);
        allotment.setParticipation(_participation);
        allotment.setIsCoefficient(_isCoeff);
        return allotment;
    }

    /**
     * Requires op's account to hold a friend with the same id, because addToData calls into that
     * friend; the copy is registered and written to the database.
     */
    public Allotment cloneToData(Operation op){
        Allotment allotment = clone();
        allotment.setOperation(op);
        Account acc = op.getAccount();
        Friend acc_friend = acc.getFriends().get(_friend.getId());
        allotment.setFriend(acc_friend);
        allotment.addToData(true);
        return allotment;
    }

    /**
     * While registered, the allotment leaves the old operation and friend, is registered again, and
     * the database record is updated for the new pairing.
     */
    public void setOperation(Operation operation){
        if (_isInData){
            removeFromData();
            // The assignment sits between the two calls so removal works on the old operation's
            // collection and addToData on the new one.
            _operation = operation;
            addToData(true);
        }
        else
            _operation = operation;
    }
    public Operation getOperation(){
        return _operation;
    }

    public Friend getFriend() {
        return _friend;
    }
    public void setFriend(Friend friend){
        if (_isInData){
            detachFromData();
            // The old friend drops the allotment before the swap and the new one gains it after;
            // addToData(true) also writes the new pairing to the database.
            _friend = friend;
            addToData(true);
        }
        else
            _friend = friend;
    }

    public double getExpenseInOperationCurrency(){
        return _expense;
    }
    /**
     * Scales by the operation's own default-to-operation ratio: operation expense 200 worth 50 in
     * the default currency and allotment expense 40 give 40 * 50 / 200 = 10.
     */
    public double getExpenseInDefaultCurrency(){
        double expenceDefault = _expense;
        if (!_operation.getCurrency().isDefault())
        {
            expenceDefault = _expense * _operation.getExpenseInDefaultCurrency() / _operation.getExpenseInOperationCurrency();
        }
        return expenceDefault;
    }
    public String getExpenseStringInOperationCurrency(){
        double expence = _expense;
        // Debt and income show negated, for display only; the stored amount keeps its sign.
        if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
            expence = -expence;
        return _operation.getCurrency().formatPrice(expence);
    }
    public String getExpenseStringInDefaultCurrency(){
        double expenceDefault = getExpenseInDefaultCurrency();
        if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
            expenceDefault = -expenceDefault;
        return _operation.getAccount().getDefaultCurrency().formatPrice(expenceDefault);
    }
    public boolean hasExpense(){
        // Amounts within half a cent of zero count as none, so 0.004 has no expense.
        return (_expense > 0.005 || _expense < -0.005);
    }
    public void setExpense(double expense){
        _expense = expense;
    }

    public double getCoefficient(){
        return _coefficient;
    }
    public boolean hasCoefficient(){
        // Only a positive coefficient counts; zero and negative values do not.
        return (_coefficient > 0.0001);
    }
    public boolean hasCoefficientOf(double coefficient){
        // Matches within 0.0001 either side, so 0.99995 matches 1.
        return (_coefficient < coefficient + 0.0001 && _coefficient > coefficient - 0.0001);
    }
    public void setCoefficient(double coefficient){
        _coefficient = coefficient;
    }

    public boolean isCoefficient(){
        return _isCoeff;
    }
    public void setIsCoefficient(boolean isCoeff){
        _isCoeff = isCoeff;
    }

    public double getParticipationInOperationCurrency(){
        return _participation;
    }
    public double getParticipationInDefaultCurrency(){
        double participationDefault = _participation;
        if (!_operation.getCurrency().isDefault())
        {
            participationDefault = _participation * _operation.getExpenseInDefaultCurrency() / _operation.getExpenseInOperationCurrency();
        }
        return participationDefault;
    }
    public String getParticipationStringInOperationCurrency(){
        double participation = _participation;
        if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
            participation = -participation;
        // For change operations the operation-currency string uses the second currency, unlike the
        // expense string.
        return ((_operation.getType() == Operation.Type.TYP_CHANGE) ? _operation.getCurrency2() : _operation.getCurrency()).formatPrice(participation);
    }
    public String getParticipationStringInDefaultCurrency(){
        double participationDefault = getParticipationInDefaultCurrency();
        if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
            participationDefault = -participationDefault;
        return _operation.getAccount().getDefaultCurrency().formatPrice(participationDefault);
    }
    public boolean hasParticipation(){
        return (_participation > 0.005 || _participation < -0.005);
    }
    public void setParticipation(double participation){
        _participation = participation;
    }

    /**
     * Needs a set operation; returns the previous validity so callers can tell if anything was
     * valid.
     */
    public boolean invalidate(){
        boolean prev_valid = _valid;
        _valid = false;
        _operation.invalidate();
        if (_friend != null)
            _friend.invalidate();
        return prev_valid;
    }
    public boolean calculate(){
        if (!_valid)
        {
            // An allotment with nothing to share is dropped
            if(!hasExpense() && (!hasCoefficient() && _isCoeff || !hasParticipation() && !_isCoeff))
            {
                removeFromDb();
                // Marked valid even when dropped, so later calls return true until the next
                // invalidate.
                _valid = true;
                return false;
            }
            _valid = true;
        }
        return true;
    }

    public String toString()
    {
        return  _friend.getShortName() +
                ",Exp " + getExpenseInOperationCurrency() +
                ",Coef " + getCoefficient();
    }

    public void saveToExternalDb(SQLiteDatabase db){
        DbAllotment.insertToExternalDb(db, this);
    }

    @Override
    public boolean saveToDb(SQLiteDatabase db){
        // Runs the pending action first; if the record no longer exists the allotment unregisters
        // and returns true, which Allotments.saveToDb treats as a changed map.
        DbAllotment.executeDbAction(db, this);
        boolean removedFromData = false;
        if (!isInDb()) {
            removeFromData();
            removedFromData = true;
        }
        return removedFromData;
    }

    //======================================== Data Collection Pointers ================================================
    @Override
    public void addToData(boolean bInsertDb){
        // The operation's collection is keyed by friend, so _friend must be set here and any
        // earlier allotment for that friend is replaced.
        _operation.getAllotments().add(this);
        _friend.addAllotment(this);
        if (bInsertDb)
            insertOrUpdateDb();
        // Invalidation comes before the flag is set, so the operation and friend recompute with
        // this allotment included.
        invalidate();
        _isInData = true;
    }
    @Override
    public void removeFromData(){
        detachFromData();
        // Runs after detachFromData, which keeps _friend, so the friend-keyed removal still finds
        // this entry.
        _operation.getAllotments().remove(this);
    }
    /**
     * Leaves the operation's collection untouched, so setFriend can relink without removing it
     * there.
     */
    public void detachFromData(){
        invalidate();
        _friend.removeAllotment(this);
        _isInData = false;
    }
    @Override
    public CheckError check(){
        return CheckError.SUCCESS;
    }
    public boolean isInData(){
        return _isInData;
    }

    /**
     * Overloads rather than overrides Object.equals; operation and friend compare by reference and
     * amounts exactly, and _isCoeff is not compared.
     */
    public boolean equals(Allotment other){
        return (_operation == other.getOperation() &&
                _friend == other.getFriend() &&
                _expense == other.getExpenseInOperationCurrency() &&
                _coefficient == other.getCoefficient() &&
                _participation == other.getParticipationInOperationCurrency());
    }

    @Override
    public int compareTo(Allotment other) {
        // Returns 0 when either side has no operation, and allotments of the same operation
        // compare equal.
        if (_operation != null && other._operation != null)
            return _operation.compareTo(other._operation);
        return 0;
    }

    // ---------------------------------------Protocol Buffers----------------------------------------------------

    public com.vellavel.abcbacore.protobuf.Protos.Allotment buildProtoc() {
        com.vellavel.abcbacore.protobuf.Protos.Allotment.Builder allotment = com.vellavel.abcbacore.protobuf.Protos.Allotment.newBuilder();
        // The friend's UUID is split into two longs; the operation is not written, as the caller
        // adds this message under the operation.
        allotment.setFriendMostSignificantBits(_friend.getId().getMostSignificantBits());
        allotment.setFriendLeastSignificantBits(_friend.getId().getLeastSignificantBits());
        allotment.setExpense(_expense);
        // One field carries the coefficient or the participation, and isCoeff tells the reader
        // which.
        if (_isCoeff)
            allotment.setCoeff(_coefficient);
        else
            allotment.setCoeff(_participation);
        allotment.setIsCoeff(_isCoeff);
        return allotment.build();
    }

    /**
     * Friend and operation must already be set by the caller; only the active one of coefficient
     * or participation is overwritten, the other keeps its old value. Always returns true.
     */
    public boolean parseProtoc(com.vellavel.abcbacore.protobuf.Protos.Allotment protoc){
        _expense = protoc.getExpense();
        _isCoeff = protoc.getIsCoeff();
        if (_isCoeff)
            _coefficient = protoc.getCoeff();
        else
            _participation = protoc.getCoeff();
        insertOrUpdateDb();
        invalidate();
        return true;
    }

}
