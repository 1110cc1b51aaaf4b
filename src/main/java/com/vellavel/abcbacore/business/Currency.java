/*
 * Models one currency of an account: the symbol shown with amounts, a code looked up from that
 * symbol, prefix or suffix placement, decimal precision, exchange rate, its operations and its
 * summed expenses. Instances join and leave the account through addToData and removeFromData, are
 * stored by saveToDb, and travel through sync as messages made by buildProtoc and read by
 * parseProtoc. _version, compared with the account's sync version, decides what goes into a patch
 * and how deletions are stored. invalidate and calculate cache the count of titled operations, and
 * static helpers download and parse exchange rates on a background thread.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbCurrency;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.ServerManager;
import com.vellavel.abcbacore.protobuf.Protos;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency extends DbObject implements HierarchyCalculation, DataObject
{
	public interface HttpEventListener
	{
		/**
		 * downloadRate passes true for isRateChangeRequest, and a rate of 0.0 means no rate could
		 * be read.
		 */
		void onHttpResponse(boolean isRateChangeRequest, double rate);
	}

	private static NumberFormat _nf = NumberFormat.getInstance(); // don't forget to set each time the rounding (depends on _precision)
	private static String _httpResult;

	private Account _account;
	private final Operations _operations = new Operations(false);

	private String _name = "€"; // name is symbol like 'euro'
	/**
	 * Re-derived from _name by resetCode whenever setName changes the symbol; an unknown symbol
	 * gives an empty code.
	 */
	private String _code = "EUR";
	private boolean _suffix = true;
	private int _precision = -1; // -1 means decimals are hidden when they are zero, otherwise the number of digits
	private double _rate = 1;

	private double _expenseInCurrency = 0;
	private double _expenseInDefaultCurrency = 0; // must be updated after invalidate(), when calculate() is called on all expenses

	private boolean _isInData = false;
	/**
	 * Cleared by invalidate and set by calculate; _operationCount is only current while this is
	 * true.
	 */
	private boolean _valid = false;
	private int _operationCount = 0;

	/**
	 * A value greater than the account's sync version marks changes not yet sent (see buildPatch
	 * and saveToDb).
	 */
	private int _version = 1;

	public Currency()
	{
		init();
	}

	public Currency(UUID iId)
	{
		super(iId);
		init();
	}

	/**
	 * Shared by all instances and filled by the first constructor call; for a symbol put twice the
	 * later put wins, so "₱" maps to PHP.
	 */
	private static Map<String, String> _codeMap = null;

	private void init()
	{
		// init code map if necessary
		if (_codeMap == null)
		{
			_codeMap = new HashMap<>();
			_codeMap.put("$", "USD");
			_codeMap.put("€", "EUR");
			_codeMap.put("£", "GBP");
			_codeMap.put("¥", "CNY");
			_codeMap.put("฿", "THB");

			_codeMap.put("ƒ", "AWG");
			_codeMap.put("P", "BWP");
			_codeMap.put("лв", "BGN");
			_codeMap.put("؋", "AFN");
			_codeMap.put("៛", "KHR");
			_codeMap.put("₡", "CRC");
			_codeMap.put("₱", "CUP");
			_codeMap.put("Kč", "CZK");
			_codeMap.put("kr", "DKK");
			_codeMap.put("¢", "GHC");
			_codeMap.put("Q", "GTQ");
			_codeMap.put("L", "HNL");
			_codeMap.put("Ft", "HUF");
			_codeMap.put("﷼", "IRR");
			_codeMap.put("₪", "ILS");
			_codeMap.put("₩", "KPW");
			_codeMap.put("₭", "LAK");
			_codeMap.put("Ls", "LVL");
			_codeMap.put("Lt", "LTL");
			_codeMap.put("ден", "MKD");
			_codeMap.put("RM", "MYR");
			_codeMap.put("₨", "MUR");
			_codeMap.put("₮", "MNT");
			_codeMap.put("MT", "MZN");
			_codeMap.put("C$", "NIO");
			_codeMap.put("₦", "NGN");
			_codeMap.put("B/.", "PAB");
			_codeMap.put("Gs", "PYG");
			_codeMap.put("S/.", "PEN");
			_codeMap.put("₱", "PHP");
			_codeMap.put("zł", "PLN");
			_codeMap.put("lei", "RON");
			_codeMap.put("руб", "RUB");
			_codeMap.put("Див.", "RSD");
			_codeMap.put("S", "SOS");
			_codeMap.put("R", "ZAR");
			_codeMap.put("CHF", "CHF");
			_codeMap.put("NT$", "TWD");
			_codeMap.put("฿", "THB");
			_codeMap.put("TT$", "TTD");
			_codeMap.put("₤", "TRL");
			_codeMap.put("₴", "UAH");
			_codeMap.put("$U", "UYU");
			_codeMap.put("Bs", "VEF");
			_codeMap.put("₫", "VND");
			_codeMap.put("Z$", "ZWD");

			_codeMap.put("Lek", "ALL");
			_codeMap.put("ман", "AZN");
			_codeMap.put("BZ$", "BZD");
			_codeMap.put("$b", "BOB");
			_codeMap.put("KM", "BAM");
			_codeMap.put("R$", "BRL");
			_codeMap.put("kn", "HRK");
			_codeMap.put("RD$", "DOP");
			_codeMap.put("Rp", "IDR");
			_codeMap.put("J$", "JMD");
			_codeMap.put("TL", "TRY");
		}
	}

	public void initDefaultCurrencyName(Context iContext)
	{
		// check if default currency
		String defCurrName = iContext.getString(R.string.textCurrencyByDefault);
		// _account must be set before this call.
		String accountDefCurrName = _account.getDefaultCurrency().getName();

		// If the account's default already uses the app default symbol, another one is chosen: "$"
		// as prefix when that default is "€", otherwise "€" as suffix.
		if (accountDefCurrName.equals(defCurrName))
		{
			// check if default currency is eur
			if (defCurrName.equals("€"))
			{
				setName("$");
				setSuffix(false);
			} else
			{
				setName("€");
				setSuffix(true);
			}
		} else
		{
			setName(defCurrName);
			// Any configured position other than "suffix" gives a prefix.
			setSuffix(iContext.getString(R.string.configCurrencyPositionByDefault).equals("suffix"));
		}
	}

	public Currency clone()
	{
		// Copies id and display settings only; account, operations, expenses and version start
		// fresh. setName re-derives the code only if the name differs from the initial "€", so
		// cloning a "€" currency keeps "EUR".
		Currency clonedCurrency = new Currency(getId());

		clonedCurrency.setName(_name);
		clonedCurrency.setSuffix(_suffix);
		clonedCurrency.setPrecision(_precision);
		clonedCurrency.setRate(_rate);

		return clonedCurrency;
	}

	public Currency cloneToData(Account iAccount)
	{
		Currency clonedCurrency = clone();
		clonedCurrency.setAccount(iAccount);
		clonedCurrency.addToData(true);
		return clonedCurrency;
	}

	public void copyFrom(Currency iCurrency)
	{
		_name = iCurrency.getName();
		_suffix = iCurrency.isSuffix();
		_precision = iCurrency.getPrecision();
		_rate = iCurrency.getRate();
	}

	// Functions for sync version

	public void updateSyncVersion()
	{
		// update version and save to db
		_version = _account.getSyncVersion();
		if (isInDb()) { insertOrUpdateDb(); }
	}

	public void setDataUpdated()
	{
		// get new version
		if (_name.length() > 0) { _version = _account.incrementVersion(); }
	}

	public void setVersion(int iVersion) { _version = iVersion; }

	public int getVersion() { return _version; }

	// Getters and setters

	public Account getAccount() { return _account; }

	public void setAccount(Account iAccount) { _account = iAccount; }

	public Operations getOperations() { return _operations; }

	public String getName() { return _name; }

	public void setName(String iValue)
	{
		// Only a real change re-derives _code, so setting the same name keeps a code set by
		// setCode or parseProtoc.
		if (!iValue.equals(_name))
		{
			_name = iValue;
			resetCode();
		}
	}

	public String getCode() { return _code; }

	public void setCode(String iValue) { _code = iValue; }

	public boolean isSuffix() { return _suffix; }

	public void setSuffix(boolean iValue) { _suffix = iValue; }

	public int getPrecision() { return _precision; }

	public void setPrecision(int iValue) { _precision = iValue; }

	public double getRate() { return _rate; }

	public void setRate(double iValue) { _rate = iValue; }

	public double getExpenseInDefaultCurrency() { return _expenseInDefaultCurrency; }

	public double getExpenseInCurrency() { return _expenseInCurrency; }

	public void setExpense(double iValueInDefaultCurrency, double iValueInCurrency)
	{
		_expenseInDefaultCurrency = iValueInDefaultCurrency;
		_expenseInCurrency = iValueInCurrency;
	}

	public void addExpense(double iValueInDefaultCurrency, double iValueInCurrency)
	{
		_expenseInDefaultCurrency += iValueInDefaultCurrency;
		_expenseInCurrency += iValueInCurrency;
	}

	/**
	 * Compares by reference, so a different object with the same symbol is not the default.
	 */
	public boolean isDefault()
	{
		// assume account is initialized
		return _account.getDefaultCurrency() == this;
	}

	public int getOperationCount() { return _operationCount; }

	public String toString()
	{
		return getName();
	}

	// *** Business functions

	private void resetCode()
	{
		// Example: "zł" gives "PLN"; a symbol absent from the table gives "".
		_code = _codeMap.get(_name);
		if (_code == null) { _code = ""; }
	}

	/**
	 * True if another currency of the account has the same symbol, or if this non-default currency
	 * uses the default's symbol; the loop skips this object by reference.
	 */
	public boolean checkIfCurrencyExists()
	{
		for (Currency currency : _account.getCurrencies())
		{
			if (currency.getName().equals(_name))
			{
				if (currency != this) { return true; }
			}
		}

		if (!isDefault())
		{
			if (_name.equals(_account.getDefaultCurrency().getName())) { return true; }
		}

		return false;
	}

	/**
	 * Uses the default locale. With precision -1 the amount is formatted twice: 12.0 gives
	 * "12.00", whose last two characters are "00", so "12" is used, while 12.5 keeps "12.50". The
	 * symbol is then appended or prepended, e.g. "12€" or "$12.50".
	 */
	public String formatPrice(double iAmount)
	{
		String price;

		int precision = getPrecision();
		if (precision >= 0)
		{
			_nf.setMaximumFractionDigits(precision);
			_nf.setMinimumFractionDigits(precision);
			price = _nf.format(iAmount);
		} else
		{
			// first without decimals
			_nf.setMaximumFractionDigits(0);
			_nf.setMinimumFractionDigits(0);
			String priceWithoutDecimal = _nf.format(iAmount);

			// test if decimals are not null
			_nf.setMaximumFractionDigits(2);
			_nf.setMinimumFractionDigits(2);
			price = _nf.format(iAmount);
			// These are the two decimals because minimum and maximum fraction digits are both 2.
			String decimals = price.substring(price.length() - 2, price.length());
			if (decimals.equals("00"))
			{
				// everything after decimal point is zero, hide it
				price = priceWithoutDecimal;
			}
		}

		if (isSuffix())
		{
			price += getName();
		} else
		{
			price = getName() + price;
		}

		return price;
	}

	public void sortOperations()
	{
		_operations.sort();
	}

	public void saveToExternalDb(SQLiteDatabase iDb)
	{
		DbCurrency.insertToExternalDb(iDb, this);
	}

	public boolean saveToDb(SQLiteDatabase iDb)
	{
		// currencies should be deleted during sync
		if (_account != null && _account.isSynchronized())
		{
			if (getDbAction() == DbObject.Action.ACT_DELETE && _version > _account.getSyncVersion())
			{
				_name = "";
				insertOrUpdateDb(); // keep in db as an emptied currency
			} else if (isInDb() && _version <= _account.getSyncVersion() && _name.length() == 0)
			{
				// deleted currency
				removeFromDb();
			}
		}

		DbCurrency.executeDbAction(iDb, this);

		// If the object is no longer stored after the action, it also leaves the account's data
		// and true is returned.
		boolean removeFromMemory = false;
		if (!isInDb())
		{
			removeFromData();
			removeFromMemory = true;
		}

		return removeFromMemory;
	}

	// *** http functions

	public static void downloadRate(final Activity iParentActivity, final String iFromCode, final String iToCode, final HttpEventListener iListener)
	{
		// use a background thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Network access and parsing run on this background thread; the listener is called
				// on the activity's UI thread.
				final double downloadedRate = downloadCurrencyRate(iFromCode, iToCode);

				// Without an activity the downloaded rate is dropped and the listener is not
				// called.
				if(iParentActivity != null) {
					iParentActivity.runOnUiThread(new Runnable() {
						public void run() {
							String httpResult = "";
							if (httpResult.length() > 0)
								Toast.makeText(iParentActivity, httpResult, Toast.LENGTH_LONG).show();

							iListener.onHttpResponse(true, downloadedRate);
						}
					});
				}
			}
		}).start();
	}

	private static String executeHttpQuery(String iUrl)
	{
		// An empty string is returned when there is no response or decoding fails, and the parsers
		// then return 0.0.
		byte[] jsonResponse = ServerManager.httpExecuteGetRequest(iUrl);

		String jsonString = "";
		if (jsonResponse != null)
		{
			try
			{
				jsonString = new String(jsonResponse, "UTF-8");
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.add("Cannot parse currency change response. Url: " + iUrl + " Exception: " + e.getMessage());
			}
		}

		return jsonString;
	}

	public static double downloadCurrencyRate(String iFromCode, String iToCode)
	{
		// Example: ("eur", "thb") requests pair EUR_THB and reads that key from the compact
		// response.
		String currencyConverterUrl = getCurrencyConverterApiUrl(iFromCode, iToCode);
		return parseCurrencyConverterApiRate(executeHttpQuery(currencyConverterUrl), iFromCode, iToCode);
	}

	public static String getCurrencyConverterApiUrl(String iFromCode, String iToCode)
	{
		// The host comes from the system property abcba.rateserver when set; both codes are
		// upper-cased.
		return System.getProperty("abcba.rateserver", "https://free.currencyconverterapi.com") + "/api/v6/convert?q=" + iFromCode.toUpperCase() + "_" + iToCode.toUpperCase() + "&compact=ultra&apiKey=YOUR_API_KEY";
	}

	public static String getFixerUrl(String iFromCode, String iToCode)
	{
		return "https://api.fixer.io/latest?base=" + iFromCode.toUpperCase() + "&symbols=" + iToCode.toUpperCase();
	}

	/**
	 * Returns 0.0 when the text is not a JSON object or lacks the FROM_TO key.
	 */
	public static double parseCurrencyConverterApiRate(String iJsonString, String iFromCode, String iToCode)
	{
		// format: { "EUR_THB":35.253 }

		double rate = 0.0;
		try
		{
			JSONObject jsonObject = new JSONObject(iJsonString);
			String ratesKey = iFromCode.toUpperCase() + "_" + iToCode.toUpperCase();
			if (jsonObject.has(ratesKey)) { rate = jsonObject.getDouble(ratesKey); }
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.add("Unable to parse currency rate: " + e.getMessage());
		}

		return rate;
	}

	public static double parseFixerRate(String iJsonString, String iToCode)
	{
		// format: {"base":"EUR","date":"2017-06-01","rates":{"ZAR":14.897}}

		double rate = 0.0;
		try
		{
			JSONObject jsonObject = new JSONObject(iJsonString);
			// getJSONObject throws when "rates" is missing, which the catch turns into 0.0; the
			// target code is looked up as given, not upper-cased.
			jsonObject = jsonObject.getJSONObject("rates");
			if (jsonObject != null)
			{
				if (jsonObject.has(iToCode)) { rate = jsonObject.getDouble(iToCode); }
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.add("Unable to parse currency rate: " + e.getMessage());
		}

		return rate;
	}

	// *** DataObject interface

	public void addToData(boolean iSaveToDb)
	{
		// The account is invalidated after the currency is added, and saving happens only when
		// iSaveToDb is true.
		_account.getCurrencies().add(this);
		_account.invalidate();
		if (iSaveToDb) { insertOrUpdateDb(); }
		_isInData = true;
	}

	public void removeFromData()
	{
		// Each pass takes the last operation, so the loop ends only because deleting an expense or
		// income, or clearing an operation's currency, takes it out of this list. Other operations
		// survive without a currency.
		while(!_operations.getList().isEmpty())
		{
			Operation operation = _operations.getList().get( _operations.getList().size() - 1);
			if (operation.getType() == Operation.Type.TYP_EXPENSE || operation.getType() == Operation.Type.TYP_INCOME)
			{
				// delete expense or income
				operation.removeFromData();
			}
			else
			{
				// other operations: clear currency
				operation.setCurrency(null);
			}
		}

		_account.getCurrencies().remove(this);
		_account.invalidate();
		_isInData = false;
	}

	public void removeFromDb()
	{
		_operations.removeFromDb();
		super.removeFromDb();
	}

	public CheckError check()
	{
		CheckError result = CheckError.SUCCESS;

		// Only an empty name is rejected.
		if (_name.length() == 0) { result = CheckError.ERR_MissingCurrencyName; }

		return result;
	}

	public boolean isInData()
	{
		return _isInData;
	}

	// *** HierarchyCalculation interface

	public boolean invalidate()
	{
		_valid = false;
		// Stays true only if every operation reports a change, and is true for a currency without
		// operations.
		boolean modified = true;

		for (Operation operation : _operations.getList())
		{
			if (!operation.invalidate()) { modified = false; }
		}

		return modified;
	}

	public boolean calculate()
	{
		boolean modified = false;

		// Recomputes only after invalidate; untitled operations are neither calculated nor
		// counted, so three operations with one untitled give a count of 2.
		if (!_valid)
		{
			_operationCount = 0;
			for (Operation operation : _operations.getList())
			{
				if (operation.getTitle().length() > 0)
				{
					operation.calculate();
					_operationCount++;
				}
			}

			_valid = true;
			modified = true;
		}

		return modified;
	}

	// Protoc

	public void buildPatch(Protos.Patch.Builder iPatch)
	{
		// Only currencies changed since the last sync go into the patch.
		if (_version > _account.getSyncVersion())
		{
			iPatch.addCurrency(buildProtoc());
		}
	}

	public Protos.Currency buildProtoc()
	{
		Protos.Currency.Builder currencyBuilder = Protos.Currency.newBuilder();
		currencyBuilder.setIdMostSignificantBits(getId().getMostSignificantBits());
		currencyBuilder.setIdLeastSignificantBits(getId().getLeastSignificantBits());

		if (_name.length() > 0) // protobuf: do not send deleted objects
		{
			currencyBuilder.setName(_name);
			currencyBuilder.setCode(_code);
			currencyBuilder.setSuffix(_suffix);
			currencyBuilder.setPrecision(_precision);
			currencyBuilder.setRate(_rate);
		}

		return currencyBuilder.build();
	}

	public boolean parseProtoc(Protos.Currency iCurrency)
	{
		// save to db
		if (iCurrency.hasName())
		{
			_name = iCurrency.getName();
			_code = iCurrency.getCode();
			_suffix = iCurrency.getSuffix();
			_precision = iCurrency.getPrecision();
			_rate = iCurrency.getRate();
			insertOrUpdateDb();
		} else
		{
			removeFromDb();
		}

		// update report
		if (_name.length() > 0 && !isDefault())
		{
			Protos.UpdateReport.Item.Builder builder = Protos.UpdateReport.Item.newBuilder();
			builder.setName(getName());

			switch (getDbAction())
			{
				case ACT_INSERT:
					builder.setAction(Protos.UpdateReport.Action.ADDED);
					break;
				case ACT_UPDATE:
					builder.setAction(Protos.UpdateReport.Action.UPDATED);
					break;
				case ACT_DELETE:
					builder.setAction(Protos.UpdateReport.Action.DELETED);
					break;
				default:
					break;
			}

			if (builder.hasAction()) { _account.getUpdateReport().get().addCurrency(builder); }
		}

		invalidate();
		return true;
	}
}
