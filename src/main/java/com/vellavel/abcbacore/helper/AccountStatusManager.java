/*
 * Keeps a persistent queue of account UUIDs that need an update, plus two flags, in a private
 * SharedPreferences file. Entries are stored under the keys account0, account1 and so on, with the
 * queue length under count. addAccount appends an entry and raises the need-update flag, while
 * pullAccountList drains the queue and clears that flag. The GCM-check flag is separate and is
 * only read or written directly.
 */
package com.vellavel.abcbacore.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountStatusManager {
    private static  String CLASS_NAME = "AccountStatusManager";
    private static String PREF_COUNT = "count";
    private static String PREF_ACCOUNT = "account";
    private static String PREF_NEED_UPDATE = "need";
    private static String PREF_NEED_GCM_CHECK = "gcmCheck";

    public static List<UUID> pullAccountList(Context context) {
        List<UUID> listUUID = new ArrayList<>();
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int count = sharedPref.getInt(PREF_COUNT, 0);
        for (int i = 0; i < count; i++) {
            String strUUID = sharedPref.getString(PREF_ACCOUNT + i, "");
            // Empty slots are skipped. A non-empty value that is not in UUID form makes
            // UUID.fromString throw before the queue is reset.
            if (strUUID.length() > 0) {
                listUUID.add(UUID.fromString(strUUID));
            }
        }
        // Resetting the count drains the queue without removing the old keys; the next addAccount
        // overwrites them starting from index 0.
        editor.putInt(PREF_COUNT, 0);
        editor.putBoolean(PREF_NEED_UPDATE, false);
        editor.commit();

        return listUUID;
    }

    public static void addAccount(Context context, UUID uuid) {
        addAccount(context, uuid.toString());
    }

    public static void addAccount(Context context, String strUUID) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int count = sharedPref.getInt(PREF_COUNT, 0);

        // Example: with count 2, the UUID is written under account2 and count becomes 3.
        editor.putString(PREF_ACCOUNT + count, strUUID);
        editor.putInt(PREF_COUNT, count + 1);
        editor.putBoolean(PREF_NEED_UPDATE, true);
        editor.commit();
    }

    public static boolean getNeedUpdate(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREF_NEED_UPDATE, false);
    }

    public static void setNeedUpdate(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        // The flag is written only when it is not already set, which avoids a needless commit.
        if (!sharedPref.getBoolean(PREF_NEED_UPDATE, false)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_NEED_UPDATE, true);
            editor.commit();
        }
    }

    public static boolean getNeedGcmCheck(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREF_NEED_GCM_CHECK, false);
    }

    public static void setNeedGcmCheck(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_NEED_GCM_CHECK, b);
        editor.commit();
    }
}
