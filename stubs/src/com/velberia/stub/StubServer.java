// Stand-in for the file store's server, for tests and manual runs: answers the app's calls on
// 127.0.0.1 port 80 (http) and 443 (https, stubs/server.p12) from the state in Store. Every answer
// is a JSON array whose first element is the message; an ok with a payload is `["ok", PAYLOAD]`.
package com.velberia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.velberia.stub.Store.Node;
import com.velberia.stub.Store.Share;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    /** Service name -> first path segment of its url (the account one is Constants.ACCOUNT_URL_PREFIX's). */
    private static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static {
        for (String s : "account=7002 org=org filesys=filesys groupfile=groupfile webclient=webclient fileshare=fileshare".split(" ")) {
            SERVICES.put(s.split("=")[0], s.split("=")[1]);
        }
    }
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpServer http, https;
    private static ExecutorService pool;
    private static Store store;
    private static boolean verbose;

    private record Bytes(String type, byte[] data) {}

    private StubServer() {}

    /** Runs the stand-in until killed; the argument is the stubs folder (default: stubs). */
    public static void main(String[] args) throws IOException {
        verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        start(Path.of(args.length > 0 ? args[0] : "stubs"));
        System.out.println("stand-in server on 127.0.0.1:80 and :443, state in " + store.dir);
    }

    /** Starts on a fresh copy of stubs/data (relative to the working folder), stopping a running one first. */
    public static void start() throws IOException {
        start(Path.of("stubs"));
    }

    public static synchronized void start(Path stubs) throws IOException {
        stop();
        Path data = stubs.resolve("data"), temp = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : files.toList()) {
                Path to = temp.resolve(data.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        Store st = store = new Store(temp);
        pool = Executors.newCachedThreadPool();
        try {
            // Binds where account.example resolves (the hosts file given to the JVM), else 127.0.0.1.
            InetAddress at;
            try {
                at = InetAddress.getByName("account.example");
            } catch (UnknownHostException e) {
                at = InetAddress.getByName("127.0.0.1");
            }
            http = HttpServer.create(new InetSocketAddress(at, 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(at, 443), 0);
            https = secure;
            secure.setHttpsConfigurator(new HttpsConfigurator(ssl(stubs.resolve("server.p12"))));
            for (HttpServer s : List.of(http, https)) {
                s.createContext("/", ex -> serve(st, ex));
                s.setExecutor(pool);
                s.start();
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Stops the servers (the ports are free afterwards) and deletes the state; does nothing when stopped. */
    public static synchronized void stop() {
        for (HttpServer s : Arrays.asList(http, https)) if (s != null) s.stop(0);
        if (pool != null) pool.shutdownNow();
        http = https = null;
        pool = null;
        if (store != null) {
            try (Stream<Path> files = Files.walk(store.dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            } catch (IOException e) {
                System.err.println("stand-in: could not delete " + store.dir + ": " + e);
            }
            store = null;
        }
    }

    private static SSLContext ssl(Path keystore) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use " + keystore, e);
        }
    }

    private static void serve(Store st, HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (!type.startsWith("multipart/")) q.putAll(form(new String(body, UTF_8)));
            String[] path = ex.getRequestURI().getPath().split("/");
            Object reply;
            synchronized (st) {
                try {
                    reply = path.length == 3 ? call(st, path[1], path[2], q, ex, body, type) : null;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    reply = msg("serverError");
                }
            }
            byte[] out = reply instanceof Bytes b ? b.data() : (reply == null ? msg("notFound") : (String) reply).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply instanceof Bytes b ? b.type() : "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + scheme(ex) + " " + ex.getRequestURI() + " -> "
                        + (reply instanceof Bytes ? out.length + " bytes" : new String(out, UTF_8)));
            }
        }
    }

    private static Object call(Store st, String segment, String name, Map<String, String> q, HttpExchange ex,
            byte[] body, String type) throws IOException {
        String service = SERVICES.entrySet().stream().filter(e -> e.getValue().equals(segment))
                .map(Map.Entry::getKey).findFirst().orElse("");
        if (service.equals("account")) return account(st, name, q, ex);
        if (service.equals("webclient") && name.equals("fetch")) {
            Long id = st.tickets.get(q.get("meta"));
            Node f = id == null ? null : st.nodes.get(id);
            return f == null || !st.alive(f) ? null
                    : new Bytes(Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(f.name),
                            "application/octet-stream"), st.bytes(f));
        }
        if (service.isEmpty()) return null;
        String[] stub = st.stubs.get(q.get("_stub"));
        if (stub == null || !stub[1].equals(service)) return msg("stubNotExists");
        String user = stub[0];
        boolean grp = service.equals("groupfile");
        // The caller's documents in filesys, the documents of the caller's groups in groupfile.
        Predicate<Node> space = n -> grp ? st.member(user, n.group) : user.equals(n.owner);
        Node f = st.nodes.get(num(q.getOrDefault("fileId", q.getOrDefault("fileid", q.get("parent")))));
        switch (service + "/" + name) {
            case "filesys/dir", "groupfile/dir", "filesys/newFolder", "groupfile/newFolder" -> {
                long p = num(q.get("parent"));
                if (p != 0 && (f == null || !space.test(f) || !st.alive(f)) || p == 0 && grp && name.equals("newFolder")) {
                    return msg("fileNotExists");
                }
                if (f != null && !f.folder) return msg("parentIsFile");
                Predicate<Node> children = n -> n.parent == p && !n.deleted && space.test(n);
                if (name.equals("dir")) return ok(st.list(children));
                String fname = q.getOrDefault("name", "").trim();
                if (fname.isEmpty()) return msg("badName");
                Node same = st.nodes.values().stream().filter(children.and(n -> n.folder && n.name.equals(fname)))
                        .findFirst().orElse(null);
                return ok(same != null ? same.id
                        : st.add(p, grp ? null : user, f == null ? 0 : f.group, user, fname, true, null).id);
            }
            case "filesys/getFileInfo", "groupfile/getFileInfo" -> {
                return f != null && space.test(f) ? ok(st.json(f)) : msg("fileNotExists");
            }
            case "filesys/delete", "groupfile/delete" -> {
                if (f == null || !space.test(f) || !st.alive(f)) return msg("fileNotExists");
                if (f.group != 0 && f.parent == 0) return msg("noPrivilege");
                f.deleted = true;
                f.opver = st.stamp();
                return msg("ok");
            }
            case "filesys/getRecycle", "groupfile/getRecycle" -> {
                long g = grp ? num(q.get("groupId")) : 0, page = Math.max(1, num(q.get("page"))), size = num(q.get("size"));
                List<Map<String, Object>> all = st.list(n -> n.deleted && (grp ? n.group == g && st.member(user, n.group) : user.equals(n.owner)));
                List<Map<String, Object>> slice = all.stream().skip((page - 1) * Math.max(size, 1))
                        .limit(size > 0 ? size : Long.MAX_VALUE).toList();
                return "[\"ok\", " + all.size() + ", " + page + ", " + json(slice) + "]";
            }
            case "filesys/clean", "groupfile/clean", "filesys/recover", "groupfile/recover" -> {
                if (f == null || !space.test(f) || !f.deleted) return msg("fileNotExists");
                if (name.equals("clean")) {
                    st.remove(f);
                } else {
                    f.deleted = false;
                    f.opver = st.stamp();
                    if (!st.alive(f)) {  // a folder above it is still in the bin: back to the top
                        Node top = f;
                        while (top.parent != 0) top = st.nodes.get(top.parent);
                        f.parent = grp ? top.id : 0;
                    }
                }
                return msg("ok");
            }
            case "org/getEntUnits", "org/getEntUsers" -> {
                if (!st.entName.equals(q.get("entName"))) return msg("entNotExists");
                List<Map<String, Object>> list = new ArrayList<>();
                if (name.equals("getEntUnits")) {
                    st.unitName.forEach((id, unit) -> list.add(Map.of("ent", st.entName, "orgid", id,
                            "parentid", st.unitParent.get(id), "orgname", unit)));
                } else {
                    st.userUnit.forEach((u, unit) -> list.add(Map.of("ent", st.entName, "orgid", unit,
                            "uid", st.uid(u), "username", u)));
                }
                return ok(list);
            }
            case "webclient/websimpledownload", "webclient/websimpledownloadgfile" -> {
                if (f == null || f.folder || name.endsWith("gfile") != (f.group != 0) || !st.canRead(user, f)) {
                    return msg("fileNotExists");
                }
                String meta = st.key();
                st.tickets.put(meta, f.id);
                return ok(Map.of("url", scheme(ex) + "://" + host(ex) + "/webclient/fetch", "meta", meta));
            }
            case "webclient/simpleupload" -> {
                long p = num(q.get("parentid"));
                Node folder = st.nodes.get(p);
                String vpath = q.getOrDefault("vpath", ""), fname = vpath.substring(vpath.lastIndexOf('/') + 1);
                if (p != 0 && (folder == null || !folder.folder || !st.alive(folder)
                        || !user.equals(folder.owner) && !st.member(user, folder.group))) {
                    return msg("fileNotExists");
                }
                byte[] bytes = part(body, type, "uploaded_file");
                if (bytes == null || fname.isBlank()) return msg("badRequest");
                return ok(st.upload(user, p, folder, fname, bytes).id);
            }
            case "fileshare/shareFile", "fileshare/unShareFile", "fileshare/getShareToUsersByFileId" -> {
                if (f == null || !user.equals(f.owner) || !st.alive(f)) return msg("fileNotExists");
                String to = q.getOrDefault("username", "").trim();
                Share s = st.shares.get(f.id);
                if (name.equals("shareFile")) {
                    s = s != null ? s : new Share();
                    s.file = f.id;
                    s.owner = user;
                    s.targets = to;
                    s.time = Store.now();
                    s.sopver = st.stamp();
                    st.shares.put(f.id, s);
                } else if (name.equals("unShareFile") && s != null) {
                    // "" or the sharer's own name ends the whole share, otherwise only the targets named.
                    List<String> left = new ArrayList<>();
                    for (String[] t : Store.targets(s.targets)) left.add(t[0] + "|" + t[1]);
                    for (String[] t : Store.targets(to)) left.remove(t[0] + "|" + t[1]);
                    if (to.isEmpty() || to.equals(user) || left.isEmpty()) {
                        st.shares.remove(f.id);
                    } else {
                        s.targets = left.contains("root|1") ? "" : String.join(",", left);
                        s.sopver = st.stamp();
                    }
                } else if (name.equals("getShareToUsersByFileId")) {
                    Map<String, Object> paths = new LinkedHashMap<>();
                    if (s != null) for (String[] t : Store.targets(s.targets)) paths.put(t[0], Integer.parseInt(t[1]));
                    return ok(paths);
                }
                return msg("ok");
            }
            case "fileshare/getAllShareOutRelation" -> {
                return ok(st.shares.values().stream().filter(s -> s.owner.equals(user) && st.alive(st.nodes.get(s.file)))
                        .map(s -> st.shareJson(s, s.targets)).toList());
            }
            case "fileshare/getDistinctSharers" -> {
                return ok(st.shares.values().stream().filter(s -> st.received(user, s)).map(s -> s.owner)
                        .distinct().sorted().toList());
            }
            case "fileshare/getSharesByUsername" -> {
                return ok(st.shares.values().stream().filter(s -> s.owner.equals(q.get("usernameFrom")) && st.received(user, s))
                        .map(s -> st.shareJson(s, user)).toList());
            }
            case "fileshare/dirShareFolder" -> {
                if (f == null || !f.folder || !st.canRead(user, f)) return msg("fileNotExists");
                return ok(st.list(n -> n.parent == f.id && !n.deleted));
            }
            default -> {
                return null;
            }
        }
    }

    private static Object account(Store st, String name, Map<String, String> q, HttpExchange ex) {
        String token = q.getOrDefault("token", ""), user = st.tokens.get(token);
        switch (name) {
            case "login" -> {
                String u = q.getOrDefault("username", ""), password = st.passwords.get(u);
                if (password == null) return msg("userNotExists");
                if (!password.equals(q.get("password"))) return msg("wrongPassword");
                token = st.key();
                st.tokens.put(token, u);
                return session(u, token, ex);
            }
            case "relogin" -> {
                return user == null ? msg("invalidToken") : session(user, token, ex);
            }
            case "logout" -> {
                if (user == null) return msg("invalidToken");
                st.tokens.remove(token);
                st.stubs.values().removeIf(s -> s[2].equals(q.get("token")));
                return msg("ok");
            }
            case "getServiceStub" -> {
                if (user == null) return msg("invalidToken");
                String service = q.getOrDefault("serviceName", "");
                if (!SERVICES.containsKey(service)) return msg("serviceNotExists");
                String stub = st.key();
                st.stubs.put(stub, new String[] {user, service, token});
                return ok(stub);
            }
            case "getEntNameByUser" -> {
                return st.passwords.containsKey(q.get("username")) ? ok(st.entName) : msg("userNotExists");
            }
            default -> {
                return null;
            }
        }
    }

    /** The login answer: user name, token and each service's url (host of the request, no scheme, no port). */
    private static String session(String user, String token, HttpExchange ex) {
        Map<String, Object> services = new LinkedHashMap<>();
        String host = host(ex).replaceFirst(":\\d+$", "");
        SERVICES.forEach((service, segment) -> services.put(service, Map.of("url", host + "/" + segment + "/")));
        return ok(Map.of("username", user, "token", token, "service", services));
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "account.example";
    }

    private static String scheme(HttpExchange ex) {
        return ex instanceof HttpsExchange ? "https" : "http";
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (!kv.isEmpty()) {
                m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
            }
        }
        return m;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    static byte[] part(byte[] body, String type, String name) {
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // Each part starts after a delimiter (the first one may lack its CRLF) and has headers, a blank line, bytes.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int head = start + delimiter.length - 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) return null;
            String headers = new String(body, head, headEnd - head, UTF_8);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*[;\\s]name=\"" + name + "\".*")) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String msg(String message) {
        return "[" + json(message) + "]";
    }

    private static String ok(Object payload) {
        return "[\"ok\", " + json(payload) + "]";
    }

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringJoiner j;
        if (o instanceof Map<?, ?> m) {
            j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
        } else if (o instanceof Collection<?> c) {
            j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
        } else {
            StringBuilder s = new StringBuilder("\"");
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') s.append('\\').append(ch);
                else if (ch < 0x20) s.append(String.format("\\u%04x", (int) ch));
                else s.append(ch);
            }
            return s.append('"').toString();
        }
        return j.toString();
    }
}
