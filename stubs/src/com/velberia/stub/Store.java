// Stand-in for the file store's server, for tests and manual runs: the state it serves (users,
// enterprise units, groups, files and recycle bins, shares, sessions), loaded from a copy of
// stubs/data and changed by the calls.
package com.velberia.stub;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Store {
    /** A file or folder, in a user's documents (owner set, group 0) or in a group's (group set). */
    static final class Node {
        long id, parent, ctime, mtime, opver;
        int group, fver = 1;
        boolean folder, deleted;
        String owner, creator, name;
        Path data;
    }

    /** The share of one file, its targets kept as the client sends them ("" = everyone). */
    static final class Share {
        long file, time, sopver;
        String owner, targets;
    }

    final Path dir;
    final String entName, entId;
    final Map<Integer, Integer> unitParent = new TreeMap<>();
    final Map<Integer, String> unitName = new TreeMap<>();
    final Map<String, String> passwords = new TreeMap<>();
    final Map<String, Integer> userUnit = new TreeMap<>();
    final Map<Integer, List<String>> groupMembers = new TreeMap<>();
    final Map<Long, Node> nodes = new TreeMap<>();
    final Map<Long, Share> shares = new TreeMap<>();
    final Map<String, String> tokens = new HashMap<>();   // token -> user
    final Map<String, String[]> stubs = new HashMap<>();  // stub -> {user, service, token}
    final Map<String, Long> tickets = new HashMap<>();    // download meta -> file id
    private final SecureRandom random = new SecureRandom();
    private long lastId, lastOpver;

    Store(Path dir) throws IOException {
        this.dir = dir;
        Properties org = props("org.properties"), users = props("users.properties"), groups = props("groups.properties");
        entName = org.getProperty("name");
        entId = org.getProperty("id", "1");
        for (String k : org.stringPropertyNames()) {
            if (!k.startsWith("unit.")) continue;
            String[] v = org.getProperty(k).split(",", 2);
            unitParent.put(Integer.parseInt(k.substring(5)), Integer.parseInt(v[0].trim()));
            unitName.put(Integer.parseInt(k.substring(5)), v[1].trim());
        }
        for (String u : new TreeSet<>(users.stringPropertyNames())) {
            String[] v = users.getProperty(u).split(",");
            passwords.put(u, v[0].trim());
            userUnit.put(u, Integer.parseInt(v[1].trim()));
            load(dir.resolve("home").resolve(u), 0, u, 0, u, Set.of());
        }
        for (String k : new TreeSet<>(groups.stringPropertyNames())) {
            if (!k.endsWith(".name")) continue;
            String g = k.substring(0, k.length() - 5);
            List<String> members = List.of(groups.getProperty(g + ".members").split("\\s*,\\s*"));
            groupMembers.put(Integer.valueOf(g), members);
            Path root = dir.resolve("groups").resolve(groups.getProperty(k));
            Set<Path> recycled = Stream.of(groups.getProperty(g + ".recycled", "").split(","))
                    .filter(s -> !s.isBlank()).map(s -> root.resolve(s.trim())).collect(Collectors.toSet());
            Node top = add(0, null, Integer.parseInt(g), members.get(0), groups.getProperty(k), true, root);
            load(root, top.id, null, top.group, top.creator, recycled);
        }
    }

    private Properties props(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void load(Path folder, long parent, String owner, int group, String creator, Set<Path> recycled)
            throws IOException {
        if (!Files.isDirectory(folder)) return;
        List<Path> entries;
        try (Stream<Path> s = Files.list(folder)) {
            entries = s.sorted().toList();
        }
        for (Path p : entries) {
            Node n = add(parent, owner, group, creator, p.getFileName().toString(), Files.isDirectory(p), p);
            n.deleted = recycled.contains(p);
            if (n.folder) load(p, n.id, owner, group, creator, recycled);
        }
    }

    /** A new node; its times are those of its data on disk, or now. */
    Node add(long parent, String owner, int group, String creator, String name, boolean folder, Path data)
            throws IOException {
        Node n = new Node();
        n.id = ++lastId;
        n.parent = parent;
        n.owner = owner;
        n.group = group;
        n.creator = creator;
        n.name = name;
        n.folder = folder;
        n.data = data;
        n.ctime = n.mtime = data == null ? now() : Files.getLastModifiedTime(data).toMillis() / 1000;
        n.opver = stamp();
        nodes.put(n.id, n);
        return n;
    }

    /** Stores uploaded bytes as a new file, or as a new version of the live file of that name there. */
    Node upload(String user, long parent, Node folder, String name, byte[] bytes) throws IOException {
        Node n = nodes.values().stream().filter(x -> x.parent == parent && !x.deleted && !x.folder
                && x.name.equals(name) && (parent != 0 || user.equals(x.owner))).findFirst().orElse(null);
        if (n == null) {
            n = add(parent, folder == null ? user : folder.owner, folder == null ? 0 : folder.group, user, name, false, null);
        } else {
            n.fver++;
            n.mtime = now();
            n.opver = stamp();
        }
        n.data = Files.createDirectories(dir.resolve("blobs")).resolve(Long.toString(n.id));
        Files.write(n.data, bytes);
        return n;
    }

    /** Removes a node for good, with everything under it, its bytes and its share. */
    void remove(Node n) throws IOException {
        for (Node c : nodes.values().stream().filter(c -> c.parent == n.id).toList()) remove(c);
        nodes.remove(n.id);
        shares.remove(n.id);
        if (!n.folder && n.data != null) Files.deleteIfExists(n.data);
    }

    long stamp() {
        return ++lastOpver;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String key() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    boolean member(String user, int group) {
        return groupMembers.getOrDefault(group, List.of()).contains(user);
    }

    /** Neither the node nor a folder above it is in a recycle bin. */
    boolean alive(Node n) {
        for (; n != null; n = nodes.get(n.parent)) if (n.deleted) return false;
        return true;
    }

    /** The user owns the live node, is in its group, or receives a share of it or of a folder above it. */
    boolean canRead(String user, Node n) {
        if (!alive(n)) return false;
        if (user.equals(n.owner) || member(user, n.group)) return true;
        for (Node x = n; x != null; x = nodes.get(x.parent)) {
            Share s = shares.get(x.id);
            if (s != null && receivers(s).contains(user)) return true;
        }
        return false;
    }

    /** The targets of a share as {path, "1" unit or "0" user}; "" (the whole enterprise) is the root unit. */
    static List<String[]> targets(String list) {
        if (list.isBlank()) return List.<String[]>of(new String[] {"root", "1"});
        List<String[]> t = new ArrayList<>();
        for (String item : list.split(",")) {
            int bar = item.lastIndexOf('|');
            if (!item.isBlank()) t.add(bar < 0 ? new String[] {item.trim(), "0"}
                    : new String[] {item.substring(0, bar).trim(), item.substring(bar + 1).trim()});
        }
        return t;
    }

    /** Users named by a share, or inside a unit it names, but not its owner. */
    Set<String> receivers(Share s) {
        Set<String> r = new TreeSet<>();
        for (String u : passwords.keySet()) {
            for (String[] t : targets(s.targets)) {
                if ("1".equals(t[1]) ? inUnit(u, t[0]) : t[0].substring(t[0].lastIndexOf('\\') + 1).equals(u)) r.add(u);
            }
        }
        r.remove(s.owner);
        return r;
    }

    boolean received(String user, Share s) {
        return alive(nodes.get(s.file)) && receivers(s).contains(user);
    }

    private boolean inUnit(String user, String path) {
        for (Integer x = userUnit.get(user); x != null; x = x == 0 ? null : unitParent.get(x)) {
            if (unitPath(x).equals(path)) return true;
        }
        return false;
    }

    /** A unit's path as the client builds it: names from the top unit down joined by '\'; 0 is "root". */
    String unitPath(int unit) {
        if (unit == 0) return "root";
        int parent = unitParent.get(unit);
        return (parent == 0 ? "" : unitPath(parent) + "\\") + unitName.get(unit);
    }

    int uid(String user) {
        return new ArrayList<>(passwords.keySet()).indexOf(user) + 1;
    }

    byte[] bytes(Node n) {
        try {
            return n.folder || n.data == null ? new byte[0] : Files.readAllBytes(n.data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entry of a node with every field that the client's parsers read (ids without prefix). */
    Map<String, Object> json(Node n) {
        byte[] b = bytes(n);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fileid", n.id);
        m.put("parent", n.parent);
        m.put("fname", n.name);
        m.put("ftype", (n.deleted ? "del" : "") + (n.folder ? "folder" : "file"));
        m.put("fsize", b.length);
        m.put("fsha", n.folder ? "" : sha1(b));
        m.put("fver", n.fver);
        m.put("opver", n.opver);
        m.put("ctime", n.ctime);
        m.put("mtime", n.mtime);
        m.put("footprint", "");
        m.put("prop", 0);
        m.put("userid", String.valueOf(uid(n.owner != null ? n.owner : n.creator)));
        m.put("creator", n.creator);
        m.put("entid", entId);
        m.put("groupid", n.group);
        return m;
    }

    Map<String, Object> shareJson(Share s, String to) {
        Map<String, Object> m = json(nodes.get(s.file));
        m.put("right", "r");
        m.put("sopver", s.sopver);
        m.put("username_from", s.owner);
        m.put("username_to", to);
        return m;
    }

    /** Entries of the nodes that pass, in id order. */
    List<Map<String, Object>> list(Predicate<Node> which) {
        return nodes.values().stream().filter(which).map(this::json).toList();
    }

    static String sha1(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
