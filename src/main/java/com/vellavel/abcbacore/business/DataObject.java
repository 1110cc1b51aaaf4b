/*
 * Contract for business objects that can be added to or removed from the account's data and
 * validated; check returns SUCCESS or the first missing field it finds as a CheckError.
 */
package com.vellavel.abcbacore.business;

public interface DataObject
{
	public enum CheckError
	{
		SUCCESS,
		ERR_MissingAccountName,
		ERR_MissingOperationTitle,
		ERR_MissingOperationCategory,
		ERR_MissingOperationExpense,
		ERR_MissingOperationParticipant,
		ERR_MissingCategoryName,
		ERR_MissingFriendName,
		ERR_DebtRefundMustInvolve2Friends,
		ERR_ParticipationNotEqualToExpense,
		ERR_MissingGroupName,
		ERR_MissingGroupShortName,
		ERR_MissingCurrencyName,
		ERR_MissingOperationCurrency,
	}

	public void addToData(boolean saveToDb);
	public void removeFromData();
	public boolean isInData();
	public CheckError check();
}
