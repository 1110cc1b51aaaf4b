/*
 * Keeps a snapshot of an operation's editable state so that edits made directly on the live
 * operation can be detected, committed or undone. setOperation takes the snapshot and must come
 * before editing. hasChanged compares the live operation with the snapshot. applyChanges saves
 * changed allotments, discards replaced receipts and recurrences, and invalidates the affected
 * calculations. revertChanges writes the snapshot back. For recurrences, both the original
 * reference and a clone are kept: the reference shows when a recurrence was replaced, and the
 * clone shows when the same object was edited in place.
 */
package com.vellavel.abcbacore.business;

import java.util.Date;
import java.util.Map;

public class OperationEditor implements DataObjectEditor
{
	private Operation            _operation = null; 
	private Category             _initialCategory = null; 
	/**
	 * Final, so the same collection is emptied and refilled on each setOperation; it holds clones
	 * so later edits to the live allotments do not change the snapshot.
	 */
	private final Allotments     _initialAllotments = new Allotments();
	private String               _initialTitle; 
	private Operation.Type       _initialType; 
	private Date                 _initialDate; 
	private String               _initialLocation; 
	private String               _initialComment; 
	private boolean              _initialToBeConfirmed; 
	private Receipt              _initialReceipt;
	private Operation.PaymentType _initialPaymentType;
	private Currency             _initialCurrency;
	private double               _initialRealCost;
	private boolean              _initialUseWalletRealCost;
	private Recurrence           _initialRecurrence;
	private Recurrence           _initialRecurrenceCopy;
	private Recurrence           _initialCreatedFromRecurrence;
	private Recurrence           _initialCreatedFromRecurrenceCopy;

	public void setOperation(Operation operation)
	{
		// Cleared first so a null operation, or a new one, does not inherit allotments from the
		// previous snapshot.
		_initialAllotments.removeAll();
		
		_operation = operation;
		if(_operation != null)
		{
			_initialCategory = _operation.getCategory();
			for(Map.Entry<Friend, Allotment> it: _operation.getAllotments().getFriendMap().entrySet())
			{
				Allotment allotment = it.getValue();
				Allotment allotmentCopy = allotment.clone();
				_initialAllotments.add(allotmentCopy);
			}
			_initialTitle = _operation.getTitle();
			_initialType = _operation.getType();
			_initialDate = _operation.getDate();
			_initialLocation = _operation.getLocation();
			_initialComment = _operation.getComment();
			_initialToBeConfirmed = _operation.isToBeConfirmed();
			_initialReceipt = _operation.getReceipt();
			_initialPaymentType = _operation.getPaymentType();
			_initialCurrency = _operation.getCurrency();
			_initialRealCost = _operation.getRealCostInDefaultCurrency();
			_initialUseWalletRealCost = _operation.getUseWalletRealCost();
			_initialRecurrence = _operation.getRecurrence();
			// Cloned only when a recurrence exists; otherwise the copy is null.
			_initialRecurrenceCopy = _operation.hasRecurrence() ? (Recurrence)_operation.getRecurrence().clone() : null;
			_initialCreatedFromRecurrence = _operation.getCreationRecurrence();
			_initialCreatedFromRecurrenceCopy = _operation.createdFromRecurrence() ? (Recurrence)_operation.getCreationRecurrence().clone() : null;
		}
	}
	
	public Operation getOperation()
	{
		return _operation;
	}
	
	public Receipt getInitialReceipt()
	{
		return _initialReceipt;
	}
	
	@Override
	public void applyChanges()
	{
		if(_operation != null)
		{
			for(Map.Entry<Friend, Allotment> it: _operation.getAllotments().getFriendMap().entrySet())
			{
				Allotment allotment = it.getValue();
				Allotment initialAllotment = _initialAllotments.get(allotment.getFriend());
				// Only allotments already stored are written, and only when they are new since the
				// snapshot or differ from it.
				if(allotment.isInDb())
				{
					if((initialAllotment == null) || (!allotment.equals(initialAllotment)))
						allotment.insertOrUpdateDb();
				}
				// The friend's allotment order is refreshed whether or not anything was written.
				allotment.getFriend().sortAllotments();
			}
			Receipt receipt = _operation.getReceipt();
			// Compared by identity. A replaced receipt is removed from data and deleted from disk,
			// and the operation's picture status is set for upload.
			if(receipt != _initialReceipt)
			{
				if(_initialReceipt != null)
				{
					_initialReceipt.removeFromData();
					_initialReceipt.deleteFromDisk();
				}
				_operation.setReceipt(receipt);
				_operation.setPictureStatus(Operation.PictureStatus.PST_UPLOAD);
			}
			Recurrence recurrence = _operation.getRecurrence();
			// A replaced recurrence is removed from data; the new one is left unchanged here.
			if(recurrence != _initialRecurrence)
			{
				if(_initialRecurrence != null)
					_initialRecurrence.removeFromData();
			}
			Recurrence createdFromRecurrence = _operation.getCreationRecurrence();
			if(createdFromRecurrence != _initialCreatedFromRecurrence)
			{
				if(_initialCreatedFromRecurrence != null)
				{
					// The parent is read before the recurrence is removed, then marked updated and
					// saved.
					Operation parentOperation = _initialCreatedFromRecurrence.getParentOperation();
					_initialCreatedFromRecurrence.removeFromData();
					if(parentOperation != null)
					{
						parentOperation.setDataUpdated();
						parentOperation.insertOrUpdateDb();
					}
				}
			}
			// Whichever recurrence remains attached is flagged ready to calculate.
			if(_operation.hasOrCreatedFromRecurrence())
			{
				Recurrence foundRecurrence = _operation.getRecurrenceOrCreatedFromRecurrence();
				foundRecurrence.setReadyToCalculate(true);
			}
			
			// Invalidates the friends in the snapshot. For a cash payment, it also invalidates
			// each friend's wallet amount in the original currency.
			for (Map.Entry<Friend, Allotment> it: _initialAllotments.getFriendMap().entrySet())
			{
				Friend friend = it.getKey();
				friend.invalidate();
				if(_initialPaymentType == Operation.PaymentType.PTYP_CASH)
				{
					CashAmount cashAmount = friend.getWallet().getAmount(_initialCurrency);
					if(cashAmount != null)
						cashAmount.invalidate();
				}
			}
			// The original category is invalidated in case the operation moved away from it.
			if(_initialCategory != null)
				_initialCategory.invalidate();
			_operation.invalidate();
			_operation.insertOrUpdateDb();
			_operation.setDataUpdated();
		}
	}
	
	public void addedFriend(Friend friend)
	{
	}
	
	@Override
	public void revertChanges()
	{
		if(_operation != null)
		{
			// The category is restored only when it differs.
			if(_initialCategory != _operation.getCategory())
				_operation.setCategory(_initialCategory);
			for(Map.Entry<Friend, Allotment> it: _initialAllotments.getFriendMap().entrySet())
			{
				Allotment initialAllotment = it.getValue();
				Allotment allotment = _operation.getAllotments().get(initialAllotment.getFriend());
				// An allotment is restored and saved if any of coefficient, expense, participation
				// or the coefficient flag differs (exact double comparison), or if it is not yet
				// stored.
				if((allotment != null) && 
						((allotment.getCoefficient() != initialAllotment.getCoefficient()) ||
						 (allotment.getExpenseInOperationCurrency() != initialAllotment.getExpenseInOperationCurrency()) ||
						 (allotment.getParticipationInOperationCurrency() != initialAllotment.getParticipationInOperationCurrency()) ||
						 (allotment.isCoefficient() != initialAllotment.isCoefficient()) ||
						 (!allotment.isInDb())))
				{
					allotment.setCoefficient(initialAllotment.getCoefficient());
					allotment.setExpense(initialAllotment.getExpenseInOperationCurrency());
					allotment.setParticipation(initialAllotment.getParticipationInOperationCurrency());
					allotment.setIsCoefficient(initialAllotment.isCoefficient());
					allotment.insertOrUpdateDb();
				}
			}
			// Allotments for friends who were not in the snapshot are deleted from the database.
			for(Map.Entry<Friend, Allotment> it: _operation.getAllotments().getFriendMap().entrySet())
			{
				Allotment allotment = it.getValue();
				if(!_initialAllotments.exists(allotment.getFriend()))
				{
					allotment.removeFromDb();
				}
			}
			// Plain fields are written back without checking for changes.
			_operation.setTitle(_initialTitle);
			if(_operation.getType() != _initialType)
				_operation.setType(_initialType);
			_operation.setDate(_initialDate);
			_operation.setLocation(_initialLocation);
			_operation.setComment(_initialComment);
			_operation.setToBeConfirmed(_initialToBeConfirmed);
			_operation.setPaymentType(_initialPaymentType);
			_operation.setCurrency(_initialCurrency);
			_operation.setRealCostInDefaultCurrency(_initialRealCost);
			_operation.setUseWalletRealCost(_initialUseWalletRealCost);
			Receipt receipt = _operation.getReceipt();
			// A receipt attached during editing is removed from data and deleted from disk before
			// the original is put back.
			if(receipt != _initialReceipt)
			{
				if(receipt != null)
				{
					receipt.removeFromData();
					receipt.deleteFromDisk();
				}
				_operation.setReceipt(_initialReceipt);
			}
			Recurrence recurrence = _operation.getRecurrence();
			// If the recurrence was replaced, the new one is removed from data and the original
			// reattached. If the same object was edited in place, its values are copied back from
			// the snapshot clone.
			if(recurrence != _initialRecurrence)
			{
				if(recurrence != null)
					recurrence.removeFromData();
				_operation.setRecurrence(_initialRecurrence);
			}
			else if((recurrence != null) && (!recurrence.equals(_initialRecurrenceCopy)))
				_initialRecurrenceCopy.copyTo(recurrence);
			Recurrence createdFromRecurrence = _operation.getCreationRecurrence();
			// The original creation recurrence is reattached; unlike the recurrence above, the
			// other one is not removed from data.
			if(createdFromRecurrence != _initialCreatedFromRecurrence)
			{
				_operation.setCreatedFromRecurrence(_initialCreatedFromRecurrence);
			}
			else if((createdFromRecurrence != null) && (!createdFromRecurrence.equals(_initialCreatedFromRecurrenceCopy)))
				_initialCreatedFromRecurrenceCopy.copyTo(createdFromRecurrence);
			if(_operation.hasOrCreatedFromRecurrence())
			{
				Recurrence foundRecurrence = _operation.getRecurrenceOrCreatedFromRecurrence();
				foundRecurrence.setReadyToCalculate(true);
			}
		}
	}
	
	@Override
	public boolean hasChanged()
	{
		// Each check runs only while no difference has been found, so the method stops caring
		// after the first change.
		boolean isModified = false;
		if(_operation != null)
		{
			if(_operation.getCategory() != _initialCategory)
				isModified = true;
			if((!isModified) && (!_operation.getTitle().equals(_initialTitle)))
				isModified = true;
			if((!isModified) && (_operation.getType() != _initialType))
				isModified = true;
			if((!isModified) && (!_operation.getDate().equals(_initialDate)))
				isModified = true;
			if((!isModified) && (!_operation.getLocation().equals(_initialLocation)))
				isModified = true;
			if((!isModified) && (!_operation.getComment().equals(_initialComment)))
				isModified = true;
			if((!isModified) && (!_operation.getAllotments().equals(_initialAllotments)))
				isModified = true;
			if((!isModified) && (_operation.isToBeConfirmed() != _initialToBeConfirmed))
				isModified = true;
			if((!isModified) && (_operation.getReceipt() != _initialReceipt))
				isModified = true;
			if((!isModified) && (_operation.getRecurrence() != _initialRecurrence))
				isModified = true;
			// Catches edits made in place to the same recurrence object.
			if((!isModified) && (_operation.hasRecurrence()) && (!_operation.getRecurrence().equals(_initialRecurrenceCopy)))
				isModified = true;
			if((!isModified) && (_operation.getCreationRecurrence() != _initialCreatedFromRecurrence))
				isModified = true;
			if((!isModified) && (_operation.createdFromRecurrence()) && (!_operation.getCreationRecurrence().equals(_initialCreatedFromRecurrenceCopy)))
				isModified = true;
			if((!isModified) && (_operation.getPaymentType() != _initialPaymentType))
				isModified = true;
			if((!isModified) && (_operation.getCurrency() != _initialCurrency))
				isModified = true;
			// Exact floating-point comparison of the cost in the default currency.
			if((!isModified) && (_operation.getRealCostInDefaultCurrency() != _initialRealCost))
				isModified = true;
			if((!isModified) && (_operation.getUseWalletRealCost() != _initialUseWalletRealCost))
				isModified = true;
		}
		return isModified;
	}
}
