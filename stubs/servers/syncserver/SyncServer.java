// Replaces the sync server of shared accounts (SERVER/api/<kind>, Protos.Request in, Protos.Response
// out, as helper/ServerManager sends them). It keeps each shared account with its version, its objects
// and the version that last wrote each, the users who wrote each version and its subscribers (GCM
// registration ids), and records the GCM push it would send to the other subscribers.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=syncserver.SyncServer -Dexec.arguments=<port>
package syncserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellavel.abcbacore.protobuf.Protos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps shared accounts in memory and answers the protobuf requests that reach /api/<kind>. A
 * request comes either over HTTP through handle or straight through answer, which a test can call.
 * Each non-empty write stores the patch's objects under one key per type and id, tagged with a new
 * account version, so changes can later send only the objects and users newer than the client's
 * fromVersion. Writes and deletes queue a Push for every other subscriber, which a test drains
 * with takePushes. answer and takePushes are synchronized, so the HTTP thread and a test thread
 * share _accounts and _pushes under one lock.
 */
public class SyncServer
{
    //------------------------------------------------------------------------------------------------------------------
    // Types
    //------------------------------------------------------------------------------------------------------------------

    /** A push to one subscriber, with the extras RcvGcm reads ("Account", "Id"). */
    public static class Push
    {
        /**
         * Registration id of the subscriber to notify, then the account name last stored by write,
         * then the account UUID as text.
         */
        public final String registrationId;
        public final String account;
        public final String id;

        Push(String registrationId, String account, String id)
        {
            this.registrationId = registrationId;
            this.account = account;
            this.id = id;
        }
    }

    /**
     * An object as last stored, with the account version of the write that stored it; changes
     * compares that version with the client's fromVersion and with the asking request's own write.
     */
    private static class Written
    {
        final int version;
        final Message message;

        Written(int version, Message message)
        {
            this.version = version;
            this.message = message;
        }
    }

    private static class Shared
    {
        /**
         * Stays 0 only between new Shared() and the end of create, which sets it to 1; each later
         * non-empty write adds one.
         */
        int version = 0;
        String name = "";
        /**
         * Keyed as write builds the keys; a newer write of the same key replaces the value but
         * keeps its first insertion position, so changes lists objects in the order they were
         * first stored.
         */
        Map<String, Written> objects = new LinkedHashMap<>();
        /**
         * Users carried by each version's patch, keyed by version; a create with an empty patch
         * leaves version 1 without an entry, and changes skips such versions.
         */
        Map<Integer, List<String>> users = new HashMap<>();
        /**
         * Kept in insertion order: subscribing again adds no duplicate, and push notifies
         * subscribers in the order they first came.
         */
        Set<String> subscribers = new LinkedHashSet<>();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private final Map<UUID, Shared> _accounts = new HashMap<>();
    /**
     * Filled by push inside answer and drained by takePushes, both under the instance lock.
     */
    private final List<Push> _pushes = new ArrayList<>();
    /**
     * Null until start, so getAddress, getPort and stop need start to have run first.
     */
    private HttpServer _http;

    //------------------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException
    {
        SyncServer server = new SyncServer();
        server.start(Integer.parseInt(args[0]));
        System.out.println("Sync server on " + server.getAddress());
    }

    /** Listens on 127.0.0.1 (port 0: any free port); a stopped server starts again with its data. */
    public void start(int port) throws IOException
    {
        // HttpServer.create with a backlog of 0 takes the system default backlog.
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path under /api/ goes to handle, which takes the rest of the path as the request
        // kind.
        _http.createContext("/api/", this::handle);
        _http.start();
    }

    public void stop()
    {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        _http.stop(0);
    }

    public String getAddress()
    {
        return "http://127.0.0.1:" + _http.getAddress().getPort();
    }

    public int getPort()
    {
        // With port 0 this gives the port the system picked, as getAddress also shows.
        return _http.getAddress().getPort();
    }

    /** Pushes recorded so far, oldest first; taking them clears the list. */
    public synchronized List<Push> takePushes()
    {
        // The list is copied before clearing, so the returned list belongs to the caller and later
        // pushes do not appear in it.
        List<Push> pushes = new ArrayList<>(_pushes);
        _pushes.clear();
        return pushes;
    }

    /** Answers one request of the given kind (create, download, update, version, delete, unsubscribe). */
    public synchronized Protos.Response answer(String kind, byte[] body)
    {
        Protos.Response.Builder response = Protos.Response.newBuilder();
        Protos.Request request;
        try
        {
            request = Protos.Request.parseFrom(body);
        }
        catch (InvalidProtocolBufferException e)
        {
            // A body that is not a Request gets only the decoding error result, with no version.
            return response.setResult(Protos.Response.Result.R_DECODING_ERROR).build();
        }
        // Both halves of the account UUID must be present; a missing half is treated like an
        // undecodable body.
        if (!request.hasAccountMostSignificantBits() || !request.hasAccountLeastSignificantBits())
            return response.setResult(Protos.Response.Result.R_DECODING_ERROR).build();

        try
        {
            // The two halves rebuild the UUID that the client split; it keys _accounts and becomes
            // the id text in pushes.
            UUID id = new UUID(request.getAccountMostSignificantBits(), request.getAccountLeastSignificantBits());
            String subscriber = request.getRegistrationId();
            Shared shared = _accounts.get(id);
            if (kind.equals("create"))
            {
                // create never overwrites: an existing id answers R_ACCOUNT_EXISTING and keeps its
                // data.
                if (shared != null)
                    return response.setResult(Protos.Response.Result.R_ACCOUNT_EXISTING).build();
                shared = new Shared();
                _accounts.put(id, shared);
                write(shared, request.getPatch());
                // Forced to 1 whether or not write found objects: a non-empty patch was already
                // stored at version 1, and an empty one stored nothing.
                shared.version = 1;
                // The creator subscribes, so pushes from other writers reach it, while its own
                // writes skip it.
                shared.subscribers.add(subscriber);
                return response.setResult(Protos.Response.Result.R_OK).setVersion(shared.version).build();
            }
            // Every kind other than create needs the account to exist already.
            if (shared == null)
                return response.setResult(Protos.Response.Result.R_ACCOUNT_NOT_FOUND).build();

            // Set before the switch; the unknown-kind branch overrides it with R_SERVER_ERROR.
            response.setResult(Protos.Response.Result.R_OK);
            switch (kind)
            {
                case "download":
                    shared.subscribers.add(subscriber);
                    // fromVersion 0 and no own write (-1) send every stored object and every
                    // version's users, which makes a full copy.
                    response.setPatch(changes(shared, 0, -1));
                    break;
                case "update":
                    shared.subscribers.add(subscriber);
                    // written is the new version, or -1 when the patch held nothing, so that no
                    // version is excluded below. Example: at version 4, a non-empty update makes
                    // written 5.
                    int written = write(shared, request.getPatch()) ? shared.version : -1;
                    // Only a real write notifies the other subscribers; push leaves out the writer
                    // by its registration id.
                    if (written > 0)
                        push(shared, id, subscriber);
                    // Example: fromVersion 3, the account now at 5 and written 5 give only the
                    // objects and users of version 4.
                    response.setPatch(changes(shared, request.getPatch().getFromVersion(), written));
                    break;
                case "version":
                    shared.subscribers.add(subscriber);
                    break;
                case "delete":
                    // Removed before push, but shared stays in hand, so push can still read its
                    // subscribers and name and the reply below still carries its last version.
                    _accounts.remove(id);
                    push(shared, id, subscriber);
                    break;
                case "unsubscribe":
                    // Removing an id that is not subscribed changes nothing and still answers
                    // R_OK.
                    shared.subscribers.remove(subscriber);
                    break;
                default:
                    return response.setResult(Protos.Response.Result.R_SERVER_ERROR).build();
            }
            // Each successful kind replies with the account's current version.
            return response.setVersion(shared.version).build();
        }
        catch (RuntimeException e)
        {
            // A fresh builder is used, so nothing set before the failure reaches the reply.
            return Protos.Response.newBuilder().setResult(Protos.Response.Result.R_SERVER_ERROR).build();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Example: the path /api/update gives the kind "update".
        String kind = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] answer = answer(kind, body).toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        // The status is always HTTP 200; success or failure travels in the Response result.
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }

    // Stores what the patch carries as a new version; a patch with no change writes nothing. A created
    // account is at version 1, as the client takes it.
    private boolean write(Shared shared, Protos.Patch patch)
    {
        // Keys per object type and id within one patch, so an id repeated in a patch keeps its
        // last value.
        Map<String, Message> objects = new LinkedHashMap<>();
        if (patch.hasAccount())
        {
            objects.put("account", patch.getAccount());
            // The stored name follows the last account object written, and pushes carry it.
            shared.name = patch.getAccount().getName();
        }
        for (Protos.Friend f : patch.getFriendList())
            objects.put("friend" + f.getIdMostSignificantBits() + "/" + f.getIdLeastSignificantBits(), f);
        for (Protos.Category c : patch.getCategoryList())
            objects.put("category" + c.getIdMostSignificantBits() + "/" + c.getIdLeastSignificantBits(), c);
        for (Protos.Currency c : patch.getCurrencyList())
            objects.put("currency" + c.getIdMostSignificantBits() + "/" + c.getIdLeastSignificantBits(), c);
        for (Protos.Recurrence r : patch.getRecurrenceList())
            objects.put("recurrence" + r.getIdMostSignificantBits() + "/" + r.getIdLeastSignificantBits(), r);
        for (Protos.Operation o : patch.getOperationList())
            objects.put("operation" + o.getIdMostSignificantBits() + "/" + o.getIdLeastSignificantBits(), o);
        // One preference per payer (group, else friend) and priority, as RefundPreferences.add keeps them.
        for (Protos.RefundPreference r : patch.getRefundPreferences().getRefundPreferenceList())
            objects.put("refund" + (r.hasFromGroup() ? "g" + r.getFromGroup()
                    : r.getFromFriendMostSignificantBits() + "/" + r.getFromFriendLeastSignificantBits()) + "#" + r.getPriority(), r);
        // With nothing to store, the version and users stay as they were and the caller gets
        // false.
        if (objects.isEmpty())
            return false;

        // One version covers the whole patch, so all of its objects share it.
        shared.version++;
        // put replaces the older Written of the same key, so each key remembers only its latest
        // version.
        for (Map.Entry<String, Message> entry : objects.entrySet())
            shared.objects.put(entry.getKey(), new Written(shared.version, entry.getValue()));
        // Example: the third non-empty write stores its patch's users under version 3.
        shared.users.put(shared.version, patch.getUsersList());
        return true;
    }

    // What changed after fromVersion, but not what the asking request wrote itself. The client replaces
    // all its refund preferences with the ones received, so they all go when one changed.
    private Protos.Patch changes(Shared shared, int fromVersion, int written)
    {
        // toVersion is the current version, even when the caller's own write is left out.
        Protos.Patch.Builder patch = Protos.Patch.newBuilder().setFromVersion(fromVersion).setToVersion(shared.version);
        // Collects the users of each version after fromVersion except the caller's own, each
        // listed once in the order first met.
        for (int version = fromVersion + 1; version <= shared.version; version++)
            if (version != written && shared.users.containsKey(version))
                for (String user : shared.users.get(version))
                    if (!patch.getUsersList().contains(user))
                        patch.addUsers(user);

        // Set when a refund preference newer than fromVersion is found that the caller's own write
        // did not store.
        boolean refunds = false;
        for (Written w : shared.objects.values())
        {
            // The client already has objects written at or before fromVersion, and it sent the
            // ones from written itself.
            if (w.version > fromVersion && w.version != written)
            {
                if (w.message instanceof Protos.Account)
                    patch.setAccount((Protos.Account) w.message);
                else if (w.message instanceof Protos.Friend)
                    patch.addFriend((Protos.Friend) w.message);
                else if (w.message instanceof Protos.Category)
                    patch.addCategory((Protos.Category) w.message);
                else if (w.message instanceof Protos.Currency)
                    patch.addCurrency((Protos.Currency) w.message);
                else if (w.message instanceof Protos.Recurrence)
                    patch.addRecurrence((Protos.Recurrence) w.message);
                else if (w.message instanceof Protos.Operation)
                    patch.addOperation((Protos.Operation) w.message);
                else
                    refunds = true;
            }
        }
        // This also sends the preferences from the caller's own write and from versions at or
        // before fromVersion, whenever at least one other preference changed.
        if (refunds)
        {
            Protos.RefundPreferences.Builder all = Protos.RefundPreferences.newBuilder();
            for (Written w : shared.objects.values())
                if (w.message instanceof Protos.RefundPreference)
                    all.addRefundPreference((Protos.RefundPreference) w.message);
            patch.setRefundPreferences(all);
        }
        return patch.build();
    }

    private void push(Shared shared, UUID id, String sender)
    {
        // Each subscriber except the one that made the change gets one Push; a sender not in the
        // set excludes no one.
        for (String subscriber : shared.subscribers)
            if (!subscriber.equals(sender))
                _pushes.add(new Push(subscriber, shared.name, id.toString()));
    }
}
