package com.vellavel.abcbacore.generator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the ten on/off choices for the PDF report sections and saves them in a private
 * SharedPreferences file named by PREFS_NAME.
 */
public class PdfConfigurator
{
	// Constantes
	private static final String PREFS_NAME = "PdfConfigurator";
	/**
	 * These strings are the stored keys. Renaming one makes the saved choice for that option fall
	 * back to its default on the next read.
	 */
	private static final String PDF_OPTIONS_DETAILS = "pdfOptionsDetails";
	/**
	 * The stored key is shorter than the constant name. Both readFromParams and writeToParams use
	 * the constant, so they stay in step.
	 */
	private static final String PDF_OPTIONS_WHO_OWES_TO_WHOM = "pdfOptionsWho";
	private static final String PDF_OPTIONS_BALANCE = "pdfOptionsBalance";
	private static final String PDF_OPTIONS_INCOMES = "pdfOptionsIncomes";
	private static final String PDF_OPTIONS_EXPENSES = "pdfOptionsExpenses";
	private static final String PDF_OPTIONS_OPERATIONS = "pdfOptionsOperations";
	private static final String PDF_OPTIONS_RECEIPTS = "pdfOptionsReceipts";
	private static final String PDF_OPTIONS_OPERATIONTIMES = "pdfOptionsOperationTimes";
	private static final String PDF_OPTIONS_OPERATIONLOCATIONS = "pdfOptionsOperationLocations";
	private static final String PDF_OPTIONS_FRIENDS = "pdfOptionsFriends";
	
	// Variables privées
	private boolean _includeDetails;
	/**
	 * All fields are false until readFromParams is called. They do not reflect the defaults below
	 * until then.
	 */
	private boolean _includeWhoOwesToWhom;
	private boolean _includeBalance;
	private boolean _includeIncomes;
	private boolean _includeExpenses;
	private boolean _includeOperations;
	private boolean _includeReceipts;
	private boolean _includeFriends;
	private boolean _includeOperationTimes;
	private boolean _includeOperationLocations;
	
	/**
	 * Retourne si les détails sont à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeDetails()
	{
		return _includeDetails;
	} // isIncludeDetails()

	
	/**
	 * Retourne si l'état des soldes entre les amis est à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeWhoOwesToWhom()
	{
		return _includeWhoOwesToWhom;
	} // isIncludeWhoOwesToWhom()

	
	/**
	 * Retourne si la balance est à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeBalance()
	{
		return _includeBalance;
	} // isIncludeBalance()

	/**
	 * Retourne si les revenus sont à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeIncomes()
	{
		return _includeIncomes;
	} // isIncludeIncomes()

	
	/**
	 * Retourne si les dépenses sont à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeExpenses()
	{
		return _includeExpenses;
	} // isIncludeExpenses
	
	
	/**
	 * Retourne si les opérations détaillées sont à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeOperations()
	{
		return _includeOperations;
	} // isIncludeOperations()

	
	/**
	 * Retourne si les reçus sont à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeReceipts()
	{
		return _includeReceipts;
	} // isIncludeReceipts()

	
	/**
	 * Retourne si l'heure des opérations est à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeOperationTimes()
	{
		return _includeOperationTimes;
	} // isIncludeOperationTimes()

	
	/**
	 * Retourne si la localisation des opérations est à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeOperationLocations()
	{
		return _includeOperationLocations;
	} // isIncludeOperationLocations()

	
	/**
	 * Retourne si la liste des amis est à inclure.
	 * 
	 * @return Booléen.
	 */
	public boolean isIncludeFriends()
	{
		return _includeFriends;
	} // isIncludeFriends()
	

	/**
	 * Mise en mémoire de la volonté d'inclure les détails.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeDetails(boolean b)
	{
		_includeDetails = b;
	} // setIncludeDetails()

	
	/**
	 * Mise en mémoire de la volonté d'inclure l'état des soldes.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeWhoOwesToWhom(boolean b)
	{
		_includeWhoOwesToWhom = b;
	} // setIncludeWhoOwesToWhom()

	
	/**
	 * Mise en mémoire de la volonté d'inclure la balance.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeBalance(boolean b)
	{
		_includeBalance = b;
	} // setIncludeBalance()

	
	/**
	 * Mise en mémoire de la volonté d'inclure les revenus.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeIncomes(boolean b)
	{
		_includeIncomes = b;
	} // setIncludeIncomes()

	
	/**
	 * Mise en mémoire de la volonté d'inclure les dépenses.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeExpenses(boolean b)
	{
		_includeExpenses = b;
	} // setIncludeExpenses()
	
	
	/**
	 * Mise en mémoire de la volonté d'inclure les opérations détaillées.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeOperations(boolean b)
	{
		_includeOperations = b;
	} // setIncludeOperations()
	
	
	/**
	 * Mise en mémoire de la volonté d'inclure les reçus.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeReceipts(boolean b)
	{
		_includeReceipts = b;
	} // setIncludeReceipts()

	
	/**
	 * Mise en mémoire de la volonté d'inclure la liste des amis.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeFriends(boolean b)
	{
		_includeFriends = b;
	} // setIncludeFriends()
	

	/**
	 * Mise en mémoire de la volonté d'inclure l'heure des opérations.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeOperationTimes(boolean b)
	{
		_includeOperationTimes = b;
	} // setIncludeOperationTimes()

	
	/**
	 * Mise en mémoire de la volonté d'inclure la localisation des opérations.
	 * 
	 * @param b Valeur à mémoriser.
	 */
	public void setIncludeOperationLocations(boolean b)
	{
		_includeOperationLocations = b;
	} // setIncludeOperationLocations()

	
	/**
	 * Lecture des préférences.
	 * 
	 * @param context Contexte.
	 */
	public void readFromParams(Context context)
	{
		// A key that was never written takes its default here. Every section is on by default
		// except operation times and locations.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_includeDetails = settings.getBoolean(PDF_OPTIONS_DETAILS, true);
		_includeWhoOwesToWhom = settings.getBoolean(PDF_OPTIONS_WHO_OWES_TO_WHOM, true);
		_includeBalance = settings.getBoolean(PDF_OPTIONS_BALANCE, true);
		_includeIncomes = settings.getBoolean(PDF_OPTIONS_INCOMES, true);
		_includeExpenses = settings.getBoolean(PDF_OPTIONS_EXPENSES, true);
		_includeOperations = settings.getBoolean(PDF_OPTIONS_OPERATIONS, true);
		_includeReceipts = settings.getBoolean(PDF_OPTIONS_RECEIPTS, true);
		// Times and locations are the only options off by default, so a first report leaves them
		// out.
		_includeOperationTimes = settings.getBoolean(PDF_OPTIONS_OPERATIONTIMES, false);
		_includeOperationLocations = settings.getBoolean(PDF_OPTIONS_OPERATIONLOCATIONS, false);
		_includeFriends = settings.getBoolean(PDF_OPTIONS_FRIENDS, true);
	} // readFromParams()
	

	/**
	 * Ecriture des préférences.
	 * 
	 * @param context Contexte.
	 */
	public void writeToParams(Context context)
	{
		// Uses the same file and keys as readFromParams, so a write followed by a read gives back
		// all ten values.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PDF_OPTIONS_DETAILS, _includeDetails);
		editor.putBoolean(PDF_OPTIONS_WHO_OWES_TO_WHOM, _includeWhoOwesToWhom);
		editor.putBoolean(PDF_OPTIONS_BALANCE, _includeBalance);
		editor.putBoolean(PDF_OPTIONS_INCOMES, _includeIncomes);
		editor.putBoolean(PDF_OPTIONS_EXPENSES, _includeExpenses);
		editor.putBoolean(PDF_OPTIONS_OPERATIONS, _includeOperations);
		editor.putBoolean(PDF_OPTIONS_RECEIPTS, _includeReceipts);
		editor.putBoolean(PDF_OPTIONS_OPERATIONTIMES, _includeOperationTimes);
		editor.putBoolean(PDF_OPTIONS_OPERATIONLOCATIONS, _includeOperationLocations);
		editor.putBoolean(PDF_OPTIONS_FRIENDS, _includeFriends);
		// commit() writes synchronously on the calling thread, unlike apply().
		editor.commit();
	} // writeToParams()
} // PdfConfigurator
