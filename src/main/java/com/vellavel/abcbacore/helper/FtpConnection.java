/*
 * Holds one FTP server's settings (host, port, user, password, remote directory) and moves them
 * between three forms: the fields, a private SharedPreferences file named after the class, and a
 * Protos.FtpConnection message. The password is kept only as the string SimpleCrypto produces.
 * getClearPassword and setClearPassword convert it on demand, while save, load, buildProtoc and
 * parseProtoc carry the encrypted string as is. parseProtoc merges an incoming message into the
 * fields and reports whether any field differed.
 */
package com.vellavel.abcbacore.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vellavel.abcbacore.protobuf.Protos;

public class FtpConnection
{
    /*================================================================================================
	 * Static
	 *================================================================================================ */
    //Variables
    private static String   CLASS_NAME = "FtpConnection";
    /**
     * Keys inside the preferences file; renaming one leaves values saved under the old key unread
     * by load.
     */
    private static String   PREF_HOST  = "host";
    private static String   PREF_PORT  = "port";
    private static String   PREF_USER  = "user";
    private static String   PREF_PWD   = "pwd";
    private static String   PREF_DIR   = "dir";


    /*================================================================================================
	 * Members
	 *================================================================================================ */
    private String _host;
    /**
     * Standard FTP control port; load falls back to the same value when no port has been saved.
     */
    private int    _port    = 21;
    private String _user;
    /**
     * Holds the password as returned by SimpleCrypto.encrypt or as received already encrypted; it
     * is never decrypted in place.
     */
    private String _cryptedPwd;
    private String _dir;


    /*================================================================================================
	 * Functions
	 *================================================================================================ */

    public void copy( FtpConnection iFc )
    {
        // The encrypted password is copied directly, so no decrypt and re-encrypt round trip takes
        // place.
        _host      = iFc.getHost();
        _port      = iFc.getPort();
        _user      = iFc.getUser();
        _cryptedPwd = iFc.getCryptedPassword();
        _dir       = iFc.getDir();
    }


    public FtpConnection()
    {
    }


    public String getHost()
    {
        return _host;
    }


    public void setHost( String host )
    {
        this._host = host;
    }


    public int getPort()
    {
        return _port;
    }


    public void setPort( int port )
    {
        this._port = port;
    }


    public String getUser()
    {
        return _user;
    }


    public void setUser( String user )
    {
        this._user = user;
    }


    public String getClearPassword()
    {
        String clearPwd = "";

        try
        {
            // If SimpleCrypto.decrypt throws, clearPwd stays empty and the error is only printed,
            // so callers see an empty password.
            clearPwd = SimpleCrypto.decrypt( CLASS_NAME, _cryptedPwd );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return clearPwd;
    }


    public String getCryptedPassword()
    {
        return this._cryptedPwd;
    }


    public void setClearPassword( String pwd )
    {
        try
        {
            this._cryptedPwd = SimpleCrypto.encrypt( CLASS_NAME, pwd );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // Unlike decryption, an encryption failure is rethrown as IllegalStateException, and
            // the previous encrypted value stays in place because the assignment never happens.
            throw new IllegalStateException( e );
        }
    }


    public void setCryptedPassword( String pwd )
    {
        // Use only with a value that is already encrypted, such as one from getCryptedPassword;
        // whatever is stored here is later passed to decrypt.
        this._cryptedPwd = pwd;
    }


    public void setDir( String dir )
    {
        //Save the _dir variable and remove the trailing separator
        _dir = dir;
        // Only one trailing slash is removed: "photos/" becomes "photos", "photos//" becomes
        // "photos/". FtpManager adds its own "/" before the file name.
        if( _dir.endsWith( "/" ) )
            _dir = _dir.substring( 0, _dir.length() - 1 );
    }


    public String getDir()
    {
        return _dir;
    }


    //===============================================================================
    public boolean equals( FtpConnection iFc )
    {
        // TextUtils.equals treats two nulls as equal, so an unset field matches another unset
        // field but not an empty string; passwords are compared in encrypted form.
        if( !TextUtils.equals( _host, iFc.getHost() ) ) return false;
        if( _port != iFc.getPort() ) return false;
        if( !TextUtils.equals( _user, iFc.getUser() ) ) return false;
        if( !TextUtils.equals( _cryptedPwd, iFc.getCryptedPassword() ) ) return false;
        if( !TextUtils.equals( _dir, iFc.getDir() ) ) return false;

        return true;
    }


    //===============================================================================
    public void save( Context ctx )
    {
        // Mode 0 is Context.MODE_PRIVATE; load opens the same file name.
        SharedPreferences pref = ctx.getSharedPreferences( CLASS_NAME, 0 );
        SharedPreferences.Editor edit = pref.edit();

        edit.putString( PREF_HOST, _host );
        edit.putInt( PREF_PORT, _port );
        edit.putString( PREF_USER, _user );
        edit.putString( PREF_PWD, _cryptedPwd );
        edit.putString( PREF_DIR, _dir );
        // commit writes to storage before returning.
        edit.commit();
    }


    //===============================================================================
    public void load( Context ctx )
    {
        SharedPreferences pref = ctx.getSharedPreferences( CLASS_NAME, 0 );

        // Missing keys give empty strings and port 21, so after load no field is null, unlike a
        // freshly constructed object.
        _host = pref.getString( PREF_HOST, "" );
        _port = pref.getInt( PREF_PORT, 21 );
        _user = pref.getString( PREF_USER, "" );
        _cryptedPwd = pref.getString( PREF_PWD, "" );
        _dir = pref.getString( PREF_DIR, "" );
    }


    //===============================================================================
    public Protos.FtpConnection buildProtoc()
    {
        Protos.FtpConnection.Builder ftp = Protos.FtpConnection.newBuilder();

        // Protobuf setters reject null, so unset fields are sent as empty strings.
        ftp.setHost( _host == null ? "" : _host );
        ftp.setPort( _port );
        ftp.setUser( _user == null ? "" : _user );
        // The message carries the encrypted password, not the clear one.
        ftp.setPwd( _cryptedPwd == null ? "" : _cryptedPwd );
        ftp.setDirectory( _dir == null ? "" : _dir );

        return ftp.build();
    }


    //===============================================================================
    public boolean parseProtoc( Protos.FtpConnection iProtocFtp )
    {
        boolean hasChanged = false;

        // A null local field always counts as changed, even when the message holds an empty
        // string.
        if( _host == null || !_host.equals( iProtocFtp.getHost() ) )
        {
            hasChanged = true;
            _host = iProtocFtp.getHost();
        }
        if( _port != iProtocFtp.getPort() )
        {
            hasChanged = true;
            _port = iProtocFtp.getPort();
        }
        if( _user == null || !_user.equals( iProtocFtp.getUser() ) )
        {
            hasChanged = true;
            _user = iProtocFtp.getUser();
        }
        // The incoming password is stored as already encrypted, without passing through
        // SimpleCrypto.
        if( _cryptedPwd == null || !_cryptedPwd.equals( iProtocFtp.getPwd() ) )
        {
            hasChanged = true;
            _cryptedPwd = iProtocFtp.getPwd();

        }
        if( _dir == null || !_dir.equals( iProtocFtp.getDirectory() ) )
        {
            hasChanged = true;
            _dir = iProtocFtp.getDirectory();
        }

        // True when at least one of the five fields was replaced; nothing is persisted here, so
        // save must be called to keep the merge.
        return hasChanged;
    }
}
