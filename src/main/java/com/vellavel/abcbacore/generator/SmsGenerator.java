/*
 * Builds the text of an SMS about a single subject (an account, a friend, a category, an operation
 * or a free text) and opens the device's SMS app with that text and the chosen recipients'
 * numbers. Each constructor fills one subject field and nulls the others; generate() then picks
 * the subject in a fixed order and appends the matching summary to _text. forceLocale() and
 * restoreLocale() find the subject's account in that same order, so resource strings come out in
 * the account's language. generateAndSend() shows a processing dialog, forces the locale,
 * generates, sends and restores the locale on a worker thread, then closes the dialog, and
 * optionally the activity, on the UI thread.
 */
package com.vellavel.abcbacore.generator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Refund;
import com.vellavel.abcbacore.helper.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsGenerator
{
	// Variables privées
	private String _text;
	/**
	 * The calling activity supplies string resources and locale changes, launches the SMS intent,
	 * and runs the closing callback on its UI thread.
	 */
	private Activity _activity;
	/**
	 * These subject fields are mutually exclusive: every constructor sets one and leaves the rest
	 * null, which is what the dispatch chains in generate(), forceLocale() and restoreLocale()
	 * rely on.
	 */
	private Account _account;
	private Friend _friend;
	private Category _category;
	private Operation _operation;
	private String _freeText;

	// Variables de génération et d'envoi
	private List<Friend> _recipients;
	/**
	 * Read only in the UI-thread callback of generateAndSend(), so closeActivityAfterSending()
	 * must be called before that method to take effect.
	 */
	private boolean _closeActivity;


	/**
	 * Constructeur.
	 * 
	 * @param activity Activité appelante.
	 * @param account  Compte concerné.
	 */
	public SmsGenerator(Activity activity, Account account)
	{
		// Mémorisations
		_activity = activity;
		_account = account;

		// Initialisations
		_text = "";
		_friend = null;
		_category = null;
		_operation = null;
		_freeText = null;
		// Recipients start empty; if none are added, buildIntent() produces a bare "sms:" URI with
		// no number.
		_recipients = new ArrayList<Friend>();
		_closeActivity = false;
	} // SmsGenerator(Activity, Account)


	/**
	 * Constructeur.
	 * 
	 * @param activity Activité appelante.
	 * @param friend   Ami concerné.
	 */
	public SmsGenerator(Activity activity, Friend friend)
	{
		// Mémorisations
		_activity = activity;
		_friend = friend;

		// Initialisations
		_text = "";
		_account = null;
		_category = null;
		_operation = null;
		_freeText = null;
		_recipients = new ArrayList<Friend>();
		_closeActivity = false;
	} // SmsGenerator(Activity, Friend)


	/**
	 * Constructeur.
	 * 
	 * @param activity Activité appelante.
	 * @param category Categorie concerné.
	 */
	public SmsGenerator(Activity activity, Category category)
	{
		// Mémorisations
		_activity = activity;
		_category = category;

		// Initialisations
		_text = "";
		_account = null;
		_friend = null;
		_operation = null;
		_freeText = null;
		_recipients = new ArrayList<Friend>();
		_closeActivity = false;
	} // SmsGenerator(Activity, Category)

	
	/**
	 * Constructeur.
	 * 
	 * @param activity Activité appelante.
	 * @param operation Opération concernée.
	 */
	public SmsGenerator(Activity activity, Operation operation)
	{
		// Mémorisations
		_activity = activity;
		_operation = operation;

		// Initialisations
		_text = "";
		_account = null;
		_friend = null;
		_category = null;
		_freeText = null;
		_recipients = new ArrayList<Friend>();
		_closeActivity = false;
	} // SmsGenerator(Activity, Operation)

	
	/**
	 * Constructeur.
	 * 
	 * @param activity  Activité appelante.
	 * @param freeText Texte libre.
	 */
	public SmsGenerator(Activity activity, String freeText)
	{
		// Mémorisations
		_activity = activity;
		_freeText = freeText;

		// Initialisations
		_text = "";
		_account = null;
		_friend = null;
		_category = null;
		_operation = null;
		_recipients = new ArrayList<Friend>();
		_closeActivity = false;
	} // SmsGenerator(Activity, String)
	
	
	/**
	 * Mémorisation qu'il faudra fermer l'activité après l'envoi du SMS.
	 * 
	 * @param b Mémorisation.
	 */
	public void closeActivityAfterSending(boolean b)
	{
		// Takes effect only when generateAndSend() runs; generate() and the private send() ignore
		// it.
		_closeActivity = b;
	} // closeActivityAfterSending()


	/**
	 * Ajout d'un destinataire qui recevra le SMS.
	 * 
	 * @param recipient Ami destinataire.
	 */
	public void addRecipient(Friend recipient)
	{
		// A friend with an empty mobile number is skipped without notice, and getMobile() must not
		// return null here. Duplicates are not filtered, so adding the same friend twice lists the
		// number twice.
		if (recipient.getMobile().length() > 0)
			_recipients.add(recipient);
	} // addRecipient()


	/**
	 * Force éventuellement la localisation du compte concerné.
	 */
	public void forceLocale()
	{
		// Resolves the account in the same order generate() uses. A free-text generator has no
		// account, so the locale stays unchanged.
		Account account = null;
		if (_account != null)
			account = _account;
		else if (_friend != null)
			account = _friend.getAccount();
		else if (_category != null)
			account = _category.getAccount();
		else if (_operation != null)
			account = _operation.getAccount();
		if (account != null)
			account.forceResourceLocale(_activity);
	} // forceLocale()


	/**
	 * Restauration de la localisation.
	 */
	public void restoreLocale()
	{
		// Must resolve the same account as forceLocale() so that the locale it restores is the one
		// that was forced; keep both chains identical.
		Account account = null;
		if (_account != null)
			account = _account;
		else if (_friend != null)
			account = _friend.getAccount();
		else if (_category != null)
			account = _category.getAccount();
		else if (_operation != null)
			account = _operation.getAccount();
		if (account != null)
			account.restoreLocale(_activity);
	} // restoreLocale()


	/**
	 * Génération du SMS.
	 */
	public void generate()
	{
		// Free text replaces _text, while every other branch appends to it. Calling generate()
		// twice therefore doubles the summary for the non-free-text subjects.
		if (_freeText != null)
			_text = _freeText;
		else if (_account != null)
			generate(_account);
		else if (_friend != null)
			generate(_friend);
		else if (_category != null)
			generate(_category);
		else if (_operation != null)
			generate(_operation);
	} // generate()
	

	/**
	 * Génération du résumé pour un compte.
	 * 
	 * @param account Compte.
	 */
	public void generate(Account account)
	{
		// Titre
		_text =
			_text +
			String.format(_activity.getString(R.string.smsTitleBalanceOfAccount), account.getName()) +
			"\n" +
			"\n";

		// Détails des remboursements
		for (Refund refund : account.getRefunds().getList())
			if (refund.getFromCandidate() != null &&
				refund.getToCandidate() != null)
			{
				// Refunds missing either the source or the target candidate are left out. Each
				// remaining one adds a line built from the resource template with the debtor, the
				// amount in the account's default currency and the creditor.
				_text =
					_text +
					String.format(_activity.getString(R.string.smsOwesNTo),
								  refund.getFromCandidate()._friendOrGroup.getShortName(),
								  account.getDefaultCurrency().formatPrice(refund.getAmount()),
								  refund.getToCandidate()._friendOrGroup.getShortName()) +
					"\n";
			}
	} // generate(Account)
	

	/**
	 * Génération du résumé pour un ami.
	 * 
	 * @param friend Ami.
	 */
	public void generate(Friend friend)
	{
		// Titre
		_text =
			_text +
			String.format(_activity.getString(R.string.smsTitleExpensesOfFriend), friend.getName()) +
			"\n" +
			"\n";
	
		// Détails pour l'ami
		for (Allotment allotment : friend.getAllotments())
		{
			// Net effect of one operation for this friend, in the default currency. For example,
			// paying 30 and owing a share of 10 gives 20, written "+20:Title". The sign is added
			// by hand and formatPrice always receives a non-negative value.
			double amount = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();
			if (amount >= 0.0)
				_text += "+" + friend.getAccount().getDefaultCurrency().formatPrice(amount);
			else
				_text += "-" + friend.getAccount().getDefaultCurrency().formatPrice(-amount);
			_text +=
				":" +
				allotment.getOperation().getTitle() +
				"\n";
		}
		
		// The closing balance comes from the friend's overall totals, not from summing the lines
		// above. A positive balance selects the "must receive" text; zero and negative values both
		// fall to the "owes" text.
		double balance = friend.getExpense() - friend.getParticipation();
		if (balance > 0.0)
		{
			_text +=
				"\n" +
				String.format(_activity.getString(R.string.smsFriendMustReceiveN), 
							  friend.getFirstName(),
							  friend.getAccount().getDefaultCurrency().formatPrice(balance));
		}
		else
		{
			// A negative balance is flipped so the "owes" message shows its size, for example -15
			// becomes 15.
			if (balance < 0.0)
				balance = -balance;
			_text +=
				"\n" +
				String.format(_activity.getString(R.string.smsFriendOwesN), 
							  friend.getFirstName(),
							  friend.getAccount().getDefaultCurrency().formatPrice(balance));
		}
	} // generate(Friend)


	/**
	 * Génération du résumé pour une catégorie.
	 * 
	 * @param category Catégorie.
	 */
	public void generate(Category category)
	{
		// Titre
		_text =
			_text +
			String.format(_activity.getString(R.string.smsTitleExpensesOfCategory), category.getName()) +
			"\n" +
			"\n";

		// Détails des opérations
		for (Operation operation: category.getOperations().getList())
			if (operation.getTitle().length() > 0)
			{
				// Only operations with a non-empty title are listed. Each line is the amount in
				// the operation's own currency, a to-be-confirmed marker if needed, then ":Title".
				_text += operation.getExpenseStringInOperationCurrencyWithoutConfirm();
				if (operation.isToBeConfirmed())
					_text += _activity.getString(R.string.smsToBeConfirmed);
				_text +=
					":" +
					operation.getTitle() +
					"\n";
			}

		// Total
		_text +=
			"\n" +
			String.format(_activity.getString(R.string.smsTotalExpense),
						  category.getAccount().getDefaultCurrency().formatPrice(category.getExpense()));
	} // generate(Category)

	
	/**
	 * Génération pour une opération.
	 * 
	 * @param operation Opération.
	 */
	public void generate(Operation operation)
	{
		// Scratch amount string shared by the withdrawal and change cases.
		String text;
		
		// Titre et détail éventuel
		_text += operation.getTitle() + ":\n";
		// The comment line is added only when it is non-empty; the title line is always written.
		if (operation.getComment().length() > 0)
			_text += operation.getComment() + "\n";
		
		// Date
		_text +=
			"\n" +
			_activity.getString(R.string.smsOperationDate) +
			": " +
			operation.getDateTimeString() +
			"\n";
		
		// Every case appends a type-specific block after the title, comment and date. Any type not
		// listed adds nothing more.
		switch (operation.getType())
		{
			case TYP_EXPENSE:
				// Montant
				_text +=
					_activity.getString(R.string.smsOperationAmount) +
					": " +
					operation.getExpenseStringInOperationCurrencyWithoutConfirm() +
					(operation.isToBeConfirmed() ? _activity.getString(R.string.smsToBeConfirmed) : "") +
					"\n";

				// Catégorie
				_text += _activity.getString(R.string.smsOperationCategory) + ": " + operation.getCategory().getName() + "\n";
				
				// Qui a payé ?
				_text +=
					"\n" +
					_activity.getString(R.string.smsOperationWhoPaid) +
					"\n";
				// The friend map is walked twice, once for payers (hasExpense) and once for
				// participants (hasParticipation). A friend with both appears in both lists, in
				// the map's iteration order.
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasExpense())
						_text +=
							allotment.getExpenseStringInOperationCurrency() +
							": " +
							allotment.getFriend().getShortName() +
							"\n";
				}

				// Qui a participé
				_text +=
					"\n" +
					_activity.getString(R.string.smsOperationWhoParticipated) +
					"\n";
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasParticipation())
						_text +=
							allotment.getParticipationStringInOperationCurrency() +
							": " +
							allotment.getFriend().getShortName() +
							"\n";
				}
				
				break;
			// Same layout as an expense, with labels for who received the money and who must get a
			// share.
			case TYP_INCOME:
				// Montant
				_text +=
					_activity.getString(R.string.smsOperationAmount) +
					": " +
					operation.getExpenseStringInOperationCurrencyWithoutConfirm() +
					(operation.isToBeConfirmed() ? _activity.getString(R.string.smsToBeConfirmed) : "") +
					"\n";

				// Catégorie
				_text += _activity.getString(R.string.smsOperationCategory) + ": " + operation.getCategory().getName() + "\n";
				
				// Qui a encaissé
				_text +=
					"\n" +
					_activity.getString(R.string.smsOperationWhoReceived) +
					"\n";
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasExpense())
						_text +=
							allotment.getExpenseStringInOperationCurrency() +
							": " +
							allotment.getFriend().getShortName() +
							"\n";
				}

				// Qui doit recevoir
				_text +=
					"\n" +
					_activity.getString(R.string.smsOperationWhoMustReceive) +
					"\n";
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasParticipation())
						_text +=
							allotment.getParticipationStringInOperationCurrency() +
							": " +
							allotment.getFriend().getShortName() +
							"\n";
				}
				
				break;
			case TYP_WITHDRAWAL:
				// Montant
				text = operation.getExpenseStringInOperationCurrencyWithoutConfirm();
				// A non-default operation currency shows both amounts as "operation/default", for
				// example "50/45".
				if (!operation.getCurrency().isDefault())
					text +=
						"/" +
						operation.getExpenseStringInDefaultCurrency();

				// Qui a retiré (le dernier payeur trouvé)
				String withdrawerString = "";
				// With several payers, the last one met in map iteration is the one named.
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasExpense())
						withdrawerString = allotment.getFriend().getShortName();
				}

				// Conclusion
				_text += String.format(_activity.getString(R.string.smsFriendWithdrewN),
									   withdrawerString,
									   text);
				
				break;
			// Debts and refunds build the same payer and participant strings; only the message
			// template differs.
			case TYP_DEBT:
			case TYP_REFUND:
				// Montant
				String amount = operation.getExpenseStringInOperationCurrencyWithoutConfirm();
				if (!operation.getCurrency().isDefault())
					amount += "/" + operation.getExpenseStringInDefaultCurrency();
				
				// Qui vient de donner
				String payerString = "";
				String participantString = "";
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					// Because this is an else-if, a friend with both an expense and a
					// participation is listed only as a payer.
					if (allotment.hasExpense())
					{
						if (payerString.length() > 0)
							payerString += ", ";
						payerString += allotment.getFriend().getShortName();
						// Per-person amounts are added only when there are several payers, since a
						// single payer's share equals the total already shown.
						if (operation.getPayerCount() > 1)
						{
							payerString +=
								"(" +
								allotment.getExpenseStringInOperationCurrency();
							if (!operation.getCurrency().isDefault())
								payerString += "/" + allotment.getExpenseStringInDefaultCurrency();
							payerString += ")";
						}
					}
					else if (allotment.hasParticipation())
					{
						// Entries are joined with ", "; the check on length keeps a separator off
						// the front of the first name.
						if (participantString.length() > 0)
							participantString += ", ";
						participantString += allotment.getFriend().getShortName();
						if (operation.getParticipantCount() > 1)
						{
							participantString +=
							"(" +
							allotment.getParticipationStringInOperationCurrency();
							if (!operation.getCurrency().isDefault())
								participantString += "/" + allotment.getParticipationStringInDefaultCurrency();
							participantString += ")";
						}
					}
				}
				// The plural template is chosen when more than one friend paid.
				if (operation.getType() == Operation.Type.TYP_DEBT)
				{
					// Si N payeurs => pluriel
					if (operation.getPayerCount() > 1)
						_text += String.format(_activity.getString(R.string.smsFriendsOweNTo), payerString, amount, participantString);
					else
						_text += String.format(_activity.getString(R.string.smsFriendOwesNTo), payerString, amount, participantString);
				}
				else
				{
					// Si N payeurs => pluriel
					if (operation.getPayerCount() > 1)
						_text += String.format(_activity.getString(R.string.smsFriendsGaveNTo), payerString, amount, participantString);
					else
						_text += String.format(_activity.getString(R.string.smsFriendGaveNTo), payerString, amount, participantString);
				}
				
				break;
			case TYP_CHANGE:
				// Montant
				text = operation.getExpenseStringInOperationCurrencyWithoutConfirm();

				// Qui a retiré
				payerString = "";
				// The payer named is the last friend with an expense, and each participation is
				// appended as " -> amount". A change of 100 received as 90 therefore reads "100 ->
				// 90".
				for (Map.Entry<Friend, Allotment> allotmentPair : operation.getAllotments().getFriendMap().entrySet())
				{
					Allotment allotment = allotmentPair.getValue();
					if (allotment.hasExpense())
						payerString = allotment.getFriend().getShortName();
					if (allotment.hasParticipation())
						text += " -> " +
								allotment.getParticipationStringInOperationCurrency();
				}

				// Conclusion
				_text += String.format(_activity.getString(R.string.smsFriendWithdrewN),
									   payerString,
									   text);
				
				break;
			default:
				break;
		}
	} // generate(Operation)

	
	/**
	 * Construction de l'intent pour l'envoi des sms.
	 * 
	 * @param alternativePhones Indicateur d'alternative pour les téléphones (Samsung et Sony ou autres).
	 * @return Intent.
	 */
	private Intent buildIntent(boolean alternativePhones)
	{
		// When the list is empty the URI is just "sms:", so the messaging app opens with no
		// recipient filled in.
		String joinedRecipients = "";
		if (!_recipients.isEmpty())
		{
			// Samsung et Sony inversent le séparateur attendu
			if (Build.MANUFACTURER.contains("Samsung") ||
				Build.MANUFACTURER.contains("Sony"))
				alternativePhones = !alternativePhones;
			// The app-wide flag picks ", " when true and "; " when false, and a Samsung or Sony
			// manufacturer string flips the flag first. For example, a false flag on Samsung gives
			// ", ". The contains() check is case-sensitive.
			String separator = "";
			if (alternativePhones)
				separator = ", ";
			else
				separator = "; ";
			Iterator<Friend> it = _recipients.iterator();
			while (it.hasNext())
			{
				Friend recipient = it.next();
				if (joinedRecipients.length() > 0)
					joinedRecipients += separator;
				joinedRecipients += recipient.getMobile();
			}
		}
		// The body travels in the "sms_body" extra, and the numbers go in the URI.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + joinedRecipients));
		smsIntent.putExtra("sms_body", _text);
		return smsIntent;
	} // buildIntent()


	/**
	 * Envoi des SMS.
	 */
	private void send()
	{
		// Lancement
		try
		{
			// Any exception from starting the SMS activity, such as no app handling the intent, is
			// only logged. The worker thread then goes on to restore the locale and close the
			// dialog.
			_activity.startActivity(buildIntent(AppAbcba.isSmsAlternative()));
		}
		catch (Exception e)
		{
			Log.add("Exception while sending SMS: " + e.getMessage());
		}
	} // send()


	/**
	 * Génération et lancement de l'envoi.
	 */
	public void generateAndSend()
	{
		// The dialog is created and shown on the calling thread before the worker starts, so
		// generateAndSend() must be called from the UI thread.
		final DlgProcessing dlgProcessing = new DlgProcessing(_activity);
		dlgProcessing.setText(R.string.dialogGeneratingReport);
		dlgProcessing.show();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The order matters: the locale is forced before generate() so resource strings
				// use the account's language, and it is restored only after send() has built the
				// intent from the finished text.
				forceLocale();
				generate();
				send();
				restoreLocale();
				// Dismissing the dialog and finishing the activity must happen on the UI thread,
				// so they are posted back to it. Exceptions there, for example from an activity
				// already gone, are swallowed.
				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Fermeture
						try
						{
							dlgProcessing.dismiss();
							// The activity is finished only after the dialog has been dismissed,
							// and only if closeActivityAfterSending(true) was set.
							if (_closeActivity)
								_activity.finish();
						}
						catch (Exception e)
						{}
					}
				});
			}
		});
		thread.start();
	} // generateAndSend()
} // SmsGenerator
