/*
 * Static helpers for app files, with all state static and shared across the process. setContext
 * must run first; after that getDir(Directory) maps each Directory to a subfolder of the app's
 * external files directory, creating and caching it on first use. getSecureFile and getFile build
 * File paths inside those folders, and deleteTemporaryFiles empties the tmp folder. The remaining
 * methods copy, truncate, share and read files.
 */
package com.vellavel.abcbacore.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.vellavel.abcbacore.AppAbcba;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileManager {

    /**
     * getDir maps each constant to a subfolder name: log, receipts or tmp.
     */
    public enum Directory {
        DIR_LOG,
        DIR_RECEIPTS,
        DIR_TMP
    }

    public static void setContext(Context iContext) {
        _context = iContext;
    }

    public static File getDirOld() {
        return new File(Environment.getExternalStorageDirectory() + File.separator + "abcba");
    }

    /**
     * Uses the first entry of getExternalFilesDirs, the primary external storage location, and
     * returns null when the array is empty.
     */
    public static File getDir(String iSubDirectory) {
        File dir = null;
        File[] dirs = ContextCompat.getExternalFilesDirs(_context, iSubDirectory);
        if (dirs.length > 0) {
            dir = dirs[0];
        }
        return dir;
    }


    /**
     * Returns null before setContext is called or when no directory is available. The first
     * non-null result is cached in its field, and mkdirs runs once at that point. A null result is
     * not cached, so the lookup is retried on the next call.
     */
    public static File getDir(Directory iDirectory) {
        if (_context != null) {
            switch (iDirectory) {
                case DIR_LOG:
                    if (_dirLog == null) {
                        _dirLog = getDir("log");
                        if (_dirLog != null) {
                            _dirLog.mkdirs();
                        }
                    }
                    if (_dirLog != null) {
                        return _dirLog;
                    }
                    break;
                case DIR_RECEIPTS:
                    if (_dirReceipts == null) {
                        _dirReceipts = getDir("receipts");
                        if (_dirReceipts != null) {
                            _dirReceipts.mkdirs();
                        }
                    }
                    if (_dirReceipts != null) {
                        return _dirReceipts;
                    }
                    break;
                case DIR_TMP:
                    if (_dirTmp == null) {
                        _dirTmp = getDir("tmp");
                        if (_dirTmp != null) {
                            _dirTmp.mkdirs();
                        }
                    }
                    if (_dirTmp != null) {
                        return _dirTmp;
                    }
                    break;
            }
        }
        return null;
    }

    public static void deleteTemporaryFiles() {
        // First: delete old directory if exists
        File lOldDir = getDirOld();
        if (lOldDir.exists()) {
            lOldDir.delete();
        }
        // Second: delete tmp files
        File lTmpDir = getDir(Directory.DIR_TMP);
        if (lTmpDir != null) {
            if (lTmpDir.exists()) {
                File[] lFilesInDir = lTmpDir.listFiles();
                if (lFilesInDir != null) {
                    // Only plain files are deleted; subdirectories of tmp and their contents stay.
                    for (File file : lFilesInDir) {
                        if (!file.isDirectory()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the name from optional date and time prefixes plus the cleaned name; name "a:b?" with
     * extension "pdf" and both flags gives yyMMdd_HHmmss_ab.pdf. The file itself is not created.
     * Returns null when the directory cannot be resolved.
     */
    public static File getSecureFile(Directory iDirectory, String iName, String iExtension, boolean iAddDate, boolean iAddTime) {
        String strFileName = "";
        if (iAddDate) {
            Calendar calendar = Calendar.getInstance();
            strFileName += _fileDateFormat.format(calendar.getTime()) + "_";
        }
        if (iAddTime) {
            Calendar calendar = Calendar.getInstance();
            strFileName += _fileTimeFormat.format(calendar.getTime()) + "_";
        }
        // Removing separators, control whitespace and other reserved characters keeps the name a
        // single path component.
        strFileName += iName.replaceAll(_regex, "").trim();
        File dir = getDir(iDirectory);
        if (dir != null) {
            return new File(dir.getAbsolutePath() + File.separator + strFileName + "." + iExtension);
        } else {
            return null;
        }
    }

    public static File getFile(Directory iDirectory, String iFileFullName) {
        File dir = getDir(iDirectory);
        if (dir != null) {
            return new File(dir.getAbsolutePath() + File.separator + iFileFullName);
        } else {
            return null;
        }
    }

    public static void copy(File fileToCopy, File newFile) throws IOException {
        FileInputStream ins = new FileInputStream(fileToCopy);
        try {
            copy(ins, newFile);
        } finally {
            ins.close();
        }
    }

    /**
     * This method closes the given stream on success and on failure; the closes in the finally
     * block repeat those on the success path.
     */
    public static void copy(InputStream in, File newFile) throws IOException {
        OutputStream out = new FileOutputStream(newFile);
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        finally {
            in.close();
            out.close();
        }
    }

    /**
     * Rewrites the file through a sibling ".tmp" file that replaces it by rename, and returns the
     * rename's result. With 100 kept the threshold is 0 and every line stays; with 0 kept, only
     * lines whose running length reaches the full file length stay.
     */
    public static boolean truncateBegin(File iFile, int iPercentKept) throws IOException {
        // Example: 1000 bytes with 25 kept gives a threshold of 750. Lines are dropped until the
        // running length reaches 750, and that line and all later ones are kept. Lengths count
        // chars plus the platform separator, and every line is rewritten with that separator.
        long percentSize = iFile.length() * (100 - iPercentKept) / 100;
        String lineSeparator = System.getProperty("line.separator");
        File fileTmp = new File(iFile.getAbsolutePath() + ".tmp");
        BufferedReader reader = new BufferedReader(new FileReader(iFile));
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileTmp));
            try {
                String nextLine;
                long currentSize = 0;
                while ((nextLine = reader.readLine()) != null) {
                    String lineToWrite = nextLine + lineSeparator;
                    currentSize += lineToWrite.length();
                    if (currentSize >= percentSize) {
                        writer.write(lineToWrite);
                    }
                }
            } finally {
                writer.close();
            }
        } finally {
            reader.close();
        }
        return fileTmp.renameTo(iFile);
    }

    /**
     * The application context must be an AppAbcba, and its authority must match a FileProvider
     * declared in the app, because FileProvider rejects unknown authorities.
     */
    public static Uri getUriForFile(Context iContext, File iFile) {
        String fileAuthority = ((AppAbcba)iContext.getApplicationContext()).getFileProviderAuthority();
        return FileProvider.getUriForFile(iContext
                , fileAuthority
                , iFile);
    }

    /**
     * Sizes the buffer from the file length and fills it with one read. On error the stack trace
     * is printed and the buffer is returned as it stands.
     */
    public static byte[] getContent(File iFile) {
        byte[] content = new byte[(int)iFile.length()];
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(iFile));
            try {
                inputStream.read(content, 0, content.length);
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return content;
    }

    private static File _dirLog = null;
    private static File _dirReceipts = null;
    private static File _dirTmp = null;
    /**
     * Character class of what getSecureFile removes from names: slash, newline, carriage return,
     * tab, form feed, backtick, question mark, asterisk, backslash, angle brackets, pipe, double
     * quote and colon.
     */
    private static String _regex = "[/\\n\\r\\t\\f`\\?\\*\\\\<>\\|\":]";
    /**
     * Date and time patterns for the name prefixes, formatted with the default locale.
     */
    private static SimpleDateFormat _fileDateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
    private static SimpleDateFormat _fileTimeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
    private static Context _context = null;

}
