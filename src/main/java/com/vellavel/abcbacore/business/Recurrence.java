/*
 * Describes a repeating schedule for an operation and generates the operations it is due to
 * produce. The rule is a type plus either monthly data or a weekday set. The next-occurrence
 * methods walk day by day in UTC, from the day after a start date up to a bound. calculate
 * repeatedly clones the parent operation onto each due date and advances the last processed date,
 * so each pass finds the following date. The object also registers itself in its account's
 * recurrence collection, persists through the database layer, and travels in sync patches as a
 * protobuf message gated by its version against the account's sync version.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.db.DbRecurrence;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Generation needs _lastProcessedDate set, through initFromOperation, parseProtoc or
 * setLastProcessedDate, plus a parent operation whose account has write access.
 */
public class Recurrence extends DbObject implements HierarchyCalculation, DataObject
{
	/**
	 * Stored and sent by ordinal in buildProtoc, so the order of these constants is part of the
	 * data format; NEVER yields no occurrences.
	 */
	public enum Type
	{
		NEVER,
		MONTHLY,
		WEEKLY,
		DAILY
	}

	/**
	 * Also sent by ordinal; FIRST_OF_MONTH and LAST_OF_MONTH ignore dayOfMonth, while FIRST_FROM
	 * and LAST_UNTIL need it in 1..31.
	 */
	public enum DayOfWeekOccurrence
	{
		NONE,           // On primary date type.
		FIRST_OF_MONTH, // First occurrence of day of the week in the month.
		LAST_OF_MONTH,  // Last occurrence of day of the week in the month.
		FIRST_FROM,     // First occurrence of day of the week from primary date type.
		LAST_UNTIL      // Last occurrence of day of the week until primary date type.
	}

	/**
	 * Result of checkValidity; anything but VALID makes both getText variants return an empty
	 * string.
	 */
	public enum Validity
	{
		VALID,
		MISSING_DAY_OF_MONTH,
		MISSING_DAY_OF_WEEK,
		INVALID_FROM_UNTIL_DAY_OF_MONTH
	}

	/**
	 * Non-static inner class, so each instance belongs to a Recurrence. NONE uses only the
	 * daysOfMonth set; the other occurrences use dayOfWeek, and FIRST_FROM and LAST_UNTIL also use
	 * dayOfMonth as their bound day.
	 */
	public class Monthly
	{
		public DaysOfMonth daysOfMonth = new DaysOfMonth();
		public DayOfWeekOccurrence dayOfWeekOccurrence = DayOfWeekOccurrence.NONE;
		public DayOfWeek dayOfWeek = DayOfWeek.MONDAY;
		public int dayOfMonth = 0;

		/**
		 * Copies the day set by its integer value into the target's own DaysOfMonth object, so the
		 * two do not share one set afterwards.
		 */
		public void copyTo(Monthly target)
		{
			target.daysOfMonth.setInt(daysOfMonth.getInt());
			target.dayOfWeekOccurrence = dayOfWeekOccurrence;
			target.dayOfWeek = dayOfWeek;
			target.dayOfMonth = dayOfMonth;
		}

		/**
		 * An overload, not Object.equals, so hash-based collections do not use it; all four fields
		 * must match.
		 */
		public boolean equals(Monthly monthly)
		{
			return daysOfMonth.equals(monthly.daysOfMonth) &&
					dayOfWeekOccurrence == monthly.dayOfWeekOccurrence &&
					dayOfWeek == monthly.dayOfWeek &&
					dayOfMonth == monthly.dayOfMonth;
		}
	}

	private Type _type = Type.MONTHLY;
	private Monthly _monthly = new Monthly();
	private DaysOfWeek _daysOfWeek = new DaysOfWeek();
	/**
	 * Start point of every occurrence search: occurrences are only found on days after this date.
	 * createNextOccurrenceOperation advances it after each generated operation.
	 */
	private Date _lastProcessedDate;
	private Operation _parentOperation;
	/**
	 * Exposed through getOperations; removeFromData clears the creation link of each listed
	 * operation that points here.
	 */
	private List<Operation> _operations = new ArrayList<Operation>();
	private Account _account;
	private boolean _isInData = false;
	/**
	 * Compared with the account's sync version in buildPatch: a higher value means the recurrence
	 * changed since the last sync.
	 */
	private int _version = 1;
	/**
	 * Gates calculate; while false, no operations are generated.
	 */
	private boolean _readyToCalculate = true;

	/**
	 * Seeds the monthly and weekly fields alike from the operation's date read in UTC. Example: a
	 * date on the 15th that is a Wednesday sets daysOfMonth to {15}, dayOfMonth to 15, and
	 * dayOfWeek and the weekly set to Wednesday. The last processed date becomes the operation's
	 * date, so the first generated occurrence falls on a later day.
	 */
	public void initFromOperation(Operation operation)
	{
		Calendar calendar = Calendar.getInstance(_utcTimeZone);
		calendar.setTime(operation.getDate());
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DayOfWeek dayOfWeek = DayOfWeek.FromCalendar(calendar);
		// Clears earlier days first, so only the operation's day stays set.
		getMonthlyData().daysOfMonth.unsetAll();
		getMonthlyData().daysOfMonth.set(day);
		getMonthlyData().dayOfMonth = day;
		getMonthlyData().dayOfWeek = dayOfWeek;
		_daysOfWeek.unsetAll();
		_daysOfWeek.set(dayOfWeek);
		_lastProcessedDate = operation.getDate();
	}

	/**
	 * Copies only the rule and the last processed date; id, account, parent operation, operations
	 * and version stay as they are on the target, which RecurrenceEditor relies on to restore a
	 * snapshot.
	 */
	public void copyTo(Recurrence target)
	{
		target.setType(getType());
		getMonthlyData().copyTo(target.getMonthlyData());
		target.getDaysOfWeek().setInt(getDaysOfWeek().getInt());
		target.setLastProcessedDate(getLastProcessedDate());
	}

	@Override
	protected Object clone()
	{
		// Keeps the same id, so the copy and the original share one key in any id-keyed map.
		Recurrence clone = new Recurrence(getId());
		this.copyTo(clone);
		return clone;
	}

	/**
	 * setAccount must come before addToData, which adds the copy to that account's recurrences and
	 * inserts it into the database; the copy has no parent operation.
	 */
	public Recurrence cloneToData(Account account)
	{
		Recurrence newObject = (Recurrence) this.clone();
		newObject.setAccount(account);
		newObject.addToData(true);
		return newObject;
	}

	/**
	 * Compares the rule and the last processed date only, not id or account;
	 * RecurrenceEditor.hasChanged uses it. This object's last processed date is dereferenced, so
	 * it must be set.
	 */
	public boolean equals(Recurrence recurrence)
	{
		return recurrence != null &&
				getType().equals(recurrence.getType()) &&
				getMonthlyData().equals(recurrence.getMonthlyData()) &&
				getDaysOfWeek().equals(recurrence.getDaysOfWeek()) &&
				getLastProcessedDate().equals(recurrence.getLastProcessedDate());
	}

	public Recurrence()
	{
		super();
	}

	public Recurrence(UUID id)
	{
		super(id);
	}

	public void setType(Type type)
	{
		_type = type;
	}

	public Type getType()
	{
		return _type;
	}

	/**
	 * Recreates the monthly data when it is null, so callers always get an instance.
	 */
	public Monthly getMonthlyData()
	{
		if(_monthly == null)
			_monthly = new Monthly();
		return _monthly;
	}

	public DaysOfWeek getDaysOfWeek()
	{
		return _daysOfWeek;
	}

	/**
	 * Keeps the passed object itself, so later changes to it change this rule.
	 */
	public void setDaysOfWeek(DaysOfWeek daysOfWeek)
	{
		_daysOfWeek = daysOfWeek;
	}

	public Date getLastProcessedDate()
	{
		return _lastProcessedDate;
	}

	/**
	 * Stores a copy, so later changes to the caller's Date do not move this recurrence's search
	 * start; null clears it.
	 */
	public void setLastProcessedDate(Date date)
	{
		if(date == null)
			_lastProcessedDate = null;
		else
			_lastProcessedDate = (Date) date.clone();
	}

	public List<Operation> getOperations()
	{
		return _operations;
	}

	public Account getAccount()
	{
		return _account;
	}

	public void setAccount(Account account)
	{
		_account = account;
	}

	public Operation getParentOperation()
	{
		return _parentOperation;
	}

	/**
	 * Also takes the parent's account, which addToData and calculate need; a null parent leaves
	 * the account unchanged.
	 */
	public void setParentOperation(Operation parentOperation)
	{
		_parentOperation = parentOperation;
		if(parentOperation != null)
			_account = parentOperation.getAccount();
	}

	public void setVersion(int version)
	{
		_version = version;
	}

	public int getVersion()
	{
		return _version;
	}

	public void setReadyToCalculate(boolean readyToCalculate)
	{
		_readyToCalculate = readyToCalculate;
	}

	public Validity checkValidity()
	{
		switch (_type)
		{
			case MONTHLY:
				return checkMonthlyValidity();
			case WEEKLY:
				return checkWeeklyValidity();
			case NEVER:
			case DAILY:
			default:
				return checkDailyValidity();
		}
	}

	private Validity checkMonthlyValidity()
	{
		// Calling getMonthlyData here creates _monthly if it is null, which the direct _monthly
		// reads below rely on. FIRST_OF_MONTH and LAST_OF_MONTH need nothing beyond the weekday,
		// so they are always valid.
		switch (getMonthlyData().dayOfWeekOccurrence)
		{
			case FIRST_FROM:
			case LAST_UNTIL:
				if(_monthly.dayOfMonth < 1 || _monthly.dayOfMonth > 31)
					return Validity.INVALID_FROM_UNTIL_DAY_OF_MONTH;
				break;
			case NONE:
				if(_monthly.daysOfMonth.getInt() == 0)
					return Validity.MISSING_DAY_OF_MONTH;
				break;
		}
		return Validity.VALID;
	}

	private Validity checkWeeklyValidity()
	{
		if(_daysOfWeek == null || _daysOfWeek.getInt() == 0)
			return Validity.MISSING_DAY_OF_WEEK;
		return Validity.VALID;
	}

	private Validity checkDailyValidity()
	{
		return Validity.VALID;
	}

	/**
	 * Searches from the last processed date. The argument only decides, by being null or not,
	 * which bound the private overload uses.
	 */
	public Date getNextOccurrence(Date afterDate)
	{
		return getNextOccurrence(_lastProcessedDate, afterDate);
	}

	/**
	 * Counts due occurrences from the last processed date up to the end of today by chaining each
	 * found date as the next start. Example: with the default time zone UTC, a daily rule last
	 * processed on a Monday and today a Thursday yields Tuesday, Wednesday and Thursday, so the
	 * count is 3.
	 */
	public int getOccurrenceCountUntilToday()
	{
		Date currentDate = new Date();
		Date nextDate = getNextOccurrence(_lastProcessedDate, currentDate);
		int count = 0;
		while(nextDate != null)
		{
			count++;
			nextDate = getNextOccurrence(nextDate, currentDate);
		}
		return count;
	}

	/**
	 * The value of a non-null untilDate is not read: the bound becomes 23:59:59 today in the
	 * default time zone, while null gives now plus two months. The day calendars are UTC and
	 * before() compares instants, so both sides lie on the same time line. NEVER falls through to
	 * null.
	 */
	private Date getNextOccurrence(Date afterDate, Date untilDate)
	{
		Calendar untilCalendar;
		if(untilDate == null)
		{
			untilCalendar = Calendar.getInstance();
			untilCalendar.add(Calendar.MONTH, 2);
		}
		else
		{
			untilCalendar = Calendar.getInstance();
			untilCalendar.set(Calendar.HOUR_OF_DAY, 23);
			untilCalendar.set(Calendar.MINUTE, 59);
			untilCalendar.set(Calendar.SECOND, 59);
		}

		switch (_type)
		{
			case MONTHLY:
				return getNextMonthlyOccurrence(afterDate, untilCalendar);
			case WEEKLY:
				return getNextWeeklyOccurrence(afterDate, untilCalendar);
			case DAILY:
				return getNextDailyOccurrence(afterDate, untilCalendar);
		}

		return null;
	}

	private Date getNextMonthlyOccurrence(Date afterDate, Calendar untilDate)
	{
		switch (_monthly.dayOfWeekOccurrence)
		{
			case NONE:
				return getNextMonthlyDaysOfMonthOccurrence(afterDate, untilDate);
			case FIRST_OF_MONTH:
			case FIRST_FROM:
				return getNextMonthlyFirstOfOccurrence(afterDate, untilDate);
			case LAST_OF_MONTH:
			case LAST_UNTIL:
				return getNextMonthlyLastOfOccurrence(afterDate, untilDate);
		}
		return null;
	}

	/**
	 * Returns the first day after afterDate whose day of month is in the set. Example: with the
	 * set {31}, April 30 is the last day of April and day 31 is found in the tail loop, so April
	 * 30 is returned; in May the 31st itself matches.
	 */
	public Date getNextMonthlyDaysOfMonthOccurrence(Date afterDate, Calendar untilDate)
	{
		Calendar calendar = GetNextDayFrom(afterDate);

		// Each pass advances one day, so the loop ends at the bound; an empty set gives null.
		while(calendar.before(untilDate))
		{
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			if(_monthly.daysOfMonth.isDaySet(currentDay))
				return calendar.getTime();

			// On the last day of a short month, days missing from that month fall on it.
			if(currentDay == lastDayOfMonth)
			{
				for(int nextDate = currentDay + 1; nextDate <= 31; ++nextDate)
				{
					if(_monthly.daysOfMonth.isDaySet(nextDate))
						return calendar.getTime();
				}
			}

			calendar.add(Calendar.DATE, 1);
		}

		return null;
	}

	/**
	 * Finds requiredDate, then the first matching weekday on or after it, and returns it when it
	 * lies after afterDate. The search starts on the first day of the month, so this month's
	 * occurrence is found even when afterDate is past requiredDate. With FIRST_FROM and dayOfMonth
	 * 31, a 30-day month is never matched and gets no occurrence. From a late start day the weekday
	 * may fall in the next month.
	 */
	public Date getNextMonthlyFirstOfOccurrence(Date afterDate, Calendar untilDate)
	{
		Calendar calendar = GetNextDayFrom(afterDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		while(calendar.before(untilDate))
		{
			int requiredDate = 1;
			if(_monthly.dayOfWeekOccurrence == DayOfWeekOccurrence.FIRST_FROM)
				requiredDate = _monthly.dayOfMonth;

			if(calendar.get(Calendar.DAY_OF_MONTH) == requiredDate)
			{
				// May run past the month end into the next month. It also stops at the bound, in
				// which case the check below returns nothing.
				while(calendar.before(untilDate) && DayOfWeek.FromCalendar(calendar) != _monthly.dayOfWeek)
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				if(calendar.before(untilDate) && calendar.getTime().after(afterDate))
					return calendar.getTime();
			}
			// After a hit that was not after afterDate, scanning continues from the day past that
			// weekday until the next month's requiredDate.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return null;
	}

	/**
	 * Walks forward to the month's target day, the smaller of the bound day and the month length,
	 * then backward to the nearest matching weekday. Example: LAST_UNTIL with dayOfMonth 31
	 * targets the 28th of a 28-day February; LAST_OF_MONTH always targets the last day.
	 */
	public Date getNextMonthlyLastOfOccurrence(Date afterDate, Calendar untilDate)
	{
		Calendar afterCalendar = Calendar.getInstance(_utcTimeZone);
		afterCalendar.setTime(afterDate);
		Calendar calendar = GetNextDayFrom(afterDate);

		while(calendar.before(untilDate))
		{
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			int endOfMonthDate = 31;
			if(_monthly.dayOfWeekOccurrence == DayOfWeekOccurrence.LAST_UNTIL)
				endOfMonthDate = _monthly.dayOfMonth;

			if(currentDay == Math.min(endOfMonthDate, lastDayOfMonth))
			{
				Calendar monthlyCalendar = (Calendar) calendar.clone();

				// The backward walk stops at afterDate, so an already processed weekday is not
				// returned again. If no match lies in between, the forward scan moves on to the
				// next month.
				while(monthlyCalendar.after(afterCalendar))
				{
					if(DayOfWeek.FromCalendar(monthlyCalendar) == _monthly.dayOfWeek)
						return monthlyCalendar.getTime();
					monthlyCalendar.add(Calendar.DAY_OF_MONTH, -1);
				}
			}

			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return null;
	}

	/**
	 * Returns the first day after afterDate whose weekday is in the set; an empty set reaches the
	 * bound and gives null.
	 */
	public Date getNextWeeklyOccurrence(Date afterDate, Calendar untilDate)
	{
		Calendar calendar = GetNextDayFrom(afterDate);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);

		while(calendar.before(untilDate))
		{
			if(_daysOfWeek.isDaySet(DayOfWeek.FromCalendar(calendar)))
				return calendar.getTime();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return null;
	}

	/**
	 * Every day matches, so the result is the next day if it is still before the bound.
	 */
	public Date getNextDailyOccurrence(Date afterDate, Calendar untilDate)
	{
		Calendar calendar = GetNextDayFrom(afterDate);

		if(calendar.before(untilDate))
			return calendar.getTime();

		return null;
	}

	/**
	 * Midnight UTC of the day after afterDate. Dropping the time of day means an occurrence never
	 * falls on the same UTC calendar day as afterDate.
	 */
	private static Calendar GetNextDayFrom(Date afterDate)
	{
		Calendar calendar = Calendar.getInstance(_utcTimeZone);
		calendar.setTime(afterDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Localized text built from string resources; an invalid rule gives an empty string.
	 */
	public String getText(Context context)
	{
		if(checkValidity() != Validity.VALID)
			return "";

		switch (_type)
		{
			case MONTHLY:
				return getMonthlyText(context);
			case WEEKLY:
				return getWeeklyText(context);
			case NEVER:
				return context.getString(R.string.textRecurringOperationTextNever);
			case DAILY:
				return getDailyText(context);
		}
		return "";
	}

	/**
	 * Fixed English wording, used by toString, parallel to the Context variant.
	 */
	public String getText()
	{
		if(checkValidity() != Validity.VALID)
			return "";

		switch (_type)
		{
			case MONTHLY:
				return getMonthlyText();
			case WEEKLY:
				return getWeeklyText();
			case NEVER:
				return "never";
			case DAILY:
				return getDailyText();
		}
		return "";
	}

	private String getMonthlyText(Context context)
	{
		switch (_monthly.dayOfWeekOccurrence)
		{
			case NONE:
				return String.format(context.getString(R.string.textRecurringOperationTextDaysOfMonth), _monthly.daysOfMonth.getText());
			case FIRST_FROM:
				return String.format(context.getString(R.string.textRecurringOperationTextFirstFrom), _monthly.dayOfWeek.getDisplayName(), _monthly.dayOfMonth);
			case LAST_UNTIL:
				return String.format(context.getString(R.string.textRecurringOperationTextLastUntil), _monthly.dayOfWeek.getDisplayName(), _monthly.dayOfMonth);
			case FIRST_OF_MONTH:
				return String.format(context.getString(R.string.textRecurringOperationTextFirstOfMonth), _monthly.dayOfWeek.getDisplayName());
			case LAST_OF_MONTH:
				return String.format(context.getString(R.string.textRecurringOperationTextLastOfMonth), _monthly.dayOfWeek.getDisplayName());
		}
		return "";
	}

	private String getMonthlyText()
	{
		switch (_monthly.dayOfWeekOccurrence)
		{
			case NONE:
				return String.format("every %1$s of the month", _monthly.daysOfMonth.getText());
			case FIRST_FROM:
				return String.format("every first %1$s since the %2$d of the month", _monthly.dayOfWeek.getDisplayName(), _monthly.dayOfMonth);
			case LAST_UNTIL:
				return String.format("every last %1$s until the %2$d of the month", _monthly.dayOfWeek.getDisplayName(), _monthly.dayOfMonth);
			case FIRST_OF_MONTH:
				return String.format("every first %1$s of the month", _monthly.dayOfWeek.getDisplayName());
			case LAST_OF_MONTH:
				return String.format("every last %1$s of the month", _monthly.dayOfWeek.getDisplayName());
		}
		return "";
	}

	private String getWeeklyText(Context context)
	{
		return String.format(context.getString(R.string.textRecurringOperationTextDaysOfWeek), _daysOfWeek.getText());
	}

	private String getWeeklyText()
	{
		return String.format("every %1$s", _daysOfWeek.getText());
	}

	private String getDailyText()
	{
		return "everyday";
	}

	private String getDailyText(Context context)
	{
		return context.getString(R.string.textRecurringOperationTextDaily);
	}

	@Override
	public String toString()
	{
		return getText();
	}

	/**
	 * _account must be set first. The recurrence is registered by id in the account's collection,
	 * and insertIntoDb decides whether a database write follows.
	 */
	@Override
	public void addToData(boolean insertIntoDb)
	{
		_account.getRecurrences().add(this);
		if(insertIntoDb)
			insertOrUpdateDb();
		invalidate();
		_isInData = true;
	}

	@Override
	public DataObject.CheckError check()
	{
		return null;
	}

	/**
	 * The parent's link is cleared only while the parent still points here, so a parent that
	 * already holds another recurrence keeps it. Operations created from this recurrence lose that
	 * link but stay in data.
	 */
	@Override
	public void removeFromData()
	{
		if(_parentOperation != null && _parentOperation.getRecurrence() == this)
			_parentOperation.setRecurrence(null);
		_parentOperation = null;

		for(Operation operation : _operations)
		{
			if(operation.getCreationRecurrence() == this)
				operation.setCreatedFromRecurrence(null);
		}

		_account.getRecurrences().remove(this);
		_isInData = false;
	}

	@Override
	public boolean isInData()
	{
		return _isInData;
	}

	/**
	 * Generates operations until no occurrence is left before the end of today. Each pass advances
	 * the last processed date, which is what ends the loop. Returns true if at least one operation
	 * was created.
	 */
	@Override
	public boolean calculate()
	{
		boolean ret = false;

		if(_readyToCalculate && _parentOperation != null && _account != null && _account.hasWriteAccess())
		{
			while(createNextOccurrenceOperation() != null)
				ret = true;
		}

		return ret;
	}

	/**
	 * Copies the occurrence's year, month and day into the clone's date but keeps the parent's
	 * time of day, all read in UTC. Example: a parent at 10:30 UTC on the 3rd and an occurrence on
	 * the 17th give 10:30 UTC on the 17th.
	 */
	private Operation createNextOccurrenceOperation()
	{
		// The Date passed here only selects the end-of-today bound.
		Date nextDate = getNextOccurrence(new Date());
		if(nextDate != null)
		{
			Operation clone = _parentOperation.cloneToData(_parentOperation.getAccount());

			Calendar nextCalendar = Calendar.getInstance(_utcTimeZone);
			nextCalendar.setTime(nextDate);
			Calendar operationCalendar = Calendar.getInstance(_utcTimeZone);
			operationCalendar.setTime(clone.getDate());
			operationCalendar.set(Calendar.YEAR, nextCalendar.get(Calendar.YEAR));
			operationCalendar.set(Calendar.MONTH, nextCalendar.get(Calendar.MONTH));
			operationCalendar.set(Calendar.DAY_OF_MONTH, nextCalendar.get(Calendar.DAY_OF_MONTH));
			clone.setDate(operationCalendar.getTime());

			clone.setCreatedFromRecurrence(this);
			clone.setDataUpdated();
			// The clone's date becomes the new search start, so the next call finds a later day.
			setLastProcessedDate(clone.getDate());
			setDataUpdated();
			insertOrUpdateDb();
			return clone;
		}
		return null;
	}

	/**
	 * A recurrence without a parent operation is marked for database removal before the action
	 * runs. If it is no longer in the database afterwards, it also leaves its account's data and
	 * true is returned, which tells Recurrences.saveToDb that the collection changed.
	 */
	@Override
	public boolean saveToDb(SQLiteDatabase db)
	{
		boolean ret;

		if(getParentOperation() == null)
			removeFromDb();

		DbRecurrence.executeDbAction(db, this);

		if(!isInDb())
		{
			removeFromData();
			ret = true;
		}
		else
			ret = false;

		return ret;
	}

	@Override
	public boolean invalidate()
	{
		return true;
	}

	/**
	 * Makes the version equal to the account's sync version, so buildPatch skips this recurrence
	 * until setDataUpdated runs again.
	 */
	public void updateSyncVersion()
	{
		_version = _account.getSyncVersion();

		if(isInDb())
			insertOrUpdateDb();
	}

	/**
	 * Takes its version from the account's incrementVersion; buildPatch includes the recurrence
	 * while that value exceeds the account's sync version.
	 */
	public void setDataUpdated()
	{
		_version = _account.incrementVersion();
	}

	public void saveToExternalDb(SQLiteDatabase db)
	{
		DbRecurrence.insertToExternalDb(db, this);
	}

	/**
	 * Only recurrences changed since the last sync and attached to an operation are sent.
	 */
	public void buildPatch(Protos.Patch.Builder patchBuilder)
	{
		if(_version > _account.getSyncVersion() && getParentOperation() != null)
			patchBuilder.addRecurrence(buildProtoc());
	}

	/**
	 * Enums go out as ordinals, the id as its two 64-bit halves and the date as epoch
	 * milliseconds; the last processed date must be set.
	 */
	public Protos.Recurrence buildProtoc()
	{
		Protos.Recurrence.Builder recurrenceBuilder = Protos.Recurrence.newBuilder();
		recurrenceBuilder.setIdMostSignificantBits(getId().getMostSignificantBits());
		recurrenceBuilder.setIdLeastSignificantBits(getId().getLeastSignificantBits());
		recurrenceBuilder.setType(getType().ordinal());
		recurrenceBuilder.setDaysOfMonth(getMonthlyData().daysOfMonth.getInt());
		recurrenceBuilder.setDayOfWeekOccurrence(getMonthlyData().dayOfWeekOccurrence.ordinal());
		recurrenceBuilder.setDayOfWeek(getMonthlyData().dayOfWeek.ordinal());
		recurrenceBuilder.setDayOfMonth(getMonthlyData().dayOfMonth);
		recurrenceBuilder.setDaysOfWeek(getDaysOfWeek().getInt());
		recurrenceBuilder.setLastProcessedDate(getLastProcessedDate().getTime());
		return recurrenceBuilder.build();
	}

	/**
	 * Checks every ordinal before touching any field, so out-of-range input returns false and
	 * leaves the object unchanged. Example: with four Type constants, a type of 4 is rejected. On
	 * success the fields are replaced and written to the database; parent, account and id are not
	 * taken from the message.
	 */
	public boolean parseProtoc(Protos.Recurrence recurrenceProto)
	{
		int type = recurrenceProto.getType();
		int dayOfWeekOccurrence = recurrenceProto.getDayOfWeekOccurrence();
		int dayOfWeek = recurrenceProto.getDayOfWeek();
		if(!isOrdinalInRange(type, Type.values().length) ||
				!isOrdinalInRange(dayOfWeekOccurrence, DayOfWeekOccurrence.values().length) ||
				!isOrdinalInRange(dayOfWeek, DayOfWeek.values().length))
			return false;

		setType(Type.values()[type]);
		getMonthlyData().daysOfMonth.setInt(recurrenceProto.getDaysOfMonth());
		getMonthlyData().dayOfWeekOccurrence = DayOfWeekOccurrence.values()[dayOfWeekOccurrence];
		getMonthlyData().dayOfWeek = DayOfWeek.values()[dayOfWeek];
		getMonthlyData().dayOfMonth = recurrenceProto.getDayOfMonth();
		getDaysOfWeek().setInt(recurrenceProto.getDaysOfWeek());
		setLastProcessedDate(new Date(recurrenceProto.getLastProcessedDate()));
		insertOrUpdateDb();
		invalidate();
		return true;
	}

	private static boolean isOrdinalInRange(int ordinal, int count)
	{
		return ordinal >= 0 && ordinal < count;
	}

	/**
	 * All day arithmetic here uses UTC, so a date's day and weekday do not depend on the device
	 * time zone; only the end-of-today bound uses the default zone.
	 */
	private static TimeZone _utcTimeZone = TimeZone.getTimeZone("UTC");
}
