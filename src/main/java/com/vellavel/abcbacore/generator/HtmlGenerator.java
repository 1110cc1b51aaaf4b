/*
 * Builds an HTML email report for an account, friend, category, single operation or free text,
 * then hands it to a mail app through the system share chooser. The constructor used decides the
 * source; generate() resets the shared _html string and dispatches to the overloaded generate
 * methods, which only append to it and share _lastDate to group operations under date headers.
 * generateAndSend runs the steps on a background thread in a fixed order: force the account's
 * locale, build, send, restore the locale, then dismiss the progress dialog on the UI thread. Most
 * names and amounts pass through TextUtils.htmlEncode before entering the markup, and very large
 * pages are shared as a temporary file instead of inline text.
 */
package com.vellavel.abcbacore.generator;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.business.Refund;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.Log;
import com.google.common.base.Charsets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each constructor sets one source (or a subject plus free text) and leaves the others null; the
 * null checks in generate, send and the locale methods rely on that to choose which report and
 * subject are produced.
 */
public class HtmlGenerator
{
    private Activity _activity;
    /**
     * Output buffer built by string concatenation; generate() and generateWhoOwesToWhom replace
     * it, while the other public generate overloads only append, so they yield a complete page
     * only when reached through generate().
     */
    private String _html = "";
    /**
     * Separator paragraph placed between report sections.
     */
    private String _sep = "<p>_______________________________________</p>";
    private Account _account = null;
    private Friend _friend = null;
    private Category _category = null;
    private Operation _operation = null;
    private String _subject = null;
    private String _freeText = null;
    /**
     * Holds only friends with a non-empty formatted email (see addRecipient); send copies their
     * formatted addresses into EXTRA_EMAIL.
     */
    private List<Friend> _recipients = new ArrayList<>();
    /**
     * Date string of the last operation printed; an operation whose date equals it gets no new
     * blue header, so consecutive operations on the same day share one header. It is reset to
     * empty before each list, so the first entry prints its date unless its date string is empty.
     */
    private String _lastDate = "";
    /**
     * When true, the activity is finished on the UI thread after the chooser has been started and
     * the progress dialog dismissed.
     */
    private boolean _closeActivity = false;

    /**
     * Account report: summary, balances and category totals, then each titled operation and each
     * named friend's section.
     */
    public HtmlGenerator(Activity activity, Account account)
    {
        _activity = activity;
        _account = account;
    }
    public HtmlGenerator(Activity activity, Category category)
    {
        _activity = activity;
        _category = category;
    }
    public HtmlGenerator(Activity activity, Friend friend)
    {
        _activity = activity;
        _friend = friend;
    }
    public HtmlGenerator(Activity activity, Operation operation)
    {
        _activity = activity;
        _operation = operation;
    }
    /**
     * Free-text message: generate() inserts freeText into the body as markup exactly as given, and
     * send uses subject unchanged.
     */
    public HtmlGenerator(Activity activity, String subject, String freeText)
    {
        _activity = activity;
        _subject = subject;
        _freeText = freeText;
    }

    public void closeActivityAfterSending(boolean closeActivity)
    {
        _closeActivity = closeActivity;
    }

    /**
     * A friend with an empty formatted email is dropped without notice, so the list can stay
     * empty, in which case send adds no EXTRA_EMAIL.
     */
    public void addRecipient(Friend friend)
    {
        if(friend.getFormattedEmail().length() > 0)
            _recipients.add(friend);
    }

    /**
     * Empty until generate or generateWhoOwesToWhom has run; afterwards it holds the most recent
     * build.
     */
    public String getHtml()
    {
        return _html;
    }

    /**
     * Finds the owning account from whichever source is set, checking account, then friend,
     * category and operation, and switches the activity's resources to that account's locale so
     * later getString calls return the account's language. A free-text generator has no account,
     * so nothing changes.
     */
    public void forceLocale()
    {
        Account account = _account;
        if(account == null)
        {
            if(_friend != null)
                account = _friend.getAccount();
            else if(_category != null)
                account = _category.getAccount();
            else if(_operation != null)
                account = _operation.getAccount();
        }
        if(account != null)
            account.forceResourceLocale(_activity);
    }
    /**
     * Uses the same lookup order as forceLocale, so it reaches the same account that forceLocale
     * changed and asks it to undo the switch.
     */
    public void restoreLocale()
    {
        Account account = _account;
        if(account == null)
        {
            if(_friend != null)
                account = _friend.getAccount();
            else if(_category != null)
                account = _category.getAccount();
            else if(_operation != null)
                account = _operation.getAccount();
        }
        if(account != null)
            account.restoreLocale(_activity);
    }
    /**
     * Builds the full page from the constructor's source, with free text taking precedence over
     * account, friend, category and operation. An exception is logged and leaves _html partly
     * built, without the footer and closing tags.
     */
    public void generate()
    {
        try
        {
            // Starting a fresh document discards earlier output, so running generate twice does
            // not duplicate content.
            _html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body>";
            if(_freeText != null)
                _html += _freeText;
            else if(_account != null)
            {
                generate(_account);
                _html += _sep;
                // With income present the list mixes incomes and expenses, so the heading names
                // operations instead of expenses.
                if(_account.hasIncome())
                    _html += "<h2>" + _activity.getString(R.string.emailTitleOperations) + "</h2>";
                else
                    _html += "<h2>" + _activity.getString(R.string.emailTitleExpenses) + "</h2>";
                // Reset so the first listed operation prints its date header even if that date was
                // printed earlier in the summary.
                _lastDate = "";
                // Operations with an empty title are skipped; the rest are grouped by consecutive
                // equal dates in list order.
                for(Operation operation : _account.getOperations().getList())
                    if(operation.getTitle().length() > 0)
                        generate(operation);
                // Each friend with a non-empty name gets a section with their own per-operation
                // lines, placed after all operations.
                for(Friend friend : _account.getFriends().getList())
                    if(friend.getName().length() > 0)
                        generate(friend);
            }
            else if(_friend != null)
                generate(_friend);
            else if(_category != null)
                generate(_category);
            else if(_operation != null)
                generate(_operation);
            // The grey footer closes every report source, free text included.
            _html += "<p><font color=\"grey\">" + _activity.getString(R.string.emailFooter) + " (https://play.google.com/store/apps/details?id=com.vellavel.abcba)</font></p>";
            _html += "</body></html>";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.add("Exception while generating html file: " + e.getMessage());
        }
    }
    /**
     * Builds a short body-only message (no doctype or head) greeting the account, friend or
     * category, followed by a sentence about the attachment chosen by existsPdf. Only the account
     * variant lists who owes whom. It replaces _html, so a page built by generate() is lost.
     */
    public void generateWhoOwesToWhom(boolean existsPdf)
    {
        _html = "<body>";
        if(_account != null)
        {
            // The resource text is HTML-encoded first, then each literal backslash followed by n
            // becomes a line break, so the greeting can span lines.
            _html += TextUtils.htmlEncode(_activity.getString(R.string.emailHelloAccount)).replace("\\n", "<br/>") + " <b><i>" + TextUtils.htmlEncode(_account.getName()) + "</i></b><br/><br/>";
            addWhoOwesToWhom(_account);
        }
        else if(_friend != null)
        {
            _html += TextUtils.htmlEncode(_activity.getString(R.string.emailHelloFriend)).replace("\\n", "<br/>") + " <b><i>" + TextUtils.htmlEncode(_friend.getName()) + "</i></b><br/><br/>";
        }
        else if(_category != null)
        {
            _html += TextUtils.htmlEncode(_activity.getString(R.string.emailHelloCategory)).replace("\\n", "<br/>") + " <b><i>" + TextUtils.htmlEncode(_category.getName()) + "</i></b><br/><br/>";
        }
        if(existsPdf)
            _html += "<br/>" + _activity.getString(R.string.emailAttachmentPDF);
        else
            _html += "<br/>" + _activity.getString(R.string.emailAttachment);
        _html += "<p><font color=\"grey\">" + _activity.getString(R.string.emailFooter) + " (https://play.google.com/store/apps/details?id=com.vellavel.abcba)</font></p>";
        _html += "</body>";
    }
    /**
     * Appends the account summary: title and description, the debt lines from addWhoOwesToWhom,
     * each named friend's balance, then income totals by category (only for accounts with income)
     * and expense totals by category.
     */
    public void generate(Account account)
    {
        _html += "<h1>" + _activity.getString(R.string.emailAbcbaReportOf) + " <b><i>" + TextUtils.htmlEncode(account.getName()) + "</i></b></h1>";
        _html += "<p><font color=\"grey\">" + TextUtils.htmlEncode(account.getDescription()) + "</font></p>";
        addWhoOwesToWhom(account);
        _html += "<h1>" + _activity.getString(R.string.emailTitleBalanceOfAccount) + "</h1>";
        for(Friend friend : account.getFriends().getList())
        {
            if(friend.getName().length() > 0)
            {
                // Positive means the friend paid more than their share. A balance that rounds to 0
                // is shown in green as "must receive" 0.
                double value = friend.getExpense() - friend.getParticipation();
                if(value > -0.005)
                    _html += TextUtils.htmlEncode(friend.getName()) + "<b><font color=\"green\">&nbsp;" + _activity.getString(R.string.emailMustReceive) + " " + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(value)) + "</font></b><br/>";
                else
                    _html += TextUtils.htmlEncode(friend.getName()) + "<b><font color=\"red\">&nbsp;" + _activity.getString(R.string.emailOwes) + " " + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(-value)) + "</font></b><br/>";
            }
        }
        // The income block is written only for accounts with income; the expense block below is
        // written in every case.
        if(account.hasIncome())
        {
            _html += _sep;
            _html += "<br/><h2>" + _activity.getString(R.string.emailTitleIncomesByCategory) + "</h2>";
            for(Category category : account.getCategories().getList())
            {
                // A category is listed when it has a name and income above 0.005, so an income of
                // 0.004 counts as none.
                if(category.getName().length() > 0 && category.getIncome() > 0.005)
                {
                    _html += "<b>" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(category.getIncome())) + ": " + TextUtils.htmlEncode(category.getName()) + "</b> (";
                    // The count picks one of four wordings: 0, 1, 2 to 4, and 5 or more; for
                    // instance 3 incomes uses email2Incomes and 7 uses email5Incomes, and the
                    // count fills the resource's format placeholder.
                    if(category.getIncomeCount() == 0)
                        _html += String.format(_activity.getString(R.string.email0Income), category.getIncomeCount()) + ")<br/>";
                    else if(category.getIncomeCount() == 1)
                        _html += String.format(_activity.getString(R.string.email1Income), category.getIncomeCount()) + ")<br/>";
                    else if(category.getIncomeCount() < 5)
                        _html += String.format(_activity.getString(R.string.email2Incomes), category.getIncomeCount()) + ")<br/>";
                    else
                        _html += String.format(_activity.getString(R.string.email5Incomes), category.getIncomeCount()) + ")<br/>";
                }
            }
        }
        _html += _sep;
        _html += "<br/><h2>" + _activity.getString(R.string.emailTitleExpenseByCategory) + "</h2>";
        for(Category category : account.getCategories().getList())
        {
            // Same half-cent threshold as incomes, applied to the category's expense total.
            if(category.getName().length() > 0 && category.getExpense() > 0.005)
            {
                _html += "<b>" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(category.getExpense())) + ": " + TextUtils.htmlEncode(category.getName()) + "</b> (";
                // Same four-way wording as incomes: 1 expense uses email1Expense, 4 uses
                // email2Expenses, 12 uses email5Expenses.
                if(category.getExpenseCount() == 0)
                    _html += String.format(_activity.getString(R.string.email0Expense), category.getExpenseCount()) + ")<br/>";
                else if(category.getExpenseCount() == 1)
                    _html += String.format(_activity.getString(R.string.email1Expense), category.getExpenseCount()) + ")<br/>";
                else if(category.getExpenseCount() < 5)
                    _html += String.format(_activity.getString(R.string.email2Expenses), category.getExpenseCount()) + ")<br/>";
                else
                    _html += String.format(_activity.getString(R.string.email5Expenses), category.getExpenseCount()) + ")<br/>";
            }
        }
    }

    /**
     * Adds one line per refund whose from and to candidates are both set, naming both short names
     * and the amount in the account's default currency; a refund missing either side is skipped.
     */
    public void addWhoOwesToWhom(Account account)
    {
        for(Refund refund : account.getRefunds().getList())
        {
            if(refund.getFromCandidate() != null && refund.getToCandidate() != null)
            {
                _html += TextUtils.htmlEncode(refund.getFromCandidate()._friendOrGroup.getShortName()) + " "
                        + _activity.getString(R.string.emailOwes) + " <b>" + account.getDefaultCurrency().formatPrice(refund.getAmount()) + "</b> "
                        + _activity.getString(R.string.emailto) + " " + TextUtils.htmlEncode(refund.getToCandidate()._friendOrGroup.getShortName()) + "<br/>";
            }
        }
    }

    /**
     * Appends one operation: a blue date header when the date changes, the amount, a
     * to-be-confirmed mark, payment type, title, category for expenses and incomes, the grey
     * comment, then a type-specific sentence saying who paid and who took part.
     */
    public void generate(Operation operation)
    {
        if(!_lastDate.equals(operation.getDateString()))
        {
            _lastDate = operation.getDateString();
            _html += "<font color=\"blue\">" + _lastDate + "</font><br/>";
        }
        // For accounts with income, amounts are coloured by type (red expense, green income, black
        // for debt, refund, withdrawal and change) and use the WithoutConfirm strings; otherwise
        // the plain strings are used without a colour.
        if(operation.getAccount().hasIncome())
        {
            switch (operation.getType())
            {
                case TYP_DEBT:
                case TYP_REFUND:
                case TYP_WITHDRAWAL:
                case TYP_CHANGE:
                    _html += "<font color=\"black\">";
                    break;
                case TYP_EXPENSE:
                    _html += "<font color=\"red\">";
                    break;
                case TYP_INCOME:
                    _html += "<font color=\"green\">";
                    break;
            }
            _html += "<b>" + TextUtils.htmlEncode(operation.getExpenseStringInOperationCurrencyWithoutConfirm());
            // When the operation's currency is not the default, a second figure after a slash
            // gives the amount in the default currency.
            if(!operation.getCurrency().isDefault())
                _html += "/" + TextUtils.htmlEncode(operation.getExpenseStringInDefaultCurrencyWithoutConfirm());
            _html += "</font>";
        }
        else
        {
            _html += "<b>" + TextUtils.htmlEncode(operation.getExpenseStringInOperationCurrency());
            if(!operation.getCurrency().isDefault())
                _html += "/" + TextUtils.htmlEncode(operation.getExpenseStringInDefaultCurrency());
        }
        if(operation.isToBeConfirmed())
            _html += "<font color=\"#D77500\"> " + TextUtils.htmlEncode(_activity.getString(R.string.emailToBeConfirmed)) + "</font>";
        // The payment type is printed only when known; getPaymentTextRes supplies the string
        // resource id to look up.
        if(operation.getPaymentType() != Operation.PaymentType.PTYP_UNKNOWN)
            _html += ": " + TextUtils.htmlEncode(_activity.getString(operation.getPaymentTextRes()));
        _html += ": " + TextUtils.htmlEncode(operation.getTitle()) + "</b>&nbsp;";
        // A category is shown only for expenses and incomes; other types end the line without it.
        if(operation.getCategory() != null && (operation.getType() == Operation.Type.TYP_EXPENSE || operation.getType() == Operation.Type.TYP_INCOME))
            _html += "(" + TextUtils.htmlEncode(operation.getCategory().getName()) + ")<br/>";
        else
            _html += "<br/>";
        if(operation.getComment().length() > 0)
            _html += "<font color=\"grey\">" + TextUtils.htmlEncode(operation.getComment()) + "</font><br/>";
        // textPayers and textParticipants collect the people lists whose use depends on type;
        // firstParticipant drives comma insertion for expenses and incomes, whose participant text
        // already starts with the "for" prefix, so its length cannot tell whether a name was
        // added.
        String textPayers = "";
        String textParticipants = "";
        boolean firstParticipant = true;
        switch (operation.getType())
        {
            case TYP_DEBT:
            case TYP_REFUND:
                // For debts and refunds, friends with an expense become payers and friends with a
                // participation become participants; a name carries its own amount only when there
                // is more than one payer (or participant). With one payer and three participants,
                // the payer's name stands alone while each participant shows a share.
                for(Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
                {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense())
                    {
                        if(textPayers.length() > 0)
                            textPayers += ", ";
                        textPayers += TextUtils.htmlEncode(allotment.getFriend().getShortName());
                        if(operation.getPayerCount() > 1)
                        {
                            textPayers += "(" + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                            if(!operation.getCurrency().isDefault())
                                textPayers += TextUtils.htmlEncode("/" + allotment.getExpenseStringInDefaultCurrency());
                            textPayers += ")";
                        }
                    }
                    if(allotment.hasParticipation())
                    {
                        if(textParticipants.length() > 0)
                            textParticipants += ", ";
                        textParticipants += TextUtils.htmlEncode(allotment.getFriend().getShortName());
                        if(operation.getParticipantCount() > 1)
                        {
                            textParticipants += "(" + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                            if(!operation.getCurrency().isDefault())
                                textParticipants += TextUtils.htmlEncode("/" + allotment.getParticipationStringInDefaultCurrency());
                            textParticipants += ")";
                        }
                    }
                }
                // The refund wording takes participants first, then payers; the debt wording
                // switches to a plural form when there are several payers.
                if(operation.getType() == Operation.Type.TYP_REFUND)
                    _html += String.format(_activity.getString(R.string.emailGivenToBy), textParticipants, textPayers);
                else
                {
                    if(operation.getPayerCount() > 1)
                        _html += String.format(_activity.getString(R.string.emailOweTo), textPayers, textParticipants);
                    else
                        _html += String.format(_activity.getString(R.string.emailOwesThisMoneyTo), textPayers, textParticipants);
                }
                break;
            // textPayers is reassigned rather than appended, so when several friends have an
            // expense only the last one in map iteration order is named.
            case TYP_WITHDRAWAL:
                for(Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
                {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense())
                        textPayers = TextUtils.htmlEncode(allotment.getFriend().getShortName());
                }
                _html += String.format(_activity.getString(R.string.emailWithdrewBy), textPayers);
                break;
            // Same single-name rule as withdrawals, for a currency change.
            case TYP_CHANGE:
                for(Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
                {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense())
                        textPayers = TextUtils.htmlEncode(allotment.getFriend().getShortName());
                }
                _html += String.format(_activity.getString(R.string.emailChangedBy), textPayers);
                break;
            // Expense: one line per payer with the paid amount and full name, followed by "for"
            // and each participant's short name and share, separated by commas.
            case TYP_EXPENSE:
                textParticipants = _activity.getString(R.string.emailFor) + " ";
                for(Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
                {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense())
                    {
                        textPayers += TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                        if(!operation.getCurrency().isDefault())
                            textPayers += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                        textPayers += " " + _activity.getString(R.string.emailPaidBy) + " " + TextUtils.htmlEncode(allotment.getFriend().getName()) + "<br/>";
                    }
                    if(allotment.hasParticipation())
                    {
                        if(!firstParticipant)
                            textParticipants += ", ";
                        textParticipants += TextUtils.htmlEncode(allotment.getFriend().getShortName()) + "(" + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                        if(!operation.getCurrency().isDefault())
                            textParticipants += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                        textParticipants += ")";
                        firstParticipant = false;
                    }
                }
                _html += textPayers + textParticipants;
                break;
            // Income mirrors expense, with received-by wording for the friends holding an expense.
            case TYP_INCOME:
                textParticipants = _activity.getString(R.string.emailFor) + " ";
                for(Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
                {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense())
                    {
                        textPayers += TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                        if(!operation.getCurrency().isDefault())
                            textPayers += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                        textPayers += " " + _activity.getString(R.string.emailReceivedBy) + " " + TextUtils.htmlEncode(allotment.getFriend().getName()) + "<br/>";
                    }
                    if(allotment.hasParticipation())
                    {
                        if(!firstParticipant)
                            textParticipants += ", ";
                        textParticipants += TextUtils.htmlEncode(allotment.getFriend().getShortName()) + "(" + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                        if(!operation.getCurrency().isDefault())
                            textParticipants += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                        textParticipants += ")";
                        firstParticipant = false;
                    }
                }
                _html += textPayers + textParticipants;
                break;
        }
        // Blank lines separate one operation from the next.
        _html += "<br/><br/>";
    }
    /**
     * Category section: a heading with the category name, then its titled operations, with date
     * grouping restarted.
     */
    public void generate(Category category)
    {
        _html += _sep;
        _html += "<h2>" + String.format(_activity.getString(R.string.emailTitleReportOfCategory), TextUtils.htmlEncode(category.getName())) + "</h2>";
        _lastDate = "";
        for(Operation operation : category.getOperations().getList())
            if(operation.getTitle().length() > 0)
                generate(operation);
    }
    /**
     * Friend section: how many operations they took part in (the size of their allotment list),
     * the paid and participated totals, a net balance line, then one line per allotment through
     * generate(Friend, Operation).
     */
    public void generate(Friend friend)
    {
        Account account = friend.getAccount();
        _html += _sep;
        _html += "<h2>" + String.format(_activity.getString(R.string.emailTitleReportOfFriend), TextUtils.htmlEncode(friend.getName())) + "</h2>";
        _html += _activity.getString(R.string.emailParticipatedToNOperationPrefix) + " <b>" + String.valueOf(friend.getAllotments().size()) + " " + _activity.getString(R.string.emailParticipatedToNOperationSuffix) + "</b><br/>";
        _html += _activity.getString(R.string.emailPaid) + " <b>" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(friend.getStatExpense())) + "</b><br/>";
        _html += _activity.getString(R.string.emailParticipatedTo) + " <b>" + account.getDefaultCurrency().formatPrice(friend.getStatParticipation()) + "</b><br/>";
        double value = friend.getExpense() - friend.getParticipation();
        // A balance that rounds to zero prints no line at all, unlike the account balance list,
        // where 0 shows as "must receive".
        if(value > 0.005)
            _html += "<font color=\"green\">" + TextUtils.htmlEncode(friend.getShortName()) + " " + _activity.getString(R.string.emailMustRetrieve) + " <b>" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(value)) + "</b></font><br/>";
        else if(value < -0.005)
            _html += "<font color=\"red\">" + TextUtils.htmlEncode(friend.getShortName()) + " " + _activity.getString(R.string.emailOwes) + " <b>" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(-value)) + "</b></font><br/>";
        _html += "<br/>";
        _lastDate = "";
        // Operations follow the friend's allotment order, so date headers merge only for
        // consecutive equal dates in that order.
        for(Allotment allotment : friend.getAllotments())
            generate(friend, allotment.getOperation());
    }
    /**
     * Renders one operation from the friend's viewpoint. The operation's allotment map must
     * contain the friend, since the allotment is used without a null check; generate(Friend) meets
     * this by taking operations from the friend's own allotments.
     */
    public void generate(Friend friend, Operation operation)
    {
        Account account = operation.getAccount();
        if(!_lastDate.equals(operation.getDateString()))
        {
            _lastDate = operation.getDateString();
            _html += "<font color=\"blue\">" + _lastDate + "</font><br/>";
        }
        _html += "<b>" + TextUtils.htmlEncode(operation.getExpenseStringInOperationCurrencyWithoutConfirm());
        if(!operation.getCurrency().isDefault())
            _html += "/" + TextUtils.htmlEncode(operation.getExpenseStringInDefaultCurrencyWithoutConfirm());
        if(operation.isToBeConfirmed())
            _html += "<font color=\"#D77500\"> " + TextUtils.htmlEncode(_activity.getString(R.string.emailToBeConfirmed)) + "</font>";
        if(operation.getPaymentType() != Operation.PaymentType.PTYP_UNKNOWN)
            _html += ": " + TextUtils.htmlEncode(_activity.getString(operation.getPaymentTextRes()));
        _html += ": " + TextUtils.htmlEncode(operation.getTitle()) + "</b><br/>";
        Allotment allotment = operation.getAllotments().get(friend);
        // Net effect in the default currency is expense minus participation: paid 30 with a share
        // of 10 gives +20 in green, paid 0 with a share of 10 gives -10 in red with no added plus
        // sign, and exactly 0 shows green with a plus.
        double value = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();
        if(value >= 0)
            _html += "<b><font color=\"green\">+" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(value)) + "</font></b>: ";
        else
            _html += "<b><font color=\"red\">" + TextUtils.htmlEncode(account.getDefaultCurrency().formatPrice(value)) + "</font></b>: ";
        _html += TextUtils.htmlEncode(friend.getShortName()) + " ";
        // The sentence describes what the friend paid (expense) or their share (participation);
        // for debts and refunds a friend with an expense is described by it, otherwise by the
        // participation.
        switch (operation.getType())
        {
            case TYP_DEBT:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailOwes) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                }
                else
                {
                    _html += _activity.getString(R.string.emailMustReceive) + " " + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                }
                break;
            case TYP_REFUND:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailGave) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                }
                else
                {
                    _html += _activity.getString(R.string.emailReceived) + " " + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                }
                break;
            case TYP_WITHDRAWAL:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailWithdrew) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                }
                break;
            // A currency change shows the amount given and, when a participation exists, the
            // resulting amount after an arrow, both only in the operation's currency.
            case TYP_CHANGE:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailChanged) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(allotment.hasParticipation())
                        _html += TextUtils.htmlEncode(" -> " + allotment.getParticipationStringInOperationCurrency());
                }
                break;
            // Expense and income can describe both parts, joined by the "and" text when the friend
            // both paid and took part.
            case TYP_EXPENSE:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailPaidLower) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                    if(allotment.hasParticipation())
                        _html += " " + _activity.getString(R.string.emailAnd) + " ";
                }
                if(allotment.hasParticipation())
                {
                    _html += _activity.getString(R.string.emailParticipatedOn) + " " + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                }
                break;
            case TYP_INCOME:
                if(allotment.hasExpense())
                {
                    _html += _activity.getString(R.string.emailReceived) + " " + TextUtils.htmlEncode(allotment.getExpenseStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getExpenseStringInDefaultCurrency());
                    if(allotment.hasParticipation())
                        _html += " " + _activity.getString(R.string.emailAnd) + " ";
                }
                if(allotment.hasParticipation())
                {
                    _html += _activity.getString(R.string.emailMustReceive) + " " + TextUtils.htmlEncode(allotment.getParticipationStringInOperationCurrency());
                    if(!operation.getCurrency().isDefault())
                        _html += "/" + TextUtils.htmlEncode(allotment.getParticipationStringInDefaultCurrency());
                }
                break;
        }
        _html += "<br/><br/>";
    }
    /**
     * Builds an ACTION_SEND intent of type text/html and opens the system chooser. The subject is
     * the explicit one or is formatted from the source's name or title; a single-operation report
     * also attaches a temporary copy of its receipt, and a failure while copying is ignored so the
     * email still opens.
     */
    private void send()
    {
        try
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            // Lets the receiving app read content URIs placed in EXTRA_STREAM.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String subject = "";
            if(_subject != null)
                subject = _subject;
            else if(_account != null)
                subject = String.format(_activity.getString(R.string.emailAbcbaReportOfS), _account.getName());
            else if(_friend != null)
                subject = String.format(_activity.getString(R.string.emailAbcbaReportOfS), _friend.getName());
            else if(_category != null)
                subject = String.format(_activity.getString(R.string.emailAbcbaReportOfS), _category.getName());
            else if(_operation != null)
            {
                subject = String.format(_activity.getString(R.string.emailAbcbaReportOfS), _operation.getTitle());
                Receipt receipt = _operation.getReceipt();
                if(receipt != null)
                {
                    try
                    {
                        File file = receipt.copyToTmp();
                        if(file != null)
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(_activity, file));
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if(!_recipients.isEmpty())
            {
                String[] recipients = new String[_recipients.size()];
                int i = 0;
                for(Friend friend : _recipients)
                    recipients[i++] = friend.getFormattedEmail();
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            }
            // Above 512 × 1024 = 524,288 characters the page is written to a temporary .html file
            // and shared as a stream; smaller pages are converted by Html.fromHtml into styled
            // text for EXTRA_TEXT.
            if(_html.length() > 512 * 1024)
            {
                // Generate a file to manage big html doc
                File file = buildTmpFile(subject);
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(_activity, file));
            }
            else
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(_html));
            _activity.startActivity(Intent.createChooser(emailIntent, "Email:"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.add("Exception while sending html report: " + e.getMessage());
        }
    }
    /**
     * Writes _html as UTF-8 to a file in the temporary directory named after exportName with an
     * html extension. Errors are logged rather than thrown, and the method returns whatever file
     * was obtained, or null if obtaining it failed.
     */
    private File buildTmpFile(String exportName)
    {
        // Export file
        File exportFile = null;
        try
        {
            exportFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP, exportName, "html", false, false);
            OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(exportFile), Charsets.UTF_8);
            try
            {
                BufferedWriter writer = new BufferedWriter(outputWriter);
                try
                {
                    writer.write(_html);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.add("Exception while writing text file: " + e.getMessage());
                }
                finally
                {
                    // Closing the buffered writer flushes its text to outputWriter; the outer
                    // finally closes outputWriter even when building the buffered writer fails.
                    writer.close();
                }
            }
            finally
            {
                outputWriter.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.add("Exception while exporting to text file: " + e.getMessage());
        }
        return exportFile;
    }
    /**
     * Shows a progress dialog, then on a new thread forces the locale, generates, sends and
     * restores the locale in that order, so every resource string in the page and subject comes
     * from the account's language. Dismissing the dialog and finishing the activity are posted
     * back through runOnUiThread, because Android views must be changed on the main thread;
     * exceptions there are ignored.
     */
    public void generateAndSend()
    {
        final DlgProcessing dlgProcessing = new DlgProcessing(_activity);
        dlgProcessing.setText(R.string.dialogGeneratingReport);
        dlgProcessing.show();
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                forceLocale();
                generate();
                send();
                restoreLocale();
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            dlgProcessing.dismiss();
                            if(_closeActivity)
                                _activity.finish();
                        }
                        catch (Exception ignore)
                        {
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
