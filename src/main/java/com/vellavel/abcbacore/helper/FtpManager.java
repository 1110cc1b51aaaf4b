/*
 * Runs three FTP operations against the server an FtpConnection describes: a login test, uploading
 * a local file into the configured directory, and downloading it back. Public entry points reach
 * the private executeQuery either directly, returning a Result on the calling thread, or through a
 * new background thread whose Result goes to the FtpListener on the UI thread. Each operation
 * opens its own FTPClient, connects, checks the greeting reply, logs in with the decrypted
 * password, transfers, logs out and disconnects in a finally block. Both executeQuery methods lock
 * the manager.
 */
package com.vellavel.abcbacore.helper;

import android.app.Activity;

import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpManager
{

    /*================================================================================================
	 * Internal classes
	 *================================================================================================ */
    public static interface FtpListener
    {
        /**
         * Invoked on the UI thread with the outcome of an asynchronous query.
         */
        void onFtpResult( FtpManager.Result r );
    }

    public static enum Result
    {
        R_SUCCESS,
        /**
         * The server refused the transfer or the directory creation, or the downloaded file could
         * not be moved into place.
         */
        R_FAILED,
        /**
         * The connection opened, but the server's greeting reply was not a positive completion.
         */
        R_HOST,
        /**
         * The server refused the user and password.
         */
        R_LOGIN,
        /**
         * Starting value of every operation, left in place when a socket or I/O exception
         * interrupts it.
         */
        R_NETWORK,
        /**
         * Returned only by upload, when the local file does not exist.
         */
        R_FILENOTFOUND
    }

    private enum Query
    {
        Q_TEST,
        Q_UPLOAD,
        Q_DOWNLOAD
    }


    /*================================================================================================
         * Members
	 *================================================================================================ */
    private FtpConnection _settings;
    private FtpListener   _listener;


    /*================================================================================================
     * Functions
	 *================================================================================================ */

    public FtpManager( FtpConnection iConnection, FtpListener iListener )
    {
        // Keeps the reference, so later changes to the FtpConnection apply to subsequent queries.
        _settings = iConnection;
        _listener = iListener;
    }


    public FtpConnection getConnection()
    {
        return _settings;
    }


    /*================================================================================================
     * Public methods
	 *================================================================================================ */
    public void testConnection( final Activity activity, boolean showDialog )
    {
        // A test needs no file, hence null.
        executeQuery( activity, Query.Q_TEST, null, showDialog );
    }

    public void uploadFile( final Activity activity, File iFile, boolean showDialog )
    {
        executeQuery( activity, Query.Q_UPLOAD, iFile, showDialog );
    }

    public Result uploadFileSynchronous( File iFile )
    {
        // Blocks for the whole transfer; Android forbids network access on the main thread, so
        // call this from a worker thread.
        return executeQuery( Query.Q_UPLOAD, iFile );
    }

    public void downloadFile( final Activity activity, File iFile, boolean showDialog )
    {
        executeQuery( activity, Query.Q_DOWNLOAD, iFile, showDialog );
    }

    public Result downloadFileSynchronous( File iFile )
    {
        return executeQuery( Query.Q_DOWNLOAD, iFile );
    }

    /*================================================================================================
     * Private methods
	 *================================================================================================ */

    //=========================================================================================
    // Execute the query in background and report the result on the UI thread
    private synchronized void executeQuery( final Activity iActivity, final Query iQuery, final File iFile, final boolean iShowDialog )
    {
        //Process dialog
        DlgProcessing dlgProcessing = null;
        // The dialog exists only when an activity is given and showDialog is true; the dismiss
        // check below repeats this condition, so it never touches a null dialog.
        if( iActivity != null && iShowDialog )
        {
            dlgProcessing = new DlgProcessing( iActivity );
            dlgProcessing.setText( R.string.dialogSynchronizingEvent );
            dlgProcessing.show();
        }

        // A final copy is needed because the anonymous Runnable can capture only final locals.
        final DlgProcessing dlgProcessing_final = dlgProcessing;

        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the worker thread and takes the manager's lock, so a query started
                // meanwhile waits here until the first one finishes.
                final Result res = executeQuery( iQuery, iFile );

                // The listener call and the dialog dismissal are posted to the UI thread because
                // both may touch views.
                iActivity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Exceptions from the listener or the dismissal are caught here, so they
                        // do not propagate on the UI thread.
                        try
                        {
                            if( _listener != null )
                                _listener.onFtpResult( res );

                            if( iActivity != null && iShowDialog )
                                dlgProcessing_final.dismiss();
                        }
                        catch( Exception e )
                        {
                        }
                    }
                } );

            }
        } ).start();
    }


    //===============================================================================
    private synchronized Result executeQuery( Query query, File iFile )
    {
        Result res = Result.R_NETWORK;

        switch( query )
        {
            case Q_TEST:
                res = ftpTestConnection();

                break;
            case Q_DOWNLOAD:
                res = ftpDownloadFile( iFile );
                break;
            case Q_UPLOAD:
                res = ftpUploadFile( iFile );
                break;
        }

        return res;
    }


    /**********************************************
     * Test if the given configuration works
	 *********************************************/
    public Result ftpTestConnection()
    {
        Result res = Result.R_NETWORK;

        FTPClient ftpClient = new FTPClient();
        try
        {
            ftpClient.connect( _settings.getHost(), _settings.getPort() );
            // An FTP server answers a new connection with a greeting; a reply outside the 2xx
            // range means it refused the session.
            if( !FTPReply.isPositiveCompletion( ftpClient.getReplyCode() ) )
            {
                res = Result.R_HOST;
            }
            else
            {
                // getClearPassword decrypts here; if decryption fails it yields an empty string,
                // and that is sent as the password.
                if( ftpClient.login( _settings.getUser(), _settings.getClearPassword() ) )
                {
                    res = Result.R_SUCCESS;
                    ftpClient.logout();
                }
                else
                    res = Result.R_LOGIN;
            }
        }
        catch( SocketException e )
        {
            e.printStackTrace();
            Log.add( "ERROR: exception while testing FTP: " + e.toString() );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Log.add( "ERROR: exception while testing FTP: " + e.toString() );
        }
        finally
        {
            // Runs on every path, including after an exception, so the socket is released; logout
            // alone does not close it.
            if( ftpClient.isConnected() )
            {
                try
                {
                    ftpClient.disconnect();
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }


	/**********************************************
     * Upload the given file into the configured directory
	 *********************************************/
    public Result ftpUploadFile( File iFile )
    {
        Result res = Result.R_NETWORK;

        // Checked first so that a missing local file yields R_FILENOTFOUND without opening a
        // connection.
        if( iFile.exists() )
        {
            FTPClient ftpClient = new FTPClient();
            try
            {
                ftpClient.connect( _settings.getHost(), _settings.getPort() );
                if( !FTPReply.isPositiveCompletion( ftpClient.getReplyCode() ) )
                {
                    res = Result.R_HOST;
                }
                else
                {
                    if( ftpClient.login( _settings.getUser(), _settings.getClearPassword() ) )
                    {
                        // Sends keep-alive commands on the control connection every 300 seconds
                        // during a long transfer, so it is not dropped as idle.
                        ftpClient.setControlKeepAliveTimeout( 300 ); // set timeout to 5 minutes
                        // Binary type keeps the file's bytes unchanged, where ASCII type could
                        // rewrite line endings.
                        ftpClient.setFileType( FTP.BINARY_FILE_TYPE );
                        ftpClient.setFileTransferMode( FTP.STREAM_TRANSFER_MODE );
                        // Passive mode has the client open the data connection, which works when
                        // the device is behind NAT.
                        ftpClient.enterLocalPassiveMode();
                        //The remote file gets the .jpg extension
                        String dstName = _settings.getDir() + "/" + iFile.getName().replace( ".ajpg", ".jpg" );
                        // In the remote name above, dir "photos" and local file "img1.ajpg" give
                        // "photos/img1.jpg", and every ".ajpg" in the name is replaced. The stream
                        // opened here is closed in the finally below.
                        FileInputStream fis = new FileInputStream( iFile );
                        try
                        {
                        // A refused store is taken to mean the remote directory is missing: the
                        // directory chain is created and the store is tried once more.
                        if( ftpClient.storeFile( dstName, fis ) )
                        {
                            res = Result.R_SUCCESS;
                        }
                        else
                        {
                            // The failed attempt may have read the file: start it again
                            fis.close();
                            // Reopened because the first attempt may have consumed part of the
                            // stream; reusing it would send a truncated file.
                            fis = new FileInputStream( iFile );
                            // createDir returns the outcome of the last makeDirectory it issued,
                            // or false if it issued none, so when every directory already exists
                            // the retry is skipped and R_FAILED results.
                            if( createDir( ftpClient, _settings.getDir() ) )
                            {
                                if( ftpClient.storeFile( dstName, fis ) )
                                {
                                    // The .htaccess is written only in this branch, right after
                                    // the directory was created, and its outcome does not change
                                    // res.
                                    createHtAccess( ftpClient );
                                    res = Result.R_SUCCESS;
                                }
                                else
                                    res = Result.R_FAILED;
                            }
                            else
                                res = Result.R_FAILED;

                        }
                        }
                        finally
                        {
                            // Closes whichever stream fis refers to, which is the reopened one
                            // after a retry.
                            fis.close();
                        }
                        // Logout is reached only after a successful login; the disconnect in the
                        // outer finally runs on every path.
                        ftpClient.logout();
                    }
                    else
                        res = Result.R_LOGIN;
                }
            }
            catch( SocketException e )
            {
                e.printStackTrace();
                Log.add( "ERROR: exception while uploading: " + e.toString() );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                Log.add( "ERROR: exception while uploading: " + e.toString() );
            }
            finally
            {
                if( ftpClient.isConnected() )
                {
                    try
                    {
                        ftpClient.disconnect();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
            res = Result.R_FILENOTFOUND;

        return res;
    }


    /**********************************************
     * Download the given file from the configured directory
	 *********************************************/
    public Result ftpDownloadFile( File iFile )
    {
        Result res = Result.R_NETWORK;

        FTPClient ftpClient = new FTPClient();
        try
        {
            ftpClient.connect( _settings.getHost(), _settings.getPort() );
            if( !FTPReply.isPositiveCompletion( ftpClient.getReplyCode() ) )
            {
                res = Result.R_HOST;
            }
            else
            {
                if( ftpClient.login( _settings.getUser(), _settings.getClearPassword() ) )
                {
                    ftpClient.setControlKeepAliveTimeout( 300 ); // set timeout to 5 minutes
                    ftpClient.setFileType( FTP.BINARY_FILE_TYPE );
                    ftpClient.enterLocalPassiveMode();
                    //The remote file has the .jpg extension
                    String remoteName = _settings.getDir() + "/" + iFile.getName().replace( ".ajpg", ".jpg" );
                    // The transfer goes to a file beside the local one, which only a whole download replaces.
                    File partFile = new File( iFile.getPath() + ".part" );
                    FileOutputStream fos = new FileOutputStream( partFile );
                    try
                    {
                        // retrieveFile returns false when the server refuses the transfer, for
                        // instance when the remote file is absent, giving R_FAILED.
                        if( ftpClient.retrieveFile( remoteName, fos ) )
                            res = Result.R_SUCCESS;
                        else
                            res = Result.R_FAILED;
                    }
                    finally
                    {
                        fos.close();
                        // The stream is closed before the rename so every byte is written; iFile
                        // is replaced only after a successful retrieve, and a failed rename turns
                        // success into R_FAILED.
                        if( res == Result.R_SUCCESS && !partFile.renameTo( iFile ) )
                            res = Result.R_FAILED;
                        // Also runs when retrieveFile throws, so no partial file remains; after a
                        // successful rename there is nothing left to delete.
                        partFile.delete();
                    }
                    ftpClient.logout();
                }
                else
                    res = Result.R_LOGIN;
            }
        }
        catch( SocketException e )
        {
            e.printStackTrace();
            Log.add( "ERROR: exception while downloading: " + e.toString() );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Log.add( "ERROR: exception while downloading: " + e.toString() );
        }
        finally
        {
            if( ftpClient.isConnected() )
            {
                try
                {
                    ftpClient.disconnect();
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**********************************************
     * Create each missing directory of the given path
    *********************************************/
    private boolean createDir( FTPClient iFtpClient, String iPath )
    {
        boolean res = false;

        try
        {
            // Directory commands run in ASCII type; binary is restored before returning so the
            // retried store sends the file unchanged.
            iFtpClient.setFileType( FTP.ASCII_FILE_TYPE );
            // Example: "/photos/trip" yields tokens "photos" and "trip", checked as "photos" then
            // "photos/trip"; the leading slash is dropped, so paths are built relative to the
            // login directory.
            StringTokenizer tokenizer = new StringTokenizer( iPath, "/" );
            tokenizer.countTokens();
            String pathBuffer = "";
            boolean created = false;
            while( tokenizer.hasMoreElements() )
            {
                String dir = (String) tokenizer.nextElement();
                if( dir == null || dir.length() == 0 )
                {
                    continue;
                }
                pathBuffer += pathBuffer.equals( "" ) ? "" : "/";
                pathBuffer += dir;
                // Prefixes are checked from the top of the path down, so each parent exists before
                // makeDirectory is asked for its child.
                if( !isDirExist( iFtpClient, pathBuffer ) )
                {
                    created = iFtpClient.makeDirectory( pathBuffer );
                }
            }
            iFtpClient.setFileType( FTP.BINARY_FILE_TYPE );
            // Reflects only the last makeDirectory call, and is false when every directory already
            // existed.
            res = created;
        }
        catch( IOException e )
        {
            Log.add( "ERROR: exception while creating directory: " + e.toString() );
        }

        return res;
    }


    /**********************************************
    * Check if the given directory exists on the server
    *********************************************/
    private boolean isDirExist( FTPClient iFtpClient, String iPath )
    {
        // An empty path counts as existing, so nothing is created for it.
        boolean res = true;

        if( iPath.length() > 0 )
        {
            res = false;
            String parentDir = "";
            if( iPath.contains( "/" ) )
            {
                // Example: "photos/trip" lists "photos" and looks for "trip"; a name without a
                // slash is looked up in the current working directory.
                parentDir = iPath.substring( 0, iPath.lastIndexOf( "/" ) );
                iPath = iPath.substring( iPath.lastIndexOf( "/" ) + 1, iPath.length() );
            }
            try
            {
                // A listing failure leaves res false, so the directory is treated as missing and
                // createDir tries to make it.
                FTPFile[] dirs;
                if( parentDir.equals( "" ) )
                    dirs = iFtpClient.listFiles();
                else
                    dirs = iFtpClient.listFiles( parentDir );
                for( FTPFile dir : dirs )
                {
                    // Names match case-insensitively, so an existing "Photos" counts as "photos"
                    // even on a case-sensitive server.
                    if( dir.isDirectory() && dir.getName().equalsIgnoreCase( iPath ) )
                    {
                        res = true;
                        break;
                    }
                }
            }
            catch( IOException e )
            {
            }
        }

        return res;
    }


    /***********************************************
     * Create a .htaccess file disabling the directory listing
     **********************************************/
    private boolean createHtAccess( FTPClient iFtpClient )
    {
        boolean res = false;

        // Placed in the configured directory itself, next to the uploaded files.
        String dstName = _settings.getDir() + "/" + ".htaccess";

        try
        {
            // Sent as ASCII so the server may store the line ending its own way; binary type is
            // restored for later transfers.
            iFtpClient.setFileType( FTP.ASCII_FILE_TYPE );
            // This directive turns off directory listings on web servers that honour .htaccess
            // files, such as Apache.
            ByteArrayInputStream fis = new ByteArrayInputStream( "Options -Indexes\r\n".getBytes() );
            res = iFtpClient.storeFile( dstName, fis );
            fis.close();
            iFtpClient.setFileType( FTP.BINARY_FILE_TYPE );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            Log.add( "ERROR: exception while creating .htaccess: " + e.toString() );
        }

        return res;
    }
}
