// Replaces the Google Drive v3 REST service for the app's DriveRestManager: files.list with the
// query it sends (mimeType, name, 'id' in parents), files.get (metadata, or alt=media content),
// files.create and files.update (metadata, and content through the resumable upload the client
// uses), files.delete and permissions.create ("anyone" makes a folder and what is under it
// readable by every user; only the owner changes a file). The bearer token names the user; "root" is that user's own top folder.
// Files live on disk: <id>.json holds the metadata, <id> the content.
package driveserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer
{
    private static final JacksonFactory JSON = JacksonFactory.getDefaultInstance();
    /**
     * Only terms of the form field = 'value' and 'id' in parents, joined by and, are parsed;
     * Drive's or, not, contains, unquoted values such as trashed = false, and fields other than
     * name and mimeType give a 400 here.
     */
    private static final Pattern TERM = Pattern.compile("\\s*(?:(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)\\s*(and|$)");

    private final HttpServer _server;
    private final File _dir;
    private final Map<String, GenericJson> _uploads = new HashMap<>();

    public DriveServer(int port, File dir) throws IOException
    {
        _dir = dir;
        _dir.mkdirs();
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static void main(String[] args) throws IOException
    {
        DriveServer server = new DriveServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "drive-data"));
        System.out.println("Drive replacement on " + server.getUrl() + ", files in " + server._dir.getAbsolutePath());
    }

    /** The root address the client takes (the "abcba.drive" setting). */
    public String getUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        _server.stop(0);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Storage
    //------------------------------------------------------------------------------------------------------------------

    public synchronized GenericJson load(String id) throws IOException
    {
        File file = new File(_dir, id + ".json");
        return file.exists() ? JSON.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), GenericJson.class) : null;
    }

    private synchronized void save(GenericJson meta) throws IOException
    {
        Files.write(new File(_dir, meta.get("id") + ".json").toPath(), JSON.toString(meta).getBytes(StandardCharsets.UTF_8));
    }

    public File content(String id)
    {
        return new File(_dir, id);
    }

    /** The files of the given parent that have the given name, for checks. */
    public synchronized List<GenericJson> children(String parentId, String name) throws IOException
    {
        List<GenericJson> found = new ArrayList<>();
        for (File file : _dir.listFiles((d, n) -> n.endsWith(".json"))) {
            GenericJson meta = load(file.getName().replace(".json", ""));
            if (((List<?>)meta.get("parents")).contains(parentId) && (name == null || name.equals(meta.get("name"))))
                found.add(meta);
        }
        return found;
    }

    public String rootId(String user) throws IOException
    {
        String id = "root" + Integer.toHexString(user.hashCode());
        if (load(id) == null)
            save(meta(id, "My Drive", "application/vnd.google-apps.folder", Collections.emptyList(), user));
        return id;
    }

    private static GenericJson meta(String id, String name, String mimeType, List<?> parents, String owner)
    {
        GenericJson meta = new GenericJson();
        meta.set("id", id).set("name", name).set("mimeType", mimeType).set("parents", parents);
        meta.set("trashed", false).set("owner", owner).set("public", false);
        return meta;
    }

    private boolean visible(GenericJson meta, String user) throws IOException
    {
        for (GenericJson m = meta; m != null; m = ((List<?>)m.get("parents")).isEmpty() ? null : load((String)((List<?>)m.get("parents")).get(0)))
            if (user.equals(m.get("owner")) || Boolean.TRUE.equals(m.get("public")))
                return true;
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Requests
    //------------------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                reply(exchange, 401, error(401, "Login Required"));
                return;
            }
            String user = auth.substring(7);
            String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            String[] parts = path.split("/");
            if (path.startsWith("/upload/session/")) {
                // The session takes the whole content in one request; Drive's resumable protocol
                // also accepts chunks with Content-Range and answers 308 until the last one, which
                // this does not.
                finishUpload(exchange, user, parts[3], body);
            } else if (path.startsWith("/upload/drive/v3/files")) {
                startUpload(exchange, user, method, parts.length > 5 ? parts[5] : null, body);
            } else if (!path.startsWith("/drive/v3/files")) {
                reply(exchange, 404, error(404, "Not Found"));
            } else if (parts.length == 4 && method.equals("GET")) {
                list(exchange, user, query.get("q"));
            } else if (parts.length == 4 && method.equals("POST")) {
                GenericJson in = parse(body);
                GenericJson meta = meta(UUID.randomUUID().toString(), (String)in.get("name"), (String)in.get("mimeType"), parents(in, user), user);
                save(meta);
                reply(exchange, 200, shown(meta));
            } else {
                GenericJson meta = load(parts[4].equals("root") ? rootId(user) : parts[4]);
                if (meta == null || !visible(meta, user)) {
                    reply(exchange, 404, error(404, "File not found: " + parts[4]));
                } else if (!method.equals("GET") && !user.equals(meta.get("owner"))) {
                    reply(exchange, 403, error(403, "The user does not have sufficient permissions for this file."));
                } else if (parts.length == 6 && parts[5].equals("permissions") && method.equals("POST")) {
                    GenericJson permission = parse(body);
                    if ("anyone".equals(permission.get("type")))
                        save(meta.set("public", true));
                    reply(exchange, 200, JSON.toString(permission.set("id", "anyoneWithLink")));
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    download(exchange, meta);
                } else if (method.equals("GET")) {
                    reply(exchange, 200, shown(meta));
                } else if (method.equals("PATCH")) {
                    update(meta, parse(body));
                    reply(exchange, 200, shown(meta));
                } else if (method.equals("DELETE")) {
                    new File(_dir, meta.get("id") + ".json").delete();
                    content((String)meta.get("id")).delete();
                    // Only this file is removed, so the children of a deleted folder stay on disk,
                    // whereas Drive deletes a folder's descendants with it.
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    reply(exchange, 400, error(400, "Unsupported request " + method + " " + path));
                }
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, error(400, e.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply(exchange, 500, error(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, String user, String q) throws IOException
    {
        String mimeType = null, name = null, parent = null;
        Matcher matcher = TERM.matcher(q == null ? "" : q);
        int end = 0;
        while (end < (q == null ? 0 : q.length()) && matcher.find(end) && matcher.start() == end) {
            end = matcher.end();
            if (matcher.group(3) != null)
                parent = unescape(matcher.group(3));
            else if (matcher.group(1).equals("name"))
                name = unescape(matcher.group(2));
            else if (matcher.group(1).equals("mimeType"))
                mimeType = unescape(matcher.group(2));
            else
                throw new IllegalArgumentException("Invalid query field " + matcher.group(1));
        }
        if (q != null && end != q.length())
            throw new IllegalArgumentException("Invalid Value: q=" + q);
        List<GenericJson> files = new ArrayList<>();
        for (File file : _dir.listFiles((d, n) -> n.endsWith(".json"))) {
            GenericJson meta = load(file.getName().replace(".json", ""));
            List<?> parents = (List<?>)meta.get("parents");
            if ((parent == null || parents.contains(parent.equals("root") ? rootId(user) : parent)) && (name == null || name.equals(meta.get("name")))
                    && (mimeType == null || mimeType.equals(meta.get("mimeType"))) && visible(meta, user))
                files.add(JSON.fromString(shown(meta), GenericJson.class));
        }
        // Every match comes back in one response with no nextPageToken; pageSize and pageToken are
        // ignored.
        reply(exchange, 200, JSON.toString(new GenericJson().set("kind", "drive#fileList").set("files", files)));
    }

    private void update(GenericJson meta, GenericJson in) throws IOException
    {
        // Other metadata, such as starred or parent changes through addParents, is dropped here,
        // where Drive applies it.
        for (String key : new String[] {"name", "mimeType", "trashed"})
            if (in.containsKey(key))
                meta.set(key, in.get(key));
        save(meta);
    }

    private void startUpload(HttpExchange exchange, String user, String method, String id, byte[] body) throws IOException
    {
        GenericJson in = parse(body);
        if (id != null) {
            GenericJson meta = load(id);
            if (meta == null || !user.equals(meta.get("owner"))) {
                reply(exchange, 404, error(404, "File not found: " + id));
                return;
            }
            in.set("id", id);
        } else if (!method.equals("POST")) {
            throw new IllegalArgumentException("Unsupported upload " + method);
        }
        String session = UUID.randomUUID().toString();
        synchronized (_uploads) {
            _uploads.put(session, in.set("user", user));
        }
        exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/session/" + session);
        exchange.sendResponseHeaders(200, -1);
    }

    private void finishUpload(HttpExchange exchange, String user, String session, byte[] body) throws IOException
    {
        GenericJson in;
        synchronized (_uploads) {
            in = _uploads.remove(session);
        }
        if (in == null || !user.equals(in.get("user"))) {
            reply(exchange, 404, error(404, "Upload session not found"));
            return;
        }
        GenericJson meta = in.containsKey("id") ? load((String)in.get("id"))
                : meta(UUID.randomUUID().toString(), (String)in.get("name"), "application/octet-stream", parents(in, user), user);
        Files.write(content((String)meta.get("id")).toPath(), body);
        update(meta, in);
        reply(exchange, 200, shown(meta));
    }

    private void download(HttpExchange exchange, GenericJson meta) throws IOException
    {
        File file = content((String)meta.get("id"));
        if (!file.exists()) {
            reply(exchange, 404, error(404, "File has no content"));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0, to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            // A suffix range such as bytes=-500 leaves an empty first bound, so parseInt throws
            // and the request gets a 400, while Drive serves the last 500 bytes.
            from = Integer.parseInt(bounds[0]);
            if (bounds.length > 1)
                to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------------------------------

    private List<String> parents(GenericJson in, String user) throws IOException
    {
        List<?> parents = (List<?>)in.get("parents");
        String parent = parents == null || parents.isEmpty() ? "root" : (String)parents.get(0);
        if (parent.equals("root"))
            return Collections.singletonList(rootId(user));
        GenericJson meta = load(parent);
        if (meta == null || !user.equals(meta.get("owner")))
            throw new IllegalArgumentException("File not found: " + parent);
        return Collections.singletonList(parent);
    }

    private static String shown(GenericJson meta) throws IOException
    {
        // The fields parameter is ignored: each file reply holds only these four members, which
        // match Drive's default set, so requested fields like trashed or parents never come back.
        return JSON.toString(new GenericJson().set("kind", "drive#file").set("id", meta.get("id"))
                .set("name", meta.get("name")).set("mimeType", meta.get("mimeType")));
    }

    private static GenericJson parse(byte[] body) throws IOException
    {
        return body.length == 0 ? new GenericJson() : JSON.fromString(new String(body, StandardCharsets.UTF_8), GenericJson.class);
    }

    private static String unescape(String value)
    {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static String error(int code, String message) throws IOException
    {
        return JSON.toString(new GenericJson().set("error", new GenericJson().set("code", code).set("message", message)));
    }

    private static Map<String, String> query(String raw) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
