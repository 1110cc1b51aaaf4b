/*
 * Sends account requests to the sync server in three ways: asynchronous calls report to the
 * listener, synchronous calls return the response, and a static GET returns raw bytes. Each
 * asynchronous public method passes a request kind and an optional patch to the private execute,
 * which may show a progress dialog and starts a thread. That thread calls the blocking execute,
 * which builds the protobuf request, POSTs it and parses the answer. The result then goes back to
 * the UI thread, where the dialog is dismissed and the listener is called. _app supplies the
 * registration id for every request.
 */
package com.vellavel.abcbacore.helper;

import android.app.Activity;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.protobuf.Protos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the sync server. Each request POSTs a Protos.Request to getServer() + "/api/<kind>"
 * and reads a Protos.Response back; null stands for no usable answer.
 */
public class ServerManager
{
    //------------------------------------------------------------------------------------------------------------------
    // Types
    //------------------------------------------------------------------------------------------------------------------

    public interface HttpListener
    {
        /**
         * Called on the UI thread; response is null whenever the blocking execute gave up, whether
         * from a non-200 status, a network error or a parse error.
         */
        void onHttpResponse(Account account, HttpRequest request, Protos.Response response);
    }

    /**
     * The URL path of each request is "/api/" plus _path; for example, REQ_GET_VERSION posts to
     * getServer() + "/api/version".
     */
    public enum HttpRequest
    {
        REQ_CREATE("create"),
        REQ_DOWNLOAD("download"),
        REQ_UPDATE("update"),
        REQ_GET_VERSION("version"),
        REQ_DELETE("delete"),
        REQ_UNSUBSCRIBE("unsubscribe");

        private final String _path;

        HttpRequest(String path)
        {
            _path = path;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private AppAbcba _app;
    /**
     * May be null, in which case the results of asynchronous calls are dropped after the dialog is
     * dismissed.
     */
    private HttpListener _listener;

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    // Server address, overridden by the system property "abcba.server", read on each use. Share links start with it.
    public static String getServer()
    {
        return System.getProperty("abcba.server", "https://abcba.vellavel.com");
    }

    public static String getShareLink(Account account)
    {
        // The account's UUID string goes in query parameter a, after the same server address that
        // requests use.
        return getServer() + "/sync?a=" + account.getId().toString();
    }

    /**
     * Plain GET. Returns the body, or null on any failure.
     */
    public static byte[] httpExecuteGetRequest(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                // A non-200 status returns null without a log line; only exceptions are logged
                // below. A 200 body is read to its end.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? readAll(connection.getInputStream()) : null;
            }
            finally
            {
                // Runs on every path, including after the return value above has been computed.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            Log.add("ERROR: GET " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------------------

    public ServerManager(AppAbcba app, HttpListener listener)
    {
        _app = app;
        _listener = listener;
    }

    public void uploadAccount(Activity activity, Account account, boolean showDialog)
    {
        // Create and update carry the patch built from the account; download, delete and
        // unsubscribe send only the account id and registration id.
        execute(activity, HttpRequest.REQ_CREATE, account, account.buildPatch(), showDialog);
    }

    public void downloadAccount(Activity activity, Account account, boolean showDialog)
    {
        execute(activity, HttpRequest.REQ_DOWNLOAD, account, null, showDialog);
    }

    public void updateAccount(Activity activity, Account account, boolean showDialog)
    {
        execute(activity, HttpRequest.REQ_UPDATE, account, account.buildPatch(), showDialog);
    }

    public void deleteAccount(Activity activity, Account account, boolean showDialog)
    {
        execute(activity, HttpRequest.REQ_DELETE, account, null, showDialog);
    }

    public void unsubscribeAccount(Activity activity, Account account, boolean showDialog)
    {
        execute(activity, HttpRequest.REQ_UNSUBSCRIBE, account, null, showDialog);
    }

    // The activity is not needed to send: these run on the caller's thread.
    public Protos.Response updateAccountSynchronous(Account account, Protos.Patch patch, Activity activity)
    {
        // These block on network I/O, so they must be called off the main thread, where Android
        // throws on network access. Unlike updateAccount, the patch here is supplied by the
        // caller.
        return execute(HttpRequest.REQ_UPDATE, account, patch);
    }

    public Protos.Response getServerVersionSynchronous(Account account, Activity activity)
    {
        return execute(HttpRequest.REQ_GET_VERSION, account, null);
    }

    public Protos.Response deleteAccountSynchronous(Account account, Activity activity)
    {
        return execute(HttpRequest.REQ_DELETE, account, null);
    }

    public Protos.Response unsubscribeAccountSynchronous(Account account, Activity activity)
    {
        return execute(HttpRequest.REQ_UNSUBSCRIBE, account, null);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------------------------------------------

    // Sends in background and hands the response to the listener on the UI thread.
    private void execute(final Activity activity, final HttpRequest request, final Account account, final Protos.Patch patch, final boolean showDialog)
    {
        // The activity is needed even when showDialog is false, because the result is posted back
        // through activity.runOnUiThread.
        final DlgProcessing dlgProcessing = showDialog ? new DlgProcessing(activity) : null;
        if (dlgProcessing != null)
        {
            dlgProcessing.setText(R.string.dialogSynchronizingEvent);
            dlgProcessing.show();
        }

        // Each call starts its own thread with no queue, so several requests may run at once and
        // their listener calls may arrive in any order.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Protos.Response response = execute(request, account, patch);
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dialog is closed before the listener runs, on the same UI-thread
                        // pass.
                        if (dlgProcessing != null)
                            dlgProcessing.dismiss();
                        if (_listener != null)
                            _listener.onHttpResponse(account, request, response);
                    }
                });
            }
        }).start();
    }

    private Protos.Response execute(HttpRequest request, Account account, Protos.Patch patch)
    {
        Protos.Request.Builder builder = Protos.Request.newBuilder();
        // The account UUID is sent as its two 64-bit halves.
        builder.setAccountMostSignificantBits(account.getId().getMostSignificantBits());
        builder.setAccountLeastSignificantBits(account.getId().getLeastSignificantBits());
        // The registration id is optional in the request and is left unset when the messaging
        // manager has none.
        String registrationId = _app.getGcmManager().getRegistrationId();
        if (registrationId != null)
            builder.setRegistrationId(registrationId);
        if (patch != null)
            builder.setPatch(patch);
        // The body is serialised before connecting, so its exact length is known for fixed-length
        // streaming.
        byte[] body = builder.build().toByteArray();

        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(getServer() + "/api/" + request._path).openConnection();
            try
            {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-protobuf");
                // Declares the body length up front, so the connection streams it with a
                // Content-Length header instead of buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();

                // To the caller, a non-200 answer looks the same as a network failure: both give
                // null, and only the log tells them apart.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    Log.add("ERROR: server answered " + connection.getResponseCode() + " to " + request);
                    return null;
                }
                // A body that is not a valid Response makes parseFrom throw, and the catch below
                // turns that into null.
                return Protos.Response.parseFrom(readAll(connection.getInputStream()));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            // Catches URL, I/O and protobuf parse errors alike, logs the request kind and message,
            // and reports no answer.
            Log.add("ERROR: " + request + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it; an empty body
     * gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        in.close();
        return bytes.toByteArray();
    }
}
