/*
 * Unlocks the app when a broadcast carries a key equal to the MD5 hex digest of a fixed prefix
 * joined with the app's unlock key, then shows ActThanks. The thanks screen opens only if the keys
 * match and setLocked(false) returns true, because the && stops before setLocked when they differ.
 */
package com.vellavel.abcbacore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.abcbacore.ActThanks;
import com.vellavel.abcbacore.AppAbcba;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RcvUnlock extends BroadcastReceiver {
    public RcvUnlock() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppAbcba app = (AppAbcba)context.getApplicationContext();
        String md5 = md5("AbcbaUnlock3.9.1" + app.getUnlockKey());
        String key = intent.getExtras().getString("key");
        if (md5.equals(key) && app.setLocked(false)) {
            Intent started = new Intent(context, ActThanks.class);
            // A receiver has no activity task of its own, so starting an activity from its Context
            // needs FLAG_ACTIVITY_NEW_TASK.
            started.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(started);
        }
    }

    /**
     * Hashes the platform-default bytes of s and writes each digest byte as lowercase hex.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
