/*
 * Central application object: it loads the stored preferences into static flags at startup and
 * holds the shared data, editors, current account and a one-slot parameter that screens reach
 * through the application. The lock state comes from a one-line file. `checkIsLocked` compares it
 * with an MD5 key built from device build fields and the current week. If they differ, it raises a
 * stored lock counter, builds an unlock key from the version name and today's date, and launches
 * the installed unlock package with that key. `lockInit`, `waitForInit` and `unlockInit` let only
 * one caller run initialization while others poll until the data reports itself initialized.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.AccountEditor;
import com.vellavel.abcbacore.business.CategoryEditor;
import com.vellavel.abcbacore.business.CurrencyEditor;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.OperationEditor;
import com.vellavel.abcbacore.business.RecurrenceEditor;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.GcmManager;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AppAbcba extends MultiDexApplication {
	/**
	 * Single private preferences file holding `sortAsc`, `firstLaunch`, `smsAlternative`, `locked`
	 * and `lockCount`.
	 */
	public static final String PREFS_NAME = "abcbaPreferences";

	public static final int MAX_FREE_OPERATION_COUNT = 40;

	public static final int ACT_EXPENSE_PICKER = 0;
	public static final int ACT_NEW_FRIEND = 1;
	public static final int ACT_CATEGORY_PICKER = 2;
	public static final int ACT_NEW_CATEGORY = 3;
	public static final int ACT_CALCULATOR = 4;
	public static final int ACT_CAMERA = 5;
	public static final int ACT_PICK_PHOTO = 6;
	public static final int ACT_PICK_PDF = 7;
	public static final int ACT_DOWNLOAD_RATE = 8;
	public static final int ACT_EDIT_RECURRENCE = 9;
	public static final int ACT_NEW_RECURRENCE = 10;

	public static final int RES_UNKNOWN = 0;
	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 2;

	public static final int DIALOG_DATE_ID = 0;

	public static final float DIM_AMOUNT = 0.85f;

	private AbcbaData _data = null;
	/**
	 * `getRandomAccountIcon` draws uniformly from these names, so every entry must be a usable
	 * icon name.
	 */
	private String[] _accountIcons = {"at", "baby", "babybottle", "bank", "basket", "beauty", "beer",
			"bell", "bicycle", "birthday", "boat", "bus", "camera", "camping", "car", "cash",
			"child", "clothes", "cocktail", "coffee", "computer", "concert", "contact", "cookieman",
			"culture", "dollar", "dragon", "education", "egg", "electricity",
			"environment", "fire", "fish", "flower", "fuel", "full", "gift",
			"golf", "health", "home", "hook", "hotel", "houx", "idea", "insurance",
			"luggage", "media", "metro", "mobile", "montain", "olympics", "parasol",
			"pets", "phone", "plane", "powerboat", "pram", "propellir",
			"question", "resto", "rooster", "rugby", "run", "secateur", "server",
			"settings", "sheriff", "shoes", "shoppingbag", "shoppingcart", "ski",
			"snow", "snowman", "soccer", "sofa", "stationery", "sun", "surf",
			"surveillance", "swim", "swimmingpool", "temperature", "tennis",
			"theater", "toolbox", "tools", "tourism", "train", "tram", "tree",
			"trekking", "tv", "volley", "water", "waterdrop", "wateringcan",
			"wedding", "wind", "wine", "work", "works"};
	private String[] _categoryIcons = {"at", "baby", "babybottle", "bank", "basket", "beauty", "beer",
			"bell", "bicycle", "birthday", "boat", "bus", "camera", "camping", "car", "cash",
			"child", "clothes", "cocktail", "coffee", "computer", "concert", "contact", "cookieman",
			"culture", "dollar", "dragon", "education", "egg", "electricity",
			"environment", "fire", "fish", "flower", "fuel", "full", "gift",
			"golf", "health", "home", "hook", "hotel", "houx", "idea", "insurance",
			"luggage", "media", "metro", "mobile", "montain", "olympics", "parasol",
			"pets", "phone", "plane", "powerboat", "pram", "propellir",
			"question", "resto", "rooster", "rugby", "run", "secateur", "server",
			"settings", "sheriff", "shoes", "shoppingbag", "shoppingcart", "ski",
			"snow", "snowman", "soccer", "sofa", "stationery", "sun", "surf",
			"surveillance", "swim", "swimmingpool", "temperature", "tennis",
			"theater", "toolbox", "tools", "tourism", "train", "tram", "tree",
			"trekking", "tv", "volley", "water", "waterdrop", "wateringcan",
			"wedding", "wind", "wine", "work", "works"};

	/**
	 * One editor of each kind for the whole process; they live as long as the application and are
	 * shared by every screen.
	 */
	private Account _currentAccount = null;
	private AccountEditor _accountEditor = new AccountEditor();
	private FriendEditor _friendEditor = new FriendEditor();
	private OperationEditor _operationEditor = new OperationEditor();
	private CategoryEditor _categoryEditor = new CategoryEditor();
	private CurrencyEditor _currencyEditor = new CurrencyEditor();
	private RecurrenceEditor _recurrenceEditor = new RecurrenceEditor();

	/**
	 * Static so the static getters can answer without a Context; `onCreate` fills them from
	 * preferences before any screen runs.
	 */
	private static boolean _sortAsc;
	private static boolean _firstLaunch;
	private static boolean _smsAlternative;

	private UpdateManager _updateManager;
	private GcmManager _gcmManager = null;

	/**
	 * One slot only: each `setParam` replaces the previous object, which stays until the next set.
	 */
	private Object _param = null;

	private String _unlockKey = "";
	/**
	 * Starts locked; only `setLocked` and the unlocked branch of `incrementLockCount` change it.
	 */
	private boolean _locked = true;

	/**
	 * Marks an initialization in progress; it is set by `lockInit` and cleared by `unlockInit`.
	 */
	private boolean _initializing = false;

	public AppAbcba() {
		// The static helpers receive this application as their context before the data and update
		// manager are built from it.
		FileManager.setContext(this);
		Log.setContext(this);
		this._data = new AbcbaData(this);
		this._updateManager = new UpdateManager(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Mode 0 is `MODE_PRIVATE`; the defaults mean a fresh install is descending-sorted, on its
		// first launch and not using the alternative SMS method.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		AppAbcba._sortAsc = settings.getBoolean("sortAsc", false);
		AppAbcba._firstLaunch = settings.getBoolean("firstLaunch", true);
		AppAbcba._smsAlternative = settings.getBoolean("smsAlternative", false);
		_gcmManager = new GcmManager(this);
	}

	public String getVersionName() {
		try {
			// Returns an empty string if the package manager cannot find this package.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean isMigrateToProAvailable(Activity act) {
		// True only when this app is not the unlock package itself and that package is installed,
		// so it has a launch intent.
		return !this.getPackageName().equals("com.vellavel.abcbaunlock") &&
				this.getAbcbaUnlockIntent() != null;
	}

	public String getFileProviderAuthority() {
		return getPackageName() + ".provider";
	}

	public boolean isBrokenSamsungDevice() {
		// Matches one manufacturer name, case-insensitively, on API 21 and 22 only.
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= 21 &&
				Build.VERSION.SDK_INT <= 22);
	}

	public boolean isAbcbaOnTop() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Asks for just the single most recent task; an empty list is reported as not on top.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty())
			return taskInfo.get(0).topActivity.getPackageName().equals(getPackageName());
		return false;
	}

	/* UpdateManager */
	public UpdateManager getUpdateManager() {
		return this._updateManager;
	}

	/* Gcm manager */
	public GcmManager getGcmManager() {
		return _gcmManager;
	}

	/* Sort Options */
	public static boolean isSortAscending() {
		return AppAbcba._sortAsc;
	}

	/**
	 * Changes only the in-memory flag; the next `onCreate` restores the persisted value.
	 */
	public static void setTemporarySortAscending(boolean asc) {
		AppAbcba._sortAsc = asc;
	}

	public void setSortAscending(boolean asc) {
		AppAbcba._sortAsc = asc;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sortAsc", AppAbcba._sortAsc);
		// `commit` writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	/* First launch */
	public static boolean isFirstLaunch() {
		return AppAbcba._firstLaunch;
	}

	public void setNotAnymoreFirstLaunch() {
		AppAbcba._firstLaunch = false;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstLaunch", AppAbcba._firstLaunch);
		editor.commit();
	}

	/* SMS alternative sending method */
	public static boolean isSmsAlternative() {
		return AppAbcba._smsAlternative;
	}

	public void setSmsAlternative(boolean isAlternative) {
		AppAbcba._smsAlternative = isAlternative;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("smsAlternative", AppAbcba._smsAlternative);
		editor.commit();
	}

	/* AbcbaData */
	public AbcbaData getUnititializedData() {
		return this._data;
	}

	public AbcbaData getData(Activity act) {
		// The splash screen is started only when an activity is given, and the data is returned at
		// once either way, possibly still uninitialized.
		if (!this._data.isInitialized() && act != null)
			ActSplashScreen.start(act);
		return this._data;
	}

	public String[] getAccountIcons() {
		return this._accountIcons;
	}

	public String getRandomAccountIcon() {
		Random r = new Random();
		// `nextInt(length)` yields an index from 0 to length-1, so it never goes out of bounds.
		return this._accountIcons[ r.nextInt(this._accountIcons.length) ];
	}

	public String[] getCategoryIcons() {
		return this._categoryIcons;
	}

	public String getRandomCategoryIcon() {
		Random r = new Random();
		return this._categoryIcons[ r.nextInt(this._categoryIcons.length) ];
	}

	/* Models */
	public Account getCurrentAccount() {
		return this._currentAccount;
	}

	public void setCurrentAccount(Account account) {
		this._currentAccount = account;
	}

	/* Editors */
	public AccountEditor getAccountEditor() {
		return _accountEditor;
	}

	public FriendEditor getFriendEditor() {
		return _friendEditor;
	}

	public OperationEditor getOperationEditor() {
		return _operationEditor;
	}

	public CategoryEditor getCategoryEditor() {
		return _categoryEditor;
	}

	public CurrencyEditor getCurrencyEditor() {
		return _currencyEditor;
	}

	public RecurrenceEditor getRecurrenceEditor() {
		return _recurrenceEditor;
	}

	/* Parameter */
	public Object getParam() {
		return this._param;
	}

	public void setParam(Object param) {
		this._param = param;
	}

	/* Unlock */
	public void setUnlockKey(String unlockKey) {
		this._unlockKey = unlockKey;
	}

	public void setUnlockKey() {
		Calendar cal = Calendar.getInstance();
		String unlockKey;
		try {
			unlockKey = String.format(this.getString(R.string.textVersion),
					this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.add("Unable to calculate unlock key: " + e.getMessage());
			unlockKey = "Version 1.3.0";
		}
		this.setUnlockKey("Abcba " + unlockKey + "." +
				String.valueOf(cal.get(Calendar.MONTH) + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))));
	}

	public String getUnlockKey() {
		return this._unlockKey;
	}

	/**
	 * Returns whether the stored counter had already reached 5 before this call; a missing counter
	 * reads as 5, so the first call on a fresh install returns true.
	 */
	public boolean setLocked(boolean locked) {
		this._locked = locked;

		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		int lockCount = settings.getInt("lockCount", 5);
		boolean lockLimitReached = (lockCount >= 5);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("locked", this._locked);
		// Unlocking resets the counter to 0; locking leaves it as stored.
		if (!this._locked)
			editor.putInt("lockCount", 0);
		editor.commit();

		return lockLimitReached;
	}

	public boolean isLocked() {
		return this._locked;
	}

	public static void showLockedPage(Activity act) {
		Intent intent = new Intent(act, ActLocked.class);
		act.startActivity(intent);
	}

	/* Init */
	public synchronized boolean lockInit() {
		boolean locked = false;
		if (!this._initializing) {
			this._initializing = true;
			locked = true;
		}
		return locked;
	}

	public void waitForInit() {
		// Polls every 500 ms until no initialization is flagged and the data says it is
		// initialized. It loops forever if neither happens, so it should not be called on a thread
		// that initialization needs.
		while (this._initializing || !this._data.isInitialized()) {
			try {
				synchronized (this) {
					wait(500);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void unlockInit() {
		this._initializing = false;
	}

	/* Locked */
	public boolean isLockedInSettings() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		// Reads the persisted flag, which defaults to locked when it was never written.
		return settings.getBoolean("locked", true);
	}

	public void checkIsLocked() {
		// Either unlocks and resets the counter, or counts the failed check and hands a fresh key
		// to the unlock app.
		if (this.checkUnlockFile()) {
			this.setLocked(false);
		}
		else {
			this.incrementLockCount();
			this.setUnlockKey();
			this.callAbcbaUnlock();
		}
	}

	public void incrementLockCount() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		boolean locked = settings.getBoolean("locked", true);
		int lockCount = settings.getInt("lockCount", 5);
		// While the stored state is locked, the counter climbs by one per call and stops at 5; for
		// example 3 becomes 4, and 5 stays 5.
		if (locked) {
			if (lockCount < 5) {
				lockCount++;
				editor.putInt("lockCount", lockCount);
			}
		}
		else {
			// From a stored unlocked state: the counter is reset and the stored flag is flipped
			// back to locked, while the in-memory flag is set unlocked.
			editor.putInt("lockCount", 0);
			editor.putBoolean("locked", true);
			this._locked = false;
		}

		editor.commit();
	}

	public void callAbcbaUnlock() {
		try {
			Intent intent = this.getAbcbaUnlockIntent();
			// Prefers the main unlock package and falls back to the alternate one; the extras
			// carry the key from `setUnlockKey` and a fixed action name.
			if (intent == null)
				intent = this.getAbcbaUnlockForFriendsIntent();
			if (intent != null) {
				intent.putExtra("key", this.getUnlockKey());
				intent.putExtra("action", "abcbaUnlock");
				startActivity(intent);
			}
			else
				Log.add("No unlock activity found");
		}
		catch (Exception ex) {
			Log.add("Unable to verify unlock: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public Intent getAbcbaUnlockIntent() {
		return this.getPackageIntent("com.vellavel.abcbaunlock");
	}

	public Intent getAbcbaUnlockForFriendsIntent() {
		return this.getPackageIntent("com.vellavel.abcbaunlockforfriends");
	}

	public Intent getPackageIntent(String packageName) {
		Intent intent = null;
		try {
			// `getLaunchIntentForPackage` returns null when the package is not installed or has no
			// launcher activity.
			intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
		}
		catch (Exception ex) {
			Log.add("Unable to verify package " + packageName + ": " + ex.getMessage());
			ex.printStackTrace();
		}
		return intent;
	}

	public boolean checkUnlockFile() {
		String unlockFileKey = this.buildUnlockFileKey();
		String unlockFileContent = this.readUnlockFileContent();
		// A missing or empty file counts as locked without logging; only a non-empty mismatch is
		// logged.
		if (!unlockFileContent.isEmpty()) {
			if (unlockFileKey.equals(unlockFileContent))
				return true;
			Log.add("unlockFileContent error");
		}
		return false;
	}

	private String buildUnlockFileKey() {
		Calendar cal = Calendar.getInstance();
		// do not localize
		return this.md5("a" + this.buildPseudoUniqueId() + "b" + String.valueOf(cal.get(Calendar.YEAR)) +
				"c" + String.valueOf(cal.get(Calendar.MONTH)) + "b" + String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)) + "a");
	}

	private String buildPseudoUniqueId() {
		// Concatenates the build fields in a fixed order; reordering them changes every computed
		// key.
		return Build.BOARD +
				Build.BRAND +
				Build.DEVICE +
				Build.DISPLAY +
				Build.HOST +
				Build.ID +
				Build.MANUFACTURER +
				Build.MODEL +
				Build.PRODUCT +
				Build.TAGS +
				Build.TYPE +
				Build.USER +
				Build.TIME;
	}

	public String md5(final String s) {
		String result = "";
		try {
			// Hashes the platform-default byte encoding of the input; on a missing algorithm the
			// result stays empty.
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; ++i)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.add("Error: unable to md5: " + e.getMessage());
		}
		return result;
	}

	public String readUnlockFileContent() {
		File unlockFile = this.getUnlockFile();
		if (unlockFile.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(unlockFile));
				// Only the first line is compared; the rest of the file is ignored.
				String line = br.readLine();
				// an empty file yields no line
				return line != null ? line : "";
			}
			catch (IOException e) {
				Log.add("Error: unable to readUnlockFileContent");
			}
		}
		return "";
	}

	public File getUnlockFile() {
		// The unlock state lives in a file named "cache.tmp" inside the log directory from
		// `FileManager`.
		return FileManager.getFile(FileManager.Directory.DIR_LOG, "cache.tmp");
	}
}
