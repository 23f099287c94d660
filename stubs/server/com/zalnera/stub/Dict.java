/*
 * The word dictionaries the app downloads (WordBookFragment), from Store.dictionaries. dict_check
 * says whether there is something new for the app: with v=0 (the app has no dictionary for the
 * language) the version, size and URL of the whole dictionary; with v=2 how many entries changed
 * after the app's newest last_time. dict_upgrade hands those entries, and
 * /files/dict/dict_<lang>_<version>.db3 is the whole dictionary as the SQLite file the app opens
 * (one table Word), built with sqlite-jdbc when asked for.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;

import static com.zalnera.stub.StubServer.map;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dict {
    private final StubServer server;
    private final Store store;

    private Dict(StubServer server, Store store) { this.server = server; this.store = store; }

    static void install(StubServer s, Store store) {
        Dict d = new Dict(s, store);
        s.api("dict_check", d::check);
        s.api("dict_upgrade", d::upgrade);
        s.files("dict", d::file);
    }

    private Map<String, Map<String, Object>> dictionary(String lang) {
        return store.dictionaries.getOrDefault(lang, Map.of());
    }

    /** The entries changed after lastTime (copies). */
    private static List<Object> after(Map<String, Map<String, Object>> dict, long lastTime) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : dict.values()) if (((Number) e.get("last_time")).longValue() > lastTime) out.add(new LinkedHashMap<>(e));
        return out;
    }

    /** user_id, access_token, lang, v ("0" none yet, "2" has one), last_time. */
    Object check(Req r) throws ApiError {
        r.user();
        String lang = r.need("lang");
        Map<String, Map<String, Object>> dict = dictionary(lang);
        if ("2".equals(r.str("v"))) return map("update_number", String.valueOf(after(dict, r.num("last_time", 0)).size()));
        if (dict.isEmpty()) return map("ver_code", "0", "size", "", "file", "");
        long version = 0;
        for (Map<String, Object> e : dict.values()) version = Math.max(version, ((Number) e.get("last_time")).longValue());
        return map("ver_code", String.valueOf(version), "size", (build(dict).length + 1023) / 1024 + "KB",
                "file", server.rootUrl() + "files/dict/dict_" + lang + "_" + version + ".db3");
    }

    /** user_id, access_token, lang, last_time. data = entries changed after last_time. */
    Object upgrade(Req r) throws ApiError {
        r.user();
        return after(dictionary(r.need("lang")), r.num("last_time", 0));
    }

    /** dict_<lang>_<version>.db3: the language's dictionary as it is now. */
    byte[] file(String name) {
        Matcher m = Pattern.compile("dict_(\\w+)_\\d+\\.db3").matcher(name);
        return m.matches() && store.dictionaries.containsKey(m.group(1)) ? build(dictionary(m.group(1))) : null;
    }

    private static byte[] build(Map<String, Map<String, Object>> dict) {
        try {
            File file = File.createTempFile("dict", ".db3");
            try {
                try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
                    c.createStatement().execute("CREATE TABLE Word (word TEXT NOT NULL, ps TEXT, ps_kk TEXT, ex_cn TEXT, last_time INTEGER DEFAULT 0)");
                    PreparedStatement insert = c.prepareStatement("INSERT INTO Word VALUES (?, ?, ?, ?, ?)");
                    for (Map<String, Object> e : dict.values()) {
                        insert.setString(1, (String) e.get("word"));
                        insert.setString(2, (String) e.get("ps"));
                        insert.setString(3, (String) e.get("ps_kk"));
                        insert.setString(4, (String) e.get("ex_cn"));
                        insert.setLong(5, ((Number) e.get("last_time")).longValue());
                        insert.executeUpdate();
                    }
                }
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
