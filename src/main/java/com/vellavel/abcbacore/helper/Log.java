package com.vellavel.abcbacore.helper;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application log: each line goes to logcat and, once setContext has run, to log.txt in the log
 * directory of FileManager. The file is cut to its last half when it grows past MAX_SIZE.
 */
public class Log
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private static final String TAG       = "ABCBA";
    private static final String FILE_NAME = "log.txt";
    private static final long   MAX_SIZE  = 512 * 1024;

    private static Context          _context    = null;
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    public static void setContext(Context iContext)
    {
        _context = iContext;
    }

    public static synchronized void add(String iMessage)
    {
        android.util.Log.i(TAG, iMessage);
        if (_context == null)
        {
            return;
        }
        File file = FileManager.getFile(FileManager.Directory.DIR_LOG, FILE_NAME);
        if (file != null)
        {
            try
            {
                if (file.length() > MAX_SIZE)
                {
                    FileManager.truncateBegin(file, 50);
                }
                FileWriter writer = new FileWriter(file, true);
                try
                {
                    writer.write(_dateFormat.format(new Date()) + " " + iMessage + System.getProperty("line.separator"));
                }
                finally
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                android.util.Log.e(TAG, "cannot write the log file", e);
            }
        }
    }

    /**
     * Moves log.txt from the old shared directory (FileManager.getDirOld) to the app's log
     * directory, unless a log already exists there.
     */
    public static synchronized void migrateFromOldDirToNewDir()
    {
        File oldFile = new File(FileManager.getDirOld(), FILE_NAME);
        File newFile = FileManager.getFile(FileManager.Directory.DIR_LOG, FILE_NAME);
        if (oldFile.exists() && newFile != null && !newFile.exists())
        {
            oldFile.renameTo(newFile);
        }
    }
}
