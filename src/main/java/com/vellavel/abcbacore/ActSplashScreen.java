/*
 * Shows the app version while one-time data initialization runs on a background thread, then
 * closes itself. start opens the screen only when the data is not yet initialized and app.lockInit
 * returns true. The worker thread calls app.unlockInit after its steps, whether or not it had
 * anything to initialize, and then finishes the activity.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.Log;

public class ActSplashScreen extends Activity
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private TextView _textVersion;

    //------------------------------------------------------------------------------------------------------------------
    // Activity implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash_screen);

        AppAbcba app = (AppAbcba)getApplication();
        _textVersion = (TextView)findViewById(R.id.textVersion);
        final String finalVersionName = app.getVersionName();
        // The version name is formatted into the textVersion string resource.
        _textVersion.setText(String.format(getString(R.string.textVersion), finalVersionName));
        final ActSplashScreen thisActivity = this;

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // isInitialized is checked again inside the thread, so a run that finds the data
                // already loaded skips straight to unlockInit. Log and receipt migrations and
                // temporary-file cleanup run before initFromDb, and deleteUnusedFiles and
                // checkIsLocked run only after it.
                AbcbaData data = app.getUnititializedData();
                if (!data.isInitialized()) {
                    Log.migrateFromOldDirToNewDir();
                    Log.add("Starting ABCBA " + finalVersionName);
                    data.fillInPhoneContactList();
                    Receipt.migrateFromOldToNewDirectory();
                    Receipt.migrateExtensionToAbcbaExtension();
                    FileManager.deleteTemporaryFiles();
                    data.initFromDb();
                    data.getReceipts().deleteUnusedFiles();
                    app.checkIsLocked();
                }
                app.unlockInit();
                // finish is called from the worker thread once initialization is done.
                thisActivity.finish();
            }
        }).start();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    public static void start(Activity activity)
    {
        AppAbcba app = (AppAbcba)activity.getApplication();
        // When the data is already initialized, or lockInit returns false, no splash screen is
        // started.
        if (!app.getUnititializedData().isInitialized()) {
            // Launch the splash screen to run the data initialization
            if (activity != null && app.lockInit()) {
                Intent intent = new Intent(activity, ActSplashScreen.class);
                activity.startActivity(intent);
            }
        }
    }
}
